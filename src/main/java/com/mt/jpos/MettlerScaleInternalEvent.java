package com.mt.jpos;

/**
 * An entry of the service's event queue: type 1 holds a MettlerScaleDataAnswer, type 2 an
 * ErrorEvent.
 */
public class MettlerScaleInternalEvent {
	private int type;
	private Object info;

	public MettlerScaleInternalEvent(int type, Object info) {
		this.type = type;
		this.info = info;
	}

	public int getType() {
		return type;
	}

	public Object getInfo() {
		return info;
	}
}
