package com.mt.jpos;

/**
 * One weight record of the scale, filled by MettlerScaleD06Imp.readWeight: the weight in the
 * scale's unit (measureUnit, see MettlerScaleConst.POUND_1_8 to KG), the unit price and the sales
 * price in the scale's hundredths.
 */
public class MettlerScaleDataAnswer {
	long weightValue;
	long unitPrice;
	long salesPrice;
	int measureUnit;

	public long getWeightValue() {
		return weightValue;
	}

	public long getSalesPrice() {
		return salesPrice;
	}

	public int getMeasureUnit() {
		return measureUnit;
	}
}
