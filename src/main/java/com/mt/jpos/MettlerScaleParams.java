/*
 * Holds the serial line settings for the protocol layer as plain ints: baud rate, data bits,
 * parity, stop bits and flow control mode, set through one setter each.
 */
package com.mt.jpos;

/**
 * Serial line settings for the protocol layer.
 */
public class MettlerScaleParams {
	private int baudrate;
	private int dataBits;
	private int parity;
	private int stopBits;
	private int flowControlMode;

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}

	public void setParity(int parity) {
		this.parity = parity;
	}

	public void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}

	public void setFlowControlMode(int flowControlMode) {
		this.flowControlMode = flowControlMode;
	}
}
