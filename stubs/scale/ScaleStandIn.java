/*
 * Stand-in for the scale, a device that is not rebuilt here: it serves one end of a virtual serial
 * port (stubs/scale.sh makes it with socat) and answers the frames that MettlerScaleD06Imp sends.
 * Its state comes from lines on its standard input:
 *   a number        a stable weight in the scale's raw unit (status 00)
 *   s NN            a scale status instead of a stable weight (20 in motion, 21 remove weight,
 *                   22 price not ready, 30 below minimum, 31 below zero, 32 over weight, 11..13)
 * Arguments: the pty to serve, then the weight unit (0 = 1/128 lb, 1 = 1/100 lb, 2 = 5/1000 lb,
 * 3 = gram, the default). It ends at the end of its standard input.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;

public class ScaleStandIn {
	static final char STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, NAK = 0x15, ESC = 0x1B;

	private final int unit;
	private final OutputStream out;
	private int weight = 0;
	private int status = 0;
	private int refusedStatus = 0;
	private long unitPrice = 0;
	private int tare = 0;
	private boolean weighed = false;
	private boolean checksumDone = false;
	private int keyLeft, keyRight;
	private Boolean verdict = null;
	private final Random random = new Random();

	ScaleStandIn(int unit, OutputStream out) {
		this.unit = unit;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		int unit = args.length > 1 ? Integer.parseInt(args[1]) : 3;
		InputStream in = new FileInputStream(args[0]);
		final ScaleStandIn scale = new ScaleStandIn(unit, new FileOutputStream(args[0]));
		Thread serial = new Thread(() -> scale.serve(in));
		serial.setDaemon(true);
		serial.start();
		System.out.println("ready: unit " + unit);
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			scale.setState(line.trim());
		}
		System.exit(0);
	}

	synchronized void setState(String line) {
		try {
			if (line.startsWith("s")) {
				status = Integer.parseInt(line.substring(1).trim());
				System.out.println("set status " + two(status));
			} else if (!line.isEmpty()) {
				weight = Integer.parseInt(line);
				status = 0;
				System.out.println("set weight " + weight);
			}
		} catch (NumberFormatException e) {
			System.out.println("not understood: " + line);
		}
	}

	void serve(InputStream in) {
		try {
			StringBuilder frame = null;
			for (int b; (b = in.read()) >= 0;) {
				if (b == STX) {
					frame = new StringBuilder();
				} else if (b == ETX && frame != null) {
					onFrame(frame.toString());
					frame = null;
				} else if (frame != null) {
					frame.append((char) b);
				} else if (b == ENQ) {
					onEnquiry();
				}
			}
		} catch (IOException e) {
			System.out.println("serial port closed: " + e.getMessage());
		}
	}

	private synchronized void onFrame(String frame) throws IOException {
		String[] fields = frame.split(String.valueOf(ESC), -1);
		String code = fields[0];
		weighed = false;
		verdict = null;
		if (code.equals("08")) {
			int answer = refusedStatus != 0 ? refusedStatus : netStatus();
			refusedStatus = 0;
			System.out.println("status request: " + two(answer));
			send(STX + "09" + ESC + two(answer) + ETX);
		} else if (code.equals("10") && fields.length == 2) {
			verdict = fields[1].equals(checksum(keyLeft, keyRight));
			checksumDone = verdict;
			System.out.println("checksum: " + (verdict ? "good" : "bad"));
			send(String.valueOf(ACK));
		} else if (code.equals("20") && fields.length == 2) {
			System.out.println("protocol version: " + (fields[1].equals("1") ? "shown" : "cleared"));
			send(String.valueOf(ACK));
		} else if (code.length() == 2 && code.charAt(0) == '0' && "1345".indexOf(code.charAt(1)) >= 0) {
			onWeighing(code.charAt(1), fields);
		} else {
			send(String.valueOf(NAK));
		}
	}

	/** Digit 1: price only; 3: with tare; 4: with text; 5: with both. */
	private void onWeighing(char digit, String[] fields) throws IOException {
		boolean withTare = digit == '3' || digit == '5';
		boolean withText = digit == '4' || digit == '5';
		int count = digit == '5' ? 4 : 3;
		if (fields.length != count || !fields[1].matches("\\d{6}") || digit == '1' && !fields[2].isEmpty()) {
			refusedStatus = 11;
		} else if (withTare && !fields[2].matches("\\d{4}")) {
			refusedStatus = 12;
		} else if (withText && fields[count - 1].length() != 13) {
			refusedStatus = 13;
		}
		if (refusedStatus != 0) {
			System.out.println("refused: " + two(refusedStatus));
			send(String.valueOf(NAK));
			return;
		}
		if (!checksumDone) {
			keyLeft = random.nextInt(16);
			keyRight = random.nextInt(16);
			send(STX + "11" + ESC + "2" + Integer.toHexString(keyLeft).toUpperCase()
					+ Integer.toHexString(keyRight).toUpperCase() + ETX);
			return;
		}
		unitPrice = Long.parseLong(fields[1]);
		tare = withTare ? Integer.parseInt(fields[2]) : 0;
		if (withText) {
			System.out.println("display: [" + fields[count - 1] + "]");
		}
		if (netStatus() != 0) {
			send(String.valueOf(NAK));
			return;
		}
		weighed = true;
		send(String.valueOf(ACK));
	}

	private synchronized void onEnquiry() throws IOException {
		if (verdict != null) {
			send(STX + "11" + ESC + (verdict ? "1" : "0") + ETX);
			verdict = null;
		} else if (weighed && netStatus() == 0) {
			int net = weight - tare;
			send(STX + "02" + ESC + unit + ESC + String.format("%05d", net) + ESC
					+ String.format("%06d", unitPrice) + ESC + String.format("%06d", salesPrice(net)) + ETX);
		} else {
			send(String.valueOf(NAK));
		}
	}

	/** The status of the state: a net weight below zero is status 31. */
	private int netStatus() {
		return status == 0 && weight < tare ? 31 : status;
	}

	/** Net weight times the unit price per kilogram (gram unit) or per pound, in hundredths. */
	private long salesPrice(int net) {
		double perUnit = unit == 0 ? 1 / 128.0 : unit == 1 ? 0.01 : unit == 2 ? 0.005 : 0.001;
		return Math.round(net * perUnit * unitPrice);
	}

	/** The expected checksum answer: 0x4711 rotated left, 0xF336 rotated right, in upper-case hex. */
	static String checksum(int left, int right) {
		int rotatedLeft = ((0x4711 << left) | (0x4711 >>> (16 - left))) & 0xFFFF;
		int rotatedRight = ((0xF336 >>> right) | (0xF336 << (16 - right))) & 0xFFFF;
		return (Integer.toHexString(rotatedLeft) + Integer.toHexString(rotatedRight)).toUpperCase();
	}

	private static String two(int code) {
		return String.format("%02d", code);
	}

	private void send(String reply) throws IOException {
		out.write(reply.getBytes("US-ASCII"));
		out.flush();
	}
}
