package com.mt.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

/**
 * The POS application's side of the tests, through the JavaPOS loader and the shipped jpos.xml,
 * and the scale stand-in of stubs/ on its virtual serial port.
 */
class ScaleTestSupport {
	static final String NAME = "MettlerScale";

	/** A copy of the shipped entry under another logical name, with properties set (null removes). */
	static String variant(String logicalName, String... namesAndValues) {
		// Arguments come as name, value pairs; an odd count fails on the missing value.
		JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
		JposEntry entry = ((SimpleEntry) registry.getJposEntry(NAME)).copy();
		entry.modifyPropertyValue(JposEntry.LOGICAL_NAME_PROP_NAME, logicalName);
		for (int i = 0; i < namesAndValues.length; i += 2) {
			// Removing first replaces a property that already exists rather than adding it twice;
			// a null value only removes it.
			entry.removeProperty(namesAndValues[i]);
			if (namesAndValues[i + 1] != null) {
				entry.addProperty(namesAndValues[i], namesAndValues[i + 1]);
			}
		}
		registry.addJposEntry(logicalName, entry);
		return logicalName;
	}

	interface JposCall {
		void run() throws Exception;
	}

	static void expect(int code, int extended, JposCall call) throws Exception {
		try {
			call.run();
			// fail throws an AssertionError, which the catch below lets pass, so a call that
			// succeeds fails the test.
			fail("no JposException");
		} catch (JposException e) {
			assertEquals(code, e.getErrorCode());
			// Plain errors are expected with extended code 0.
			assertEquals(extended, e.getErrorCodeExtended());
		}
	}

	/**
	 * Checks the condition every 20 ms for up to 5 s. A condition that is already true returns at
	 * once, and one that throws ends the wait with that exception.
	 */
	static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** A connection made by the loader, with the service opened on it. */
	static class Pos implements EventCallbacks {
		final JposServiceConnection connection;
		final MettlerL2SCScaleService scale;
		/**
		 * Copy-on-write lists, because the service fires events on its own thread while the test
		 * thread reads them.
		 */
		final List<DataEvent> data = new CopyOnWriteArrayList<DataEvent>();
		final List<Long> salesPrices = new CopyOnWriteArrayList<Long>();
		final List<ErrorEvent> errors = new CopyOnWriteArrayList<ErrorEvent>();
		/** The response given to error events; 0 leaves the service's. */
		volatile int errorResponse;
		/**
		 * Every BaseControl method of this proxy returns null; it only gives the events a source.
		 */
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(
				BaseControl.class.getClassLoader(), new Class[] { BaseControl.class }, (p, m, a) -> null);

		Pos(String logicalName) throws JposException {
			connection = JposServiceLoader.findService(logicalName);
			connection.connect();
			// Cast to the service class so the tests reach members beyond ScaleService16, such as
			// getConvertedWeight and getState.
			scale = (MettlerL2SCScaleService) connection.getService();
			scale.open(logicalName, this);
		}

		void close() throws JposException {
			scale.close();
			connection.disconnect();
		}

		public void fireDataEvent(DataEvent event) {
			try {
				// The price is recorded before the event, so once await sees n events, n prices
				// are there.
				salesPrices.add(scale.getSalesPrice());
			} catch (JposException e) {
				// The callback can't throw JposException, so the exception is wrapped.
				throw new IllegalStateException(e);
			}
			data.add(event);
		}

		public void fireErrorEvent(ErrorEvent event) {
			if (errorResponse != 0) {
				// Set by the test thread and read here on the event thread, hence volatile.
				event.setErrorResponse(errorResponse);
			}
			errors.add(event);
		}

		public void fireDirectIOEvent(DirectIOEvent event) {
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent event) {
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event) {
		}

		public BaseControl getEventSource() {
			return source;
		}
	}

	/** The scale stand-in, started by its own command, stubs/scale.sh. */
	static class StandIn {
		final Process process;
		final Writer input;
		final List<String> lines = new CopyOnWriteArrayList<String>();

		StandIn() throws Exception {
			// Errors are merged into the output so they land in lines too.
			process = new ProcessBuilder("bash", "stubs/scale.sh").redirectErrorStream(true).start();
			input = new OutputStreamWriter(process.getOutputStream(), "US-ASCII");
			final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// The reader thread is a daemon so it never keeps the JVM alive; a read failure is
			// kept as a line.
			Thread reader = new Thread(() -> {
				try {
					for (String line; (line = output.readLine()) != null;) {
						lines.add(line);
					}
				} catch (Exception e) {
					lines.add(e.toString());
				}
			});
			reader.setDaemon(true);
			reader.start();
			await(() -> count("ready") > 0);
		}

		/** Types a line into the stand-in and waits until it took it. */
		void set(String line) throws Exception {
			final int before = count("set ");
			input.write(line + "\n");
			input.flush();
			await(() -> count("set ") > before);
		}

		int count(String prefix) {
			int n = 0;
			// Iterates over a snapshot, so lines added meanwhile don't disturb the count.
			for (Iterator<String> i = lines.iterator(); i.hasNext();) {
				if (i.next().startsWith(prefix)) {
					n++;
				}
			}
			return n;
		}

		void stop() throws Exception {
			input.close();
			process.waitFor();
		}
	}
}
