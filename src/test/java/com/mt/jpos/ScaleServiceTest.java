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
 * The jobs that talk to the scale: through the loader, the service, the protocol and serial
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
		scale.setTareWeight(50);
		data[0] = 0;
		scale.directIO(MettlerScaleDirectIOCommands.GET_WEIGHT, data, "PEAR");
		assertEquals(1450, data[0]);
		await(() -> standIn.lines.contains("display: [PEAR         ]"));
	}
}
