package com.mt.jpos;

import static com.mt.jpos.ScaleTestSupport.NAME;
import static com.mt.jpos.ScaleTestSupport.await;
import static com.mt.jpos.ScaleTestSupport.expect;
import static com.mt.jpos.ScaleTestSupport.variant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mt.jpos.ScaleTestSupport.Pos;
import com.mt.jpos.ScaleTestSupport.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import jpos.JposConst;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What talks to the scale: through the loader, the service, the protocol and serial
 * layers and a socat pty to the scale stand-in, whose state the tests type into it.
 */
public class ScaleServiceTest {
	private static StandIn standIn;
	private Pos pos;
	private MettlerL2SCScaleService scale;
	private final int[] weight = new int[1];

	@BeforeClass
	public static void startStandIn() throws Exception {
		standIn = new StandIn();
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		standIn.stop();
	}

	@Before
	public void claimAndEnable() throws Exception {
		// Set before opening, with status back to 0, so a status left by an earlier test doesn't
		// reach this one.
		standIn.set("1500");
		pos = new Pos(NAME);
		scale = pos.scale;
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	@After
	public void close() throws Exception {
		pos.close();
	}

	@Test
	public void weighsWithPriceAndTareAfterTheChecksumDialog() throws Exception {
		scale.setUnitPrice(19900);
		scale.readWeight(weight, 3000);
		assertEquals(1500, weight[0]);
		assertEquals(29900, scale.getSalesPrice());
		assertEquals(1, standIn.count("checksum: good"));
		assertEquals(0, standIn.count("checksum: bad"));
		scale.setTareWeight(100);
		scale.readWeight(weight, 3000);
		assertEquals(1400, weight[0]);
		assertEquals(27900, scale.getSalesPrice());
	}

	/** The item text goes in its 13-character field, alone and after the tare. */
	@Test
	public void getWeightSendsTheItemTextInItsField() throws Exception {
		int[] data = { 0 };
		scale.directIO(MettlerScaleDirectIOCommands.GET_WEIGHT, data, "APPLE");
		assertEquals(1500, data[0]);
		await(() -> standIn.lines.contains("display: [APPLE        ]"));
		// With a tare set, the frame carries both the tare and the text, and the weight becomes
		// 1500 − 50.
		scale.setTareWeight(50);
		data[0] = 0;
		scale.directIO(MettlerScaleDirectIOCommands.GET_WEIGHT, data, "PEAR");
		assertEquals(1450, data[0]);
		await(() -> standIn.lines.contains("display: [PEAR         ]"));
	}

	/**
	 * Release and close free the port for another claim, and the closed service opens again; a
	 * port in use can't be claimed. The event flags can be set while unclaimed.
	 */
	@Test
	public void releaseAndCloseFreeThePort() throws Exception {
		final Pos other = new Pos(NAME);
		// The first Pos holds the port, so a second service on the same entry opens but can't
		// claim, failing with FAILURE.
		expect(JposConst.JPOS_E_FAILURE, 0, () -> other.scale.claim(1000));
		scale.release();
		assertFalse(scale.getClaimed());
		// These flags are accepted while the device is unclaimed.
		scale.setDataEventEnabled(true);
		scale.setFreezeEvents(true);
		assertTrue(scale.getDataEventEnabled() && scale.getFreezeEvents());
		// Only after the release can the other service take the port.
		other.scale.claim(1000);
		other.close();
		scale.close();
		// The same service object opens again with the same callbacks; the After method closes it.
		scale.open(NAME, pos);
		scale.claim(1000);
		scale.setDeviceEnabled(true);
		scale.readWeight(weight, 3000);
		assertEquals(1500, weight[0]);
	}

	@Test
	public void refusesBadWeighingInput() throws Exception {
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setUnitPrice(-1));
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setUnitPrice(100000000));
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.setTareWeight(10000));
		// -2 is below JPOS_FOREVER (-1), and a null array has nowhere to put the weight.
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.readWeight(weight, -2));
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.readWeight(null, 0));
		// A disabled device refuses readWeight with DISABLED, not ILLEGAL.
		scale.setDeviceEnabled(false);
		expect(JposConst.JPOS_E_DISABLED, 0, () -> scale.readWeight(weight, 0));
	}

	/** Each scale status ends a weighing with its extended code; remove weight gives the last weight. */
	@Test
	public void reportsScaleStatusesAsExtendedCodes() throws Exception {
		int[][] statuses = { { 20, MettlerScaleConst.SCALE_IN_MOTION }, { 32, MettlerScaleConst.SCALE_OVER_WEIGHT },
				{ 31, MettlerScaleConst.SCALE_ERROR }, { 30, MettlerScaleConst.SCALE_WEIGHT_LOW },
				{ 11, MettlerScaleConst.SCALE_INVALID_UNITPRICE }, { 12, MettlerScaleConst.SCALE_INVALID_TARE },
				{ 13, MettlerScaleConst.SCALE_INVALID_TEXT } };
		for (int[] status : statuses) {
			// The status replaces the stable weight, so the weighing frame gets NAK and the status
			// request answers with this code.
			standIn.set("s " + status[0]);
			expect(JposConst.JPOS_E_EXTENDED, status[1], () -> scale.readWeight(weight, 0));
		}
		standIn.set("1200");
		scale.readWeight(weight, 0);
		standIn.set("s 21");
		// Zeroed so that the assertion shows status 21 refilled the array with the last good
		// weight, 1200.
		weight[0] = 0;
		scale.readWeight(weight, 0);
		assertEquals(1200, weight[0]);
	}

	/** Events for changed weights and statuses, and the queue under FreezeEvents, clearInput and AutoDisable. */
	@Test
	public void asyncWeighingPostsEventsThroughTheQueue() throws Exception {
		scale.setUnitPrice(19900);
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		// In async mode a timeout of 0 returns at once, and results arrive as events on the
		// service's thread.
		scale.readWeight(weight, 0);
		await(() -> pos.data.size() == 1);
		assertEquals(1500, pos.data.get(0).getStatus());
		assertEquals(29900, (long) pos.salesPrices.get(0));
		standIn.set("1000");
		await(() -> pos.data.size() == 2);
		assertEquals(1000, pos.data.get(1).getStatus());
		// 1000 g at 199 hundredths gives round(1.0 × 199) = 199, so 19900; a changed weight alone
		// posts a new event.
		assertEquals(19900, (long) pos.salesPrices.get(1));
		standIn.set("s 20");
		await(() -> pos.errors.size() == 1);
		assertEquals(JposConst.JPOS_E_EXTENDED, pos.errors.get(0).getErrorCode());
		assertEquals(MettlerScaleConst.SCALE_IN_MOTION, pos.errors.get(0).getErrorCodeExtended());
		// RETRY reads again, so the same status is reported again
		pos.errorResponse = JposConst.JPOS_ER_RETRY;
		standIn.set("s 32");
		// Waits for at least three reports, not an exact count, because retries can add more; only
		// the entry at index 2 is checked.
		await(() -> pos.errors.size() >= 3);
		assertEquals(MettlerScaleConst.SCALE_OVER_WEIGHT, pos.errors.get(2).getErrorCodeExtended());
		// 0 hands the response back to the service.
		pos.errorResponse = 0;

		// While events are frozen they stay queued: DataCount rises, but the callback list keeps
		// its two entries.
		scale.setFreezeEvents(true);
		standIn.set("800");
		await(() -> scale.getDataCount() == 1);
		standIn.set("700");
		await(() -> scale.getDataCount() == 2);
		assertEquals(2, pos.data.size());
		// clearInput drops the queued events, so neither 800 nor 700 is ever delivered.
		scale.clearInput();
		assertEquals(0, scale.getDataCount());
		// With AutoDisable, the next delivered data event leaves the device disabled.
		scale.setAutoDisable(true);
		scale.setFreezeEvents(false);
		standIn.set("600");
		await(() -> pos.data.size() == 3);
		assertEquals(600, pos.data.get(2).getStatus());
		assertFalse(scale.getDeviceEnabled());
	}

	@Test
	public void showsAndClearsTheProtocolVersion() throws Exception {
		scale.directIO(MettlerScaleDirectIOCommands.DISPLAY_PROTOCOL_VERSION, null, null);
		await(() -> standIn.lines.contains("protocol version: shown"));
		scale.directIO(MettlerScaleDirectIOCommands.CLEAR_PROTOCOL_VERSION, null, null);
		await(() -> standIn.lines.contains("protocol version: cleared"));
	}

	/** A weight at or above the threshold owes an unload until the weight goes below it, or CLEAR_TO_ZERO. */
	@Test
	public void returnToZeroOwesAnUnload() throws Exception {
		final int[] returned = new int[1];
		// Threshold 100: the 1500 weighed next is at or above it, so an unload is owed.
		scale.directIO(MettlerScaleDirectIOCommands.SET_RETURN_TO_ZERO, null,
				new MettlerScaleDirectIOCommands.ReturnToZero(true, 100));
		scale.readWeight(weight, 0);
		scale.directIO(MettlerScaleDirectIOCommands.HAS_RETURNED_TO_ZERO, returned, null);
		assertEquals(0, returned[0]);
		standIn.set("50");
		// Polled until the service has seen the 50, which is below the threshold.
		await(() -> {
			scale.directIO(MettlerScaleDirectIOCommands.HAS_RETURNED_TO_ZERO, returned, null);
			return returned[0] == 1;
		});
		// A new heavy weighing owes an unload again, and CLEAR_TO_ZERO then settles it without
		// unloading.
		standIn.set("1500");
		scale.readWeight(weight, 0);
		scale.directIO(MettlerScaleDirectIOCommands.HAS_RETURNED_TO_ZERO, returned, null);
		assertEquals(0, returned[0]);
		scale.directIO(MettlerScaleDirectIOCommands.CLEAR_TO_ZERO, null, null);
		scale.directIO(MettlerScaleDirectIOCommands.HAS_RETURNED_TO_ZERO, returned, null);
		assertEquals(1, returned[0]);
	}

	/** Below zero is reported at once, or after count retries with the filter on. */
	@Test
	public void negativeWeightFilterRetriesBelowZero() throws Exception {
		// Status 31, below zero, stays set for both rounds.
		standIn.set("s 31");
		for (int count : new int[] { 0, 3 }) {
			if (count > 0) {
				scale.directIO(MettlerScaleDirectIOCommands.SET_NEGATIVE_WEIGHT_FILTER, null,
						new MettlerScaleDirectIOCommands.NegativeWeightFilter(true, count));
			}
			// Expected status requests are the count so far plus one, plus count retries with the
			// filter on; count 3 gives four.
			final int requests = standIn.count("status request: 31") + count + 1;
			expect(JposConst.JPOS_E_EXTENDED, MettlerScaleConst.SCALE_ERROR, () -> scale.readWeight(weight, 0));
			// Waits for the retries, then checks that no more came than expected.
			await(() -> standIn.count("status request: 31") >= requests);
			assertEquals(requests, standIn.count("status request: 31"));
		}
	}

	/** The service's and the protocol layer's trace lines go to the file and to System.out. */
	@Test
	public void tracesToFileAndSystemOut() throws Exception {
		// The Pos from the Before method is closed first; the traced Pos takes its place so that
		// the After method closes it.
		pos.close();
		File trace = new File("target/trace.log");
		// Deleted so that text from an earlier run can't satisfy the checks.
		trace.delete();
		pos = new Pos(variant("TracedScale", "tracing", "true", "tracingOutputFile", trace.getPath(),
				"tracingBySystemOut", "true"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped only around claim and enable, and the finally block restores it
		// even when they throw.
		System.setOut(new PrintStream(printed, true));
		try {
			pos.scale.claim(1000);
			pos.scale.setDeviceEnabled(true);
		} finally {
			System.setOut(out);
		}
		for (String traced : new String[] { new String(Files.readAllBytes(trace.toPath())), printed.toString() }) {
			// The service's lines and the protocol layer's lines must both appear in each output.
			assertTrue(traced.contains("[MettlerL2SCScaleService->claim]"));
			assertTrue(traced.contains("[MettlerScaleD06Imp->setDeviceEnabled] Set device enable"));
		}
	}

	@Test
	public void refusesDisplayTextZeroScaleAndUnknownDirectIO() throws Exception {
		// CapDisplayText and CapZeroScale are false, and directIO command 2 is expected to be
		// refused the same way.
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.displayText("APPLE"));
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.zeroScale());
		expect(JposConst.JPOS_E_ILLEGAL, 0, () -> scale.directIO(2, new int[1], null));
	}
}
