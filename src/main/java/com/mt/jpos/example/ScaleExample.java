package com.mt.jpos.example;

import java.lang.reflect.Proxy;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService16;

/**
 * Example of a POS application's side: it loads the scale service through the JavaPOS loader and
 * does the part of a Scale device control that a weighing needs.
 * Arguments: unit price (four decimals), tare, and "async" for asynchronous weighing.
 * The logical name is the system property logicalName, MettlerScale by default.
 */
public class ScaleExample {

	public static void main(String[] args) throws Exception {
		String logicalName = System.getProperty("logicalName", "MettlerScale");
		long unitPrice = args.length > 0 ? Long.parseLong(args[0]) : 0;
		int tare = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		boolean async = args.length > 2 && args[2].equals("async");

		JposServiceConnection connection = JposServiceLoader.findService(logicalName);
		connection.connect();
		final ScaleService16 scale = (ScaleService16) connection.getService();
		try {
			scale.open(logicalName, new PrintingCallbacks(scale));
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			scale.setUnitPrice(unitPrice);
			scale.setTareWeight(tare);
			int[] weight = new int[1];
			if (async) {
				scale.setAsyncMode(true);
				scale.setDataEventEnabled(true);
				scale.readWeight(weight, 0);
				System.out.println("Asynchronous weighing started, events for 5 seconds");
				Thread.sleep(5000);
			} else {
				scale.readWeight(weight, 3000);
				System.out.println("Weight " + weight[0] + ", WeightUnit " + scale.getWeightUnit()
						+ ", SalesPrice " + scale.getSalesPrice());
			}
		} catch (JposException e) {
			System.out.println("JposException: " + e.getMessage() + " (ErrorCode " + e.getErrorCode()
					+ ", ErrorCodeExtended " + e.getErrorCodeExtended() + ")");
		} finally {
			scale.close();
			connection.disconnect();
		}
	}

	/** Prints the events; its event source stands for the device control. */
	static class PrintingCallbacks implements EventCallbacks {
		private final ScaleService16 scale;
		private final BaseControl source = (BaseControl) Proxy.newProxyInstance(
				BaseControl.class.getClassLoader(), new Class[] { BaseControl.class }, (proxy, method, args) -> null);

		PrintingCallbacks(ScaleService16 scale) {
			this.scale = scale;
		}

		public void fireDataEvent(DataEvent event) {
			try {
				System.out.println("DataEvent: weight " + event.getStatus() + ", SalesPrice " + scale.getSalesPrice());
			} catch (JposException e) {
				System.out.println("DataEvent: weight " + event.getStatus());
			}
		}

		public void fireErrorEvent(ErrorEvent event) {
			System.out.println("ErrorEvent: ErrorCode " + event.getErrorCode() + ", ErrorCodeExtended "
					+ event.getErrorCodeExtended());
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
}
