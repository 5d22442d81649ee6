package com.mt.jpos;

import static com.mt.jpos.ScaleTestSupport.NAME;
import static com.mt.jpos.ScaleTestSupport.variant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mt.jpos.ScaleTestSupport.Pos;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.ScaleService16;

import org.junit.Test;

/** What needs no scale: open through the loader, checkHealth, and the weight conversion. */
public class LoaderTest {

	@Test
	public void opensThroughTheLoaderWithTheShippedEntry() throws Exception {
		Pos pos = new Pos(NAME);
		MettlerL2SCScaleService scale = pos.scale;
		// After open alone the service is idle and unclaimed, yet these properties are readable
		// without a claim.
		assertEquals(JposConst.JPOS_S_IDLE, scale.getState());
		assertEquals("Mettler-Toledo Scale Service, v. 1.0, (c) 2004 Mettler", scale.getDeviceServiceDescription());
		assertEquals("Mettler-Toledo RS232 Scale L2-SCx", scale.getPhysicalDeviceName());
		assertEquals(ScaleConst.SCAL_WU_KILOGRAM, scale.getWeightUnit());
		assertEquals(15000, scale.getMaximumWeight());
		assertTrue(scale.getCapDisplay() && scale.getCapPriceCalculating() && scale.getCapTareWeight());
		assertFalse(scale.getCapDisplayText() || scale.getCapZeroScale() || scale.getClaimed());
		pos.close();
	}

	@Test
	public void poundEntryDefaultsToFifteenKilogramsInThousandthsOfAPound() throws Exception {
		// A null value removes maximumWeight, so the default applies: 33069 thousandths of a pound
		// is 15 kg ÷ 0.45359 kg/lb ≈ 33.069 lb.
		Pos pos = new Pos(variant("PoundScale", "metricUnit", "false", "maximumWeight", null));
		assertEquals(ScaleConst.SCAL_WU_POUND, pos.scale.getWeightUnit());
		assertEquals(33069, pos.scale.getMaximumWeight());
		pos.close();
		// A fresh copy of the shipped entry goes in under the same logical name, and a
		// maximumWeight that is set is taken as it stands.
		pos = new Pos(variant("PoundScale", "metricUnit", "false", "maximumWeight", "20000"));
		assertEquals(20000, pos.scale.getMaximumWeight());
		pos.close();
	}

	@Test
	public void unknownNameAndMissingServiceClassAreRefused() throws Exception {
		JposServiceConnection connection = JposServiceLoader.findService(NAME);
		connection.connect();
		try {
			((ScaleService16) connection.getService()).open("NoSuchScale", null);
			fail();
		} catch (JposException e) {
			assertEquals(JposConst.JPOS_E_NOEXIST, e.getErrorCode());
		}
		connection.disconnect();
		// A null value removes serviceClass. A class name that can't be loaded fails the same way,
		// at connect and before any open.
		for (String serviceClass : new String[] { null, "com.mt.jpos.NoSuchService" }) {
			try {
				JposServiceLoader.findService(variant("NoServiceScale", "serviceClass", serviceClass)).connect();
				fail();
			} catch (JposException e) {
				assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
			}
		}
	}

	@Test
	public void checkHealthTexts() throws Exception {
		Pos pos = new Pos(NAME);
		pos.scale.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Internal Health Check: Successful", pos.scale.getCheckHealthText());
		pos.scale.checkHealth(JposConst.JPOS_CH_EXTERNAL);
		assertEquals("External Health Check: Not Supported", pos.scale.getCheckHealthText());
		pos.scale.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
		assertEquals("Interactive Health Check: Not Supported", pos.scale.getCheckHealthText());
		pos.close();
	}

	/** Each scale unit into grams (kilogram WeightUnit) and into thousandths of a pound. */
	@Test
	public void convertsEveryScaleUnitToBothWeightUnits() throws Exception {
		Pos metric = new Pos(NAME);
		// With metricUnit false, the same raw values convert to thousandths of a pound instead of
		// grams.
		Pos pound = new Pos(variant("PoundScale", "metricUnit", "false"));
		int[][] cases = { // raw, unit, grams, thousandths of a pound
				{ 256, MettlerScaleConst.POUND_1_8, 907, 2000 },
				{ 150, MettlerScaleConst.POUND_1_10, 680, 1500 },
				{ 300, MettlerScaleConst.POUND_1_500, 680, 1500 },
				{ 1500, MettlerScaleConst.KG, 1500, 3306 },
				{ 1500, 4, 0, 0 },
				{ 0, MettlerScaleConst.KG, 0, 0 } };
		// The expected values are cut, not rounded: 1500 g is 3306.9 thousandths of a pound, and
		// the first case's 2000 thousandths is 907.18 g. Unit 4 and weight 0 give 0 in both.
		for (int[] c : cases) {
			assertEquals(c[2], metric.scale.getConvertedWeight(c[0], c[1]));
			assertEquals(c[3], pound.scale.getConvertedWeight(c[0], c[1]));
		}
		metric.close();
		pound.close();
	}
}
