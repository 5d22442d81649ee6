/*
 * Stand-in for the serial base class of the outside package be.colrgen.javapos, which no registry
 * serves: only the members that SerialIOExtendDialog6 uses, handing the work on to the RXTX API of
 * nrjavaserial (gnu.io).
 */
package be.colrgen.javapos;

import com.mt.jpos.MettlerScaleConst;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;

/**
 * Opens the serial port that the entry's property "port" names, with "baudrate", "databits",
 * "parity" and "stopbits", and registers the subclass as the port's listener for incoming data.
 */
public abstract class SerialIO implements SerialPortEventListener {
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	private SerialPort serialPort = null;

	public SerialIO(JposEntry jposEntry) throws JposException {
		String port = (String) jposEntry.getPropertyValue(MettlerScaleConst.PORT);
		try {
			serialPort = (SerialPort) CommPortIdentifier.getPortIdentifier(port).open(getClass().getName(), 2000);
			serialPort.setSerialPortParams(
					intProperty(jposEntry, MettlerScaleConst.BAUDRATE, MettlerScaleConst.DEFAULT_BAUDRATE),
					intProperty(jposEntry, MettlerScaleConst.DATABITS, MettlerScaleConst.DEFAULT_DATABITS),
					intProperty(jposEntry, MettlerScaleConst.STOPBITS, MettlerScaleConst.DEFAULT_STOPBITS),
					intProperty(jposEntry, MettlerScaleConst.PARITY, MettlerScaleConst.DEFAULT_PARITY));
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			close();
			throw new JposException(JposConst.JPOS_E_NOEXIST, "Cannot open serial port " + port, e);
		}
	}

	private static int intProperty(JposEntry jposEntry, String name, int defaultValue) {
		Object value = jposEntry.getPropertyValue(name);
		return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
	}

	public synchronized void close() {
		if (serialPort != null) {
			serialPort.removeEventListener();
			serialPort.close();
			serialPort = null;
		}
	}
}
