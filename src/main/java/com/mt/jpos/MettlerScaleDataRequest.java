package com.mt.jpos;

/**
 * What the service asks the scale for in one weighing: the unit price in the scale's hundredths,
 * the tare and the item text for the scale's display.
 */
public class MettlerScaleDataRequest {
	private long unitPrice = 0;
	private int tare = 0;
	private String itemText = null;

	public long getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(long unitPrice) {
		this.unitPrice = unitPrice;
	}

	public int getTare() {
		return tare;
	}

	public void setTare(int tare) {
		this.tare = tare;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}
}
