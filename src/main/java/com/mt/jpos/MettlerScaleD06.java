package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

/**
 * Interface methods are implicitly public and abstract, so every implementation must declare them
 * public.
 */
public interface MettlerScaleD06
{
	//Open and Close Methods
	public abstract int open(String name, String port, int timeout, MettlerScaleParams params);
	public abstract int close();
	
	public abstract void setDeviceEnabled(boolean value);						//value is TRUE or FALSE
	
	//timeOut is used to determine whether to abort the scale interaction or not
	//reqInfo is use to set the parameters to send the scale
	//ansInfo returns weight and price information from the scale to the application
	public abstract int readWeight(long timeOut, MettlerScaleDataRequest reqInfo, MettlerScaleDataAnswer ansInfo);
   
	public abstract int writeToScaleDisplay(String text);
   
	//This method will decode the weight information and fill the MettlerScaleDataAnswer object
	public abstract int processWeigthRecord(MettlerScaleDataAnswer ansInfo);
	
	public abstract int showVersion(boolean initCall);
	/** Set the tracer used by an <b>Extend</b> service with
	 *  a specific tracing facility, i.e. file, socket, GUI
	 */
	public abstract void setTracerInstance(com.mt.jpos.utils.Tracer newTracer);
}
