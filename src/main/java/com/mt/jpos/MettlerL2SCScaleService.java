/*
 * Drives a scale over a serial link behind the JavaPOS scale interface. open reads settings from
 * the JavaPOS entry registry, claim opens the protocol layer and starts a background reader
 * thread, and readWeight or the GET_WEIGHT directIO command lead into doRead. In synchronous mode
 * doRead calls the protocol layer itself and turns its return code into a weight or a
 * JposException. In asynchronous mode it arms the reader thread, which polls the scale and posts
 * data or error events to a shared queue; sendEvent delivers the head of that queue once events
 * are not frozen and data events are enabled. The expected call order is open, claim,
 * setDeviceEnabled, then reads, with release and close undoing it.
 */
package com.mt.jpos;

import com.mt.jpos.utils.Tracer;
import com.mt.jpos.utils.WeightConvert;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService16;


public class MettlerL2SCScaleService implements ScaleService16, JposConst, ScaleConst {

	private boolean blnAutoDisable = false;
	private String strCheckHealth = "";
	private boolean blnClaimed = false;
	/**
	 * Nothing in this class sets this to anything other than JPOS_PR_NONE, so setPowerNotify
	 * reaches its capability check and throws once the device is open and disabled.
	 */
	private int iCapPowerReporting = JPOS_PR_NONE;
	/**
	 * Counts queued data events. postDataEvent increments it, sendEvent decrements it after firing
	 * one, and clearInput resets it to the emptied queue's size. The reader also reads it to
	 * choose the error locus: when it is above zero, errors are posted as INPUT_DATA with
	 * CONTINUEINPUT.
	 */
	private int iDataCount = 0;
	private boolean blnDataEventEnabled = false;
	private boolean blnDeviceEnabled = false;
	private int iDeviceServiceVersion = 1006000;
	private String  strDeviceServiceDescr = "";
	private final String strDefaultDeviceServiceDescr = "Mettler-Toledo Scale Service, v. 1.0, (c) 2004 Mettler";
	private boolean blnFreezeEvents = false;
	private String strPhysicalDeviceDescription = "";
	private String strPhysicalDeviceName = "";
	private final String strDefaultPhysicalDescription = "Mettler-Toledo RS232 Scale L2-SCx";
	private int iPowerNotify = JPOS_PN_DISABLED;
	private int iPowerState = JPOS_PS_UNKNOWN;
	/**
	 * setState only accepts values from JPOS_S_CLOSED to JPOS_S_ERROR, but open and close write
	 * this field directly.
	 */
	private int iState = JPOS_S_CLOSED;
	/**
	 * Shared with the reader thread, which checks it on every poll to decide whether to post
	 * events. stopRead can clear it from inside that thread.
	 */
	private boolean blnAsyncMode = false;
	private boolean blnCapDisplay = false;
	private boolean blnCapDisplayText = false;
	private boolean blnCapPriceCalculating = false;
	private boolean blnCapTareWeight = false;
	private boolean blnCapZeroScale = false;
	private int iMaxDisplayTextChars = 0;
	private int iMaximumWeight = 0;
	private long lSalesPrice = 0;
	private int iTareWeight = 0;
	private long lUnitPrice = 0;
	private int iWeightUnit = 0;
	private boolean blnIsOpen = false;
	private boolean blnIsMetric = false;
	/**
	 * Static, so the tracingBySystemOut setting read by the most recent open applies to every
	 * instance. It starts true, so tracing goes to the console until an entry turns it off.
	 */
	static boolean blnIsTracingBySystemOut = true;
	private boolean blnIsTracing = false;
	private String strTracingOutput = "";
	private String strCOMPort = "";
	private MettlerScaleParams commParams = null;
	/**
	 * Holds internal events, type 1 for data and type 2 for errors. Additions and removals lock on
	 * the queue itself.
	 */
	private Vector eventsQueue =  null;
	EventCallbacks eventCallbacks = null;
	private MettlerScaleD06 protocolLayer = null; 
	private AsyncReaderThread asyncReader = null;
	private Tracer tracer = null;
	/**
	 * Set by sendEvent when a listener answers an input error with RETRY. doRead then reuses
	 * lastRequest instead of building a new request.
	 */
	private boolean blnAsyncRetry = false;
	/**
	 * The request and timeout of the last read handed to the reader thread, kept so that a RETRY
	 * can repeat that read.
	 */
	private MettlerScaleDataRequest lastRequest = null;
	private int lastTimeout;
	/**
	 * The last successful answer. The reader compares new weights with it to skip unchanged
	 * readings, and a SCALE_REMOVE_WEIGHT result reports it again. Several error codes set it to
	 * null so that no stale weight is reported later.
	 */
	MettlerScaleDataAnswer lastDataAnswer = null;
	
	/**
	 * Return-to-zero settings come from directIO. The threshold is compared with the raw weight
	 * value from the scale, before any unit conversion.
	 */
	private boolean returnToZeroEnabled = false;
	private int returnToZeroBelowWeight = 100;
	/**
	 * While returnToZeroChase is true, the reader keeps polling after a weighing to see the load
	 * come off. returnToZeroReached turns true once a reading falls below the threshold or the
	 * scale reports weight-low.
	 */
	private boolean returnToZeroChase = false;
	private boolean returnToZeroReached = true;
	
	/**
	 * Set through the SET_NEGATIVE_WEIGHT_FILTER directIO command; readWeight resets the counter
	 * to 0 on each call.
	 */
	boolean negativeWeightFilterEnabled = false;
	int negativeWeightFilterCount = 0;
	int negativeWeightFilterCounter = 0;
	
	protected JposEntry jposEntry = null;

	protected void setJposEntry(JposEntry entry) {
		jposEntry = entry;
	}

	protected JposEntry getJposEntry() {
		return jposEntry;
	}
	
	/**
	 * Out-of-range values are ignored without an error. The method is synchronized on the service,
	 * so the reader thread and caller threads do not interleave their writes here.
	 */
	private synchronized void setState(int pState) {
		if (pState < JPOS_S_CLOSED || pState > JPOS_S_ERROR) {
			return;
		}
		iState = pState;
	}
	
	
	
	/**
	 * Background poller created by a successful claim. Each loop pass waits up to 45 ms on
	 * objWaiter, then, if a read is armed, calls the protocol layer while still holding objWaiter.
	 * Caller methods that lock objWaiter therefore wait until a poll finishes.
	 */
	protected class AsyncReaderThread extends Thread{
		int[] weight = null;
		/**
		 * startRead stores 500 here whatever it is passed, and run passes -1 to readWeight rather
		 * than this value.
		 */
		long timeout;	
		private boolean blnRunning ;
		Object objWaiter ;
		MettlerScaleDataRequest dataRequest;
		boolean blnQueue ;
		boolean blnMustRead ;
		boolean blnMustKillIt ;
		/**
		 * Return code of the previous poll, so that a result is only reported when it changes.
		 * Setting it to -1 makes the next success count as a change, because the success case
		 * compares it with 0.
		 */
		int prevError;
		final MettlerL2SCScaleService service;
		
		/**
		 * The thread starts from the constructor, so run begins before claim returns. It idles
		 * until startRead arms a request.
		 */
		AsyncReaderThread(MettlerL2SCScaleService service){
			this.service = service;
			prevError = 0;
			this.setName("AsynchReaderThread@"+this.toString());
			this.weight = new int[1];
			blnRunning = false;
			objWaiter = new Object();
			blnMustRead = false;
			blnMustKillIt = false;
			this.start();
		}
		
		/**
		 * Arms a request and wakes the thread under the lock. In async mode it also resets
		 * prevError to -1 so that the first result is posted. pTimeout is not used.
		 */
		void startRead(long pTimeout, MettlerScaleDataRequest pRequest){			
			try {
				synchronized (objWaiter){
					if(blnMustRead){ 
						blnMustRead = false;
					}	
					this.timeout = 500;
					if ( service.blnAsyncMode)
						prevError = -1; 
					this.dataRequest = pRequest;
					blnMustRead = true;
					objWaiter.notify();
				}
			} catch (Exception e) {
			}
		}
		/**
		 * Disarms reading, then applies stopRead. If an async read has a pending return-to-zero
		 * chase, stopRead re-arms it as a synchronous chase, so blnMustRead can end up true again.
		 */
		void stopAllRead(){
			synchronized (objWaiter){
					blnMustRead = false;
					stopRead();
			}
		}
		/**
		 * Acts only in async mode. With return-to-zero on and not yet reached, it leaves async
		 * mode and keeps polling the same request as a silent chase. The lock is reentrant, so
		 * calling startRead here is allowed. Once zero is reached, or when return-to-zero is off,
		 * it disarms reading and clears the chase flags.
		 */
		void stopRead(){
			synchronized (objWaiter){
				if(service.blnAsyncMode && service.returnToZeroEnabled){
					if(!service.returnToZeroReached){
						service.blnAsyncMode = false;
						service.returnToZeroReached = false;
						service.returnToZeroChase = true;
						service.asyncReader.startRead(-1, dataRequest);
						service.lastRequest = dataRequest;
						service.lastTimeout = -1;
						service.blnAsyncRetry = false;
					}else{
						blnMustRead = false;
						service.blnAsyncMode = false;
						service.returnToZeroChase = false;
					}
				}else if(service.blnAsyncMode && !service.returnToZeroEnabled){
					blnMustRead = false;
					service.blnAsyncMode = false;
					service.returnToZeroReached = false;
					service.returnToZeroChase = false;
				}
					
			}
		}
		/**
		 * Reports whether a read is armed (blnMustRead), not whether a poll is in progress at this
		 * moment.
		 */
		public boolean isRunning(){
			return this.blnMustRead;
		}
		/**
		 * Only sets a flag and wakes the thread; run exits after finishing its current pass, so a
		 * poll in progress completes first.
		 */
		public void kill(){
			try {
				synchronized (objWaiter){
					this.blnMustKillIt = true;
					objWaiter.notify(); 
				}
			} catch (Exception e) {
			}
		}
		
		/**
		 * Main loop: wait, poll once if armed, then branch on the protocol return code. Events go
		 * out only in async mode, except the reader's own state changes. Return-to-zero
		 * bookkeeping runs in both modes, so a synchronous chase polls without posting.
		 */
		public void run(){
			MettlerScaleDataAnswer dataAnswer = null;
			int returnCode;
			String prefix = "[AsyncReaderThread->run]";
			
			service.writeTrace(prefix, "started");
			while(!blnMustKillIt) {
				try {
					synchronized (objWaiter){
						// wait releases objWaiter, so caller threads can change flags between
						// polls. The 45 ms limit also sets the polling rate when nobody calls
						// notify.
						objWaiter.wait(45);
						if (blnMustRead && dataRequest!=null){
							blnRunning = true;
							dataAnswer = new MettlerScaleDataAnswer();
							returnCode = service.protocolLayer.readWeight(-1, dataRequest, dataAnswer);
							switch(returnCode){	
							// A success is posted only when the previous poll was not a success or
							// the weight changed. Example: readings 500, 500, 620 after startRead
							// give events for the first 500 (prevError is -1) and for 620 only.
							case 0:
								if(!service.returnToZeroEnabled){
									if (service.blnAsyncMode ){
										if(prevError!=returnCode || service.lastDataAnswer.weightValue != dataAnswer.weightValue){
											service.postDataEvent(dataAnswer);
											service.lastDataAnswer = dataAnswer;
										}
									}
								}else{
									// Compares the raw reading with the threshold. For example,
									// with the default threshold of 100, a reading of 80 marks the
									// scale as returned to zero.
									if (dataAnswer.getWeightValue()<service.returnToZeroBelowWeight){
										service.returnToZeroReached = true;
									}

									if (service.blnAsyncMode ){
										if(prevError!=returnCode || service.lastDataAnswer.weightValue != dataAnswer.weightValue){
											service.postDataEvent(dataAnswer);
											service.lastDataAnswer = dataAnswer;
										}
										// Outside a chase, a successful async poll leaves
										// returnToZeroReached false, even when it was set just
										// above.
										if(!service.returnToZeroChase ){
											service.returnToZeroReached = false;
										}
									}
									// During a chase the newest answer is kept, so a later
									// SCALE_REMOVE_WEIGHT result can report it.
									if(service.returnToZeroChase){
										service.lastDataAnswer = dataAnswer; 
									}
								}
								prevError = returnCode;
								break;
							// Acts only when the code changes in async mode. If the previous poll
							// was a success, the code is only recorded, because that weight was
							// already posted. After a non-success poll, the last good answer is
							// posted again and the state returns to idle; if there is no last
							// answer, an error event is posted instead.
							case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
								if(prevError!=returnCode && service.blnAsyncMode){
									if (prevError != 0) { 
										if(service.lastDataAnswer != null){
 											service.postDataEvent(service.lastDataAnswer);
 											service.setState(JposConst.JPOS_S_IDLE);
 											if(service.returnToZeroEnabled && !service.returnToZeroChase){
												service.returnToZeroReached = false;
											}
										}else{
											ErrorEvent errorEvent = null;

											if (service.getDataCount() > 0) {
												errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
														JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA,JPOS_ER_CONTINUEINPUT);
											} else {
												errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
														JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT,JPOS_ER_CLEAR);
											}
											service.postErrorEvent(errorEvent);
										}
									}
									prevError = returnCode;
								}
								break;
							// Weight-low marks return-to-zero as reached in async mode or during a
							// chase, then shares the error posting below.
							case MettlerScaleConst.SCALE_WEIGHT_LOW:
								if(service.returnToZeroEnabled){
									if(service.blnAsyncMode){
										service.returnToZeroReached = true;
									}else{
										if(service.returnToZeroChase){
											service.returnToZeroReached = true;
										}
									}
								}
								// falls through to the shared error handling
							case MettlerScaleConst.SCALE_ERROR:
							case MettlerScaleConst.SCALE_DISABLE:
							case MettlerScaleConst.SCALE_XMIT:
							case MettlerScaleConst.SCALE_NODATA:
							case MettlerScaleConst.SCALE_RESPONSE_ERROR:
							case MettlerScaleConst.SCALE_NO_ACK:
							case MettlerScaleConst.SCALE_OVER_WEIGHT:
							case MettlerScaleConst.SCALE_BAD_CHECKSUM:
							case MettlerScaleConst.SCALE_IN_MOTION:
								// Each error code is posted once per change, and only in async
								// mode. The state moves to error, which makes readWeight and
								// directIO throw until a listener answers CLEAR or RETRY or
								// clearInput runs.
								if(prevError!=returnCode && service.blnAsyncMode){
									service.setState(JposConst.JPOS_S_ERROR);
									prevError = returnCode;
									
									ErrorEvent errorEvent = null;
	
									if (service.getDataCount() > 0) {
										errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
												JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA,JPOS_ER_CONTINUEINPUT);
									} else {
										errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
												JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT,JPOS_ER_CLEAR);
									}
									service.postErrorEvent(errorEvent);
									// These codes drop the last good answer, so a later
									// SCALE_REMOVE_WEIGHT cannot report it. Motion, over-weight,
									// transmit and weight-low results keep it.
									if (returnCode == MettlerScaleConst.SCALE_ERROR || returnCode == MettlerScaleConst.SCALE_DISABLE || returnCode == MettlerScaleConst.SCALE_NODATA
											|| returnCode == MettlerScaleConst.SCALE_RESPONSE_ERROR || returnCode == MettlerScaleConst.SCALE_NO_ACK || returnCode == MettlerScaleConst.SCALE_BAD_CHECKSUM) {
										service.lastDataAnswer = null;
									}
								}
								break;
							default:
								// Unknown codes set the error state in either mode, and in async
								// mode they post an event on every poll, since prevError is not
								// checked here.
								service.setState(JposConst.JPOS_S_ERROR);
								if (service.blnAsyncMode ){
									ErrorEvent errorEvent = null;
	
									if (service.getDataCount() > 0) {
										errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
												JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA,JPOS_ER_CONTINUEINPUT);
									} else {
										errorEvent = new ErrorEvent(service.eventCallbacks.getEventSource(),
												JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT,JPOS_ER_CLEAR);
									}
									service.postErrorEvent(errorEvent);
								}
	
								break;
							}
							// Ends a chase once zero is reached. A synchronous chase also stops
							// polling; an async read keeps polling for the next weighing.
							if( service.returnToZeroEnabled && service.returnToZeroChase && service.returnToZeroReached){
								if(!service.blnAsyncMode){
									blnMustRead = false;
								}
								service.returnToZeroChase =false;
							}
						}
					}
				} catch (InterruptedException interruptedexception){
					service.writeTrace(prefix," interrupt exception !!!");
				} catch (Exception exception){
					service.writeTrace(prefix," exception !!!");
				}
				
				blnRunning = false;
			}
			service.writeTrace(prefix,"killed");
		}
	}
		

	/**
	 * Only the queue is created here; every property gets its starting value in open.
	 */
	public MettlerL2SCScaleService() {
		eventsQueue = new Vector();
	}
	
	
	/**
	 * Only sets the result text without contacting the device. An unknown level leaves the
	 * previous text unchanged.
	 */
	public void checkHealth(int pLevel) throws JposException {
		switch (pLevel) {
		case JPOS_CH_INTERNAL:
			this.strCheckHealth = "Internal Health Check: Successful";
			break;
		case JPOS_CH_EXTERNAL:
			this.strCheckHealth = "External Health Check: Not Supported";
			break;
		case JPOS_CH_INTERACTIVE:
			this.strCheckHealth = "Interactive Health Check: Not Supported";
			break;
		}
	}

	/**
	 * Needs an opened service. A negative timeout is accepted only as JPOS_FOREVER, and a second
	 * claim returns without doing anything. The protocol layer is created once and reused by later
	 * claims.
	 */
	public void claim(int pTimeout) throws JposException {

	    String prefix = "[MettlerL2SCScaleService->claim]";
	    int returnCode = 0;
		
	    if( this.iState == JPOS_S_CLOSED )
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	    
		if ((pTimeout < 0) && (pTimeout != JPOS_FOREVER))
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");

		if (this.blnClaimed)
			return;

		if (this.protocolLayer == null){
			this.protocolLayer = new MettlerScaleD06Imp(this);
		}
		
		// The tracer is passed on only when tracing is on and a trace file was created in open.
		if(this.blnIsTracing && this.tracer != null)
			this.protocolLayer.setTracerInstance(tracer);
		
		// The name of the calling thread is passed as the first argument to the protocol layer's
		// open.
		returnCode = this.protocolLayer.open(Thread.currentThread().getName(), this.strCOMPort, pTimeout, this.commParams);
		writeTrace(prefix, "Executed open on instance implementing Dialogue06 protocol. Return code (0 meaning Succes) = " + returnCode);
		
		switch(returnCode){
			case 0: {
				this.blnClaimed = true;
				asyncReader = new AsyncReaderThread(this);
				writeTrace(prefix, "Started thread for asynchronous reading from scale device.");
				break;
			}
			// Claims without starting the reader, so asyncReader is null afterwards. Async reads
			// then throw in doRead, and directIO commands that lock on the reader need a claim
			// whose return code was 0.
			case -1:{
				this.blnClaimed = true;
				break;
			}
			case -2:	{
				this.blnClaimed = false;
				throw new JposException(JPOS_E_TIMEOUT, "Device claimed by another application");					
			}
			case -3:	{			
				this.blnClaimed = false;
				throw new JposException(JPOS_E_ILLEGAL, "Invalid communication port: "+this.strCOMPort);				
			}
			case -4:	{				
				this.blnClaimed = false;
				throw new JposException(JPOS_E_ILLEGAL, "Invalid configuration or parameter value");				
			}
			default:{
				this.blnClaimed = false;
				throw new JposException(JPOS_E_FAILURE, "Could not establish a connection to the service");
			}
		}
	}


	/**
	 * Empties the queue and the count under the queue lock. If the service is open, it also
	 * returns to idle and drops any retry request. release and sendEvent call it as well.
	 */
	public void clearInput() throws JposException {
		String prefix = "[MettlerL2SCScaleService->clearInput]";
		
		synchronized (eventsQueue) {
			eventsQueue.clear();
			iDataCount = eventsQueue.size();
		}
		writeTrace(prefix, "Cleared events queue");
		if(blnIsOpen) {
			setState(JposConst.JPOS_S_IDLE);
			this.blnAsyncRetry = false;
			this.lastRequest = null;
		}
	}

	/**
	 * Disables and releases the device if it is claimed, then forces the closed state directly.
	 * Calling it again when already closed throws from getClaimed.
	 */
	public void close() throws JposException {
		String prefix = "[MettlerL2SCScaleService->close]";
		
		if (getClaimed()){
			if (getDeviceEnabled()){
				writeTrace(prefix, "Disable device");
				setDeviceEnabled(false);
			}
			writeTrace(prefix, "Release device and the connection to serial port");
			release();	
		}
		this.iState = JPOS_S_CLOSED;
		this.blnIsOpen = false;
	}
	
	/**
	 * Needs the service open and claimed and not in the error state. pData and pAuxData take a
	 * different meaning in each command.
	 */
	public void directIO(int pCommand, int[] pData, Object pAuxData) throws JposException {
		int timeout = 0; 
		String strItemDesc = "";
		String prefix = "[MettlerL2SCScaleService->directIO]";
		
		if (!blnIsOpen || iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		
		if (!blnClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");

		if (iState == JposConst.JPOS_S_ERROR)
		    throw new JposException(JPOS_E_FAILURE, "Device is in error state");
	
		switch (pCommand) {
			
			case MettlerScaleDirectIOCommands.GET_WEIGHT: {
				writeTrace(prefix, "Command to get weight for an item and to display its description");
				// pData[0] carries the timeout in, which must be zero or more, or -1. It comes
				// back as the converted weight, or as 0 in async mode, where the weight arrives as
				// an event. A String pAuxData becomes the item text on the display.
				if (pData != null && (pData[0] >= 0 || pData[0] == -1)) {
					timeout = pData[0];
					if (pAuxData != null && pAuxData instanceof String) {
						strItemDesc = (String) pAuxData;
						writeTrace(prefix, "Item description: " + strItemDesc);
					}
					blnAsyncRetry = false;
					pData[0] = doRead(timeout, strItemDesc);
				} else {
					throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
				}
				break;
			}
		
			case MettlerScaleDirectIOCommands.DISPLAY_PROTOCOL_VERSION: {
				writeTrace(prefix, "Command to show scale's protocol version");
				if (protocolLayer != null) {
					int resultOn = protocolLayer.showVersion(true);
					if (resultOn != 0) {
						throw new JposException(JPOS_E_FAILURE, "Communication error");							
					}
				}
				break;
			}
			
			case MettlerScaleDirectIOCommands.CLEAR_PROTOCOL_VERSION: {
				writeTrace(prefix, "Command to stop showing scale's protocol");
				if (protocolLayer != null) {
					int resultOff = protocolLayer.showVersion(false);
					if (resultOff != 0) {
						throw new JposException(JPOS_E_FAILURE, "Communication error");
					}
				}
				break;
			}
			
			case MettlerScaleDirectIOCommands.SET_RETURN_TO_ZERO:{
				writeTrace(prefix, "Command to set retuurn to zero weighing");
				// Takes the reader's lock so the settings do not change in the middle of a poll.
				// pAuxData must be the ReturnToZero type, and the reader must exist.
				synchronized (asyncReader.objWaiter){
					this.returnToZeroEnabled = ((MettlerScaleDirectIOCommands.ReturnToZero)pAuxData).isEnabled();
					this.returnToZeroBelowWeight = ((MettlerScaleDirectIOCommands.ReturnToZero)pAuxData).getBelowWeight();
				}
				break;
			}
			case MettlerScaleDirectIOCommands.SET_NEGATIVE_WEIGHT_FILTER:{
				writeTrace(prefix, "Command to set retuurn to zero weighing");
				this.negativeWeightFilterEnabled = ((MettlerScaleDirectIOCommands.NegativeWeightFilter)pAuxData).isEnabled();
				this.negativeWeightFilterCount = ((MettlerScaleDirectIOCommands.NegativeWeightFilter)pAuxData).getCount();
				break;
			}
			// Returns 0 in pData[0] only when return-to-zero is on and not yet reached, and 1 in
			// every other case, including when the feature is off.
			case MettlerScaleDirectIOCommands.HAS_RETURNED_TO_ZERO:{
				writeTrace(prefix, "request to find out scale was unloaded");
				if(this.returnToZeroEnabled && !this.returnToZeroReached){
					pData[0] = 0;
				}else{
					pData[0] = 1;
				}
				break;
			}
			case MettlerScaleDirectIOCommands.CLEAR_TO_ZERO:{
				// Cancels a pending chase. A synchronous chase stops polling; in async mode
				// prevError is reset so the next weighing is reported as new. In both cases
				// return-to-zero then counts as reached.
				synchronized (asyncReader.objWaiter){
					if(this.returnToZeroEnabled && this.returnToZeroChase){
						if(!this.blnAsyncMode){
							asyncReader.blnMustRead = false;
						}else{
							asyncReader.prevError = -1;
						}
					}
					this.returnToZeroChase =false;
					this.returnToZeroReached = true;
				}
				break;
			}
			
			
			default:	
				throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
		}
	}


	public void displayText(String text) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Extra Text display not supported");
	}

	/**
	 * The property getters below follow one pattern: they return the field when the service is not
	 * closed and throw JPOS_E_CLOSED otherwise. getDeviceEnabled also needs a claim, and
	 * getDeviceServiceVersion and getState answer even when closed.
	 */
	public boolean getAsyncMode() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.blnAsyncMode;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getAutoDisable() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.blnAutoDisable;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getCapDisplay() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return blnCapDisplay;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getCapDisplayText() throws JposException {
		if (this.iState != JPOS_S_CLOSED)
			return this.blnCapDisplayText;
		else
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getCapPowerReporting() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iCapPowerReporting;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getCapPriceCalculating() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.blnCapPriceCalculating;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}
	

	public boolean getCapTareWeight() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.blnCapTareWeight;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getCapZeroScale() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.blnCapZeroScale;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public String getCheckHealthText() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.strCheckHealth;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public boolean getClaimed() throws JposException {
		if (this.iState != JPOS_S_CLOSED)
				return this.blnClaimed;
		else
				throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getDataCount() throws JposException {
		if( iState != JPOS_S_CLOSED )
			return iDataCount;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}
	
	
	public boolean getDataEventEnabled() throws JposException {
		if( iState != JPOS_S_CLOSED )
			return this.blnDataEventEnabled;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	/**
	 * postDataEvent relies on this check, so when the device is not claimed the exception is
	 * swallowed there and nothing is queued.
	 */
	public boolean getDeviceEnabled() throws JposException {
		if (iState != JPOS_S_CLOSED && this.blnClaimed)
			return this.blnDeviceEnabled;
		else if (iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		else
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
	}

	public String getDeviceServiceDescription() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.strDeviceServiceDescr;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getDeviceServiceVersion() throws JposException {
		return this.iDeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if( this.iState != JPOS_S_CLOSED ) 
			return this.blnFreezeEvents;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getMaxDisplayTextChars() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iMaxDisplayTextChars;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getMaximumWeight() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iMaximumWeight;
		else	
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}
	
	public String getPhysicalDeviceDescription() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.strPhysicalDeviceDescription;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public String getPhysicalDeviceName() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.strPhysicalDeviceName;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getPowerNotify() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iPowerNotify;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getPowerState() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iPowerState;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public long getSalesPrice() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.lSalesPrice;
		else	
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getState() throws JposException {
		return this.iState;
	}

	public int getTareWeight() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iTareWeight;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public long getUnitPrice() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.lUnitPrice;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public int getWeightUnit() throws JposException {
		if( this.iState != JPOS_S_CLOSED )
			return this.iWeightUnit;
		else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}


	/**
	 * Loads configuration from the JavaPOS entry registry, resets every property to its starting
	 * value and moves to idle. Opening an already open service is refused.
	 */
	public void open(String logicalName, EventCallbacks pEventCallbacks) throws JposException {

	    JposEntryRegistry entryRegistry;
	    JposEntry jposEntry;
	    String prefix = "[MettlerL2SCScaleService->open]";
		Object objValue = null;
		
		if(this.blnIsOpen) 
			throw new JposException(JPOS_E_ILLEGAL, "Device already open");

	    entryRegistry = JposServiceLoader.getManager().getEntryRegistry();

	    if (entryRegistry == null) {
	    	writeTrace(prefix, "Not found configuration registry");
	        throw new JposException(JPOS_E_NOSERVICE,
	                      "Configuration information not found");
	    }

	    jposEntry = entryRegistry.getJposEntry(logicalName);

		// The service is marked closed before the entry is checked, so a failure below leaves it
		// closed.
		this.blnIsOpen = false;
		this.setState(JPOS_S_CLOSED);
	    
	    if (jposEntry == null) {
	    	writeTrace(prefix, "Not found configuration entry for logicalName: "+logicalName);
	        throw new JposException(JPOS_E_NOEXIST,
	                       "Device configuration not found");
	    }

	    // Applied only when the property exists. Otherwise the description keeps its previous
	    // value, which is empty on first open.
	    if (jposEntry.hasPropertyWithName("productDescription") ) {
	    	objValue = jposEntry.getPropertyValue("productDescription");
	    	if(objValue!=null) this.strDeviceServiceDescr = (String)objValue;
	    	else this.strDeviceServiceDescr = this.strDefaultDeviceServiceDescr;
	    }

	    if( jposEntry.hasPropertyWithName("tracing")){
	    	objValue =  jposEntry.getPropertyValue("tracing");
	    	if(objValue != null && ((String)objValue).equalsIgnoreCase("true")){
	    		blnIsTracing = true;
	    	}else{
	    		blnIsTracing = false;
	    	}
	    }
	    
	    if( jposEntry.hasPropertyWithName("tracingBySystemOut")){
	    	objValue =  jposEntry.getPropertyValue("tracingBySystemOut");
	    	if(objValue != null && ((String)objValue).equalsIgnoreCase("true")){
	    		blnIsTracingBySystemOut = true;
	    	}else{
	    		blnIsTracingBySystemOut = false;
	    	}
	    }
	    
	    // The tracer is created only when tracing was turned on above and a file name is given.
	    // Any failure while creating it turns tracing off, leaving only console output.
	    if( jposEntry.hasPropertyWithName("tracingOutputFile") && blnIsTracing){
	    	objValue =  jposEntry.getPropertyValue("tracingOutputFile");
	    	if(objValue != null){
	    		this.strTracingOutput = ((String)objValue).trim();
	    		try {
		    		tracer = new Tracer(this.strTracingOutput);
				} catch (Exception genEx) {
					tracer = null;
					blnIsTracing = false;  
				}
	    	}else{
	    		this.blnIsTracing = false;  
	    	}
	    }else{
	    	this.blnIsTracing = false;  
	    }
	    
	    if (jposEntry.hasPropertyWithName("physicalDeviceName")) {
	    	objValue = jposEntry.getPropertyValue("physicalDeviceName");
			if (objValue != null ){
				this.strPhysicalDeviceName = (String) objValue; 
			}
			else {
				this.strPhysicalDeviceName = this.strDefaultPhysicalDescription;
			}
	    }
	    
	    if (jposEntry.hasPropertyWithName("physicalDeviceDescription")) {
	    	objValue = jposEntry.getPropertyValue("physicalDeviceDescription");
			if (objValue != null ){
				this.strPhysicalDeviceDescription = (String) objValue; 
			}
			else {
				this.strPhysicalDeviceDescription = this.strDefaultPhysicalDescription;
			}
	    }
	    
		// Capabilities are fixed here: display, price calculation and tare are on, while display
		// text and zeroing are off.
		this.blnAutoDisable = false;
		this.strCheckHealth = "";
		this.blnClaimed = false;
		this.iCapPowerReporting = JPOS_PR_NONE;
		this.eventsQueue.clear();
		this.iDataCount = 0;
		this.blnDataEventEnabled = false;
		this.blnDeviceEnabled = false;
		this.iDeviceServiceVersion = 1006000;
		this.blnFreezeEvents = false;
		this.iPowerNotify = JposConst.JPOS_PN_DISABLED;
		this.iPowerState = JPOS_PS_UNKNOWN;
		this.blnAsyncMode = false;
		this.blnCapDisplay = true;
		this.blnCapDisplayText = false;
		this.blnCapPriceCalculating = true;
		this.blnCapTareWeight = true;
		this.blnCapZeroScale = false;
		this.iMaxDisplayTextChars = 0;
		this.lSalesPrice = 0;
		this.iTareWeight = 0;
		this.lUnitPrice = 0;
		this.blnIsMetric = false;
		
		if(jposEntry.hasPropertyWithName("metricUnit")){
			objValue = jposEntry.getPropertyValue("metricUnit");
			if(objValue!=null && ((String)objValue).equalsIgnoreCase("true"))
				this.blnIsMetric = true;
		}
		// 2 = kilogram, 4 = pound
		if(this.blnIsMetric) this.iWeightUnit = SCAL_WU_KILOGRAM;
		else this.iWeightUnit = SCAL_WU_POUND;
		
		// A value that cannot be parsed becomes 0 and falls back to the default below. If the
		// property is missing, the value from a previous open is kept unless it is 0.
		if (jposEntry.hasPropertyWithName("maximumWeight")) {
	    	objValue = jposEntry.getPropertyValue("maximumWeight");
			if (objValue != null ){
				try{
					this.iMaximumWeight = Integer.parseInt( (String)objValue );
				}catch (Exception ex){
					this.iMaximumWeight = 0;
				}
			}
	    }
		// The default is 15000 in metric mode; otherwise 15000 grams are converted to pounds and
		// multiplied by 1000.
		if(this.iMaximumWeight == 0){
			if( this.blnIsMetric ) this.iMaximumWeight = 15000;
			else this.iMaximumWeight = (int) (WeightConvert.fromGramsToPounds(15000f)*1000f);
		}
		writeTrace(prefix, "Final maximumWeight value = "+this.iMaximumWeight); 
		this.eventCallbacks = pEventCallbacks;
		this.iState = JPOS_S_IDLE;

		this.blnIsOpen = true;
	}


	/**
	 * Checks run in order: closed, not claimed, disabled, null array, timeout below -1, error
	 * state. In async mode the array gets 0 at once and the weight is delivered later as a data
	 * event. Unexpected exceptions are wrapped as JPOS_E_FAILURE.
	 */
	public void readWeight(int[] pWeight, int pTimeout) throws JposException {
		
		if(this.iState == JposConst.JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is closed");			
			
		if(!this.blnClaimed)
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			
		if(!this.blnDeviceEnabled)
			throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			
		if(pWeight == null)
			throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
			
		if (pTimeout < -1)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");

		if (this.iState == JposConst.JPOS_S_ERROR)
		    throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		
		blnAsyncRetry = false;
		negativeWeightFilterCounter = 0 ;
		try {
			pWeight[0] = this.doRead(pTimeout, "");
		} catch (JposException je){
			throw je;
		} catch (Exception ee) {
			ee.printStackTrace();
			throw new JposException(JPOS_E_FAILURE, 0, null, ee);   
		}
	} 

	
	/**
	 * Releasing without a claim throws JPOS_E_ILLEGAL. Steps: close the port, clear the claimed
	 * and enabled flags, empty the queue, stop and kill the reader, forget the retry request,
	 * return to idle.
	 */
	public void release() throws JposException {

	    String prefix = "[MettlerL2SCScaleService->release]";
	    
		if(!this.blnClaimed)
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
		
		writeTrace(prefix, "Command for releasing Device");
		if(this.protocolLayer!=null){
			writeTrace(prefix, "Close communication connecton to the serial port");
			this.protocolLayer.close();
		}
		this.blnClaimed = false;
		if( this.blnDeviceEnabled ) 
			this.blnDeviceEnabled = false;
		writeTrace(prefix, "Clear events queue");
		clearInput();
		if ( asyncReader != null){
			writeTrace(prefix, "Stop eventual asynchronous reading and stop the thread-reader too");
			asyncReader.stopAllRead();
			try{
				asyncReader.interrupt();
				asyncReader.kill();
				asyncReader = null;
			}catch (Exception e){
			}
		}
		blnAsyncRetry = false;
		lastRequest = null;
		this.setState(JPOS_S_IDLE);
	}

	/**
	 * Turning async mode off drops any pending retry but does not disarm the reader; later polls
	 * just stop posting events.
	 */
	public void setAsyncMode(boolean pMode) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setAsyncMode]";
		
		if (this.iState != JPOS_S_CLOSED){
			this.blnAsyncMode = pMode;		
			writeTrace(prefix, "Set AsyncMode to: "+pMode);
			if(!this.blnAsyncMode) {
				this.blnAsyncRetry = false;
				this.lastRequest = null;
			}
		}else 
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}

	public void setAutoDisable(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setAutoDisable]";
		
		if( this.iState != JPOS_S_CLOSED ){
			this.blnAutoDisable = flag;
			writeTrace(prefix, "Set AutoDisable to: "+flag);
		}else 
			throw new JposException(JposConst.JPOS_E_CLOSED, "Device is closed");
	}

	

	/**
	 * Runs under the reader's lock when the reader exists, so the change does not land in the
	 * middle of a poll. Turning it off ends an async read through stopRead. Turning it on does not
	 * deliver events already queued; the next posted event triggers delivery.
	 */
	public void setDataEventEnabled(boolean flag) throws JposException {
		// Before claim and after release there is no reader: the flag is set alone.
		synchronized(asyncReader != null ? asyncReader.objWaiter : this){
			String prefix = "[MettlerL2SCScaleService->setDataEventEnabled]";
			
			this.blnDataEventEnabled = flag;
			writeTrace(prefix, "Set DataEventEnabled to: "+flag);
	
			if (!flag && asyncReader != null) 
				asyncReader.stopRead();
		}
	}
	
	/**
	 * The flag is forwarded to the protocol layer. Disabling does not disarm the reader, but
	 * postDataEvent then stops queueing data.
	 */
	public void setDeviceEnabled(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setDeviceEnabled]";
		
		if( this.iState == JPOS_S_CLOSED )
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		if( !this.blnClaimed )
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		
		this.blnDeviceEnabled = flag;
		
		if (protocolLayer!=null){
			protocolLayer.setDeviceEnabled(flag);
			writeTrace(prefix, "Forwarded the command to setDeviceEnable to: "+flag);
		}
	}

	public void setFreezeEvents(boolean flag) throws JposException {
		// Unfreezing does not flush the queue; delivery resumes with the next posted event.
		synchronized(asyncReader != null ? asyncReader.objWaiter : this){
			String prefix = "[MettlerL2SCScaleService->setFreezeEvents]";
			this.blnFreezeEvents = flag;
		}
	}

	/**
	 * Once the checks pass, the notify setting is set to disabled whatever value is passed.
	 */
	public void setPowerNotify(int param) throws JposException {

		if( this.iState == JPOS_S_CLOSED )
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		if (this.blnDeviceEnabled)
			throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
		if( this.iCapPowerReporting == JPOS_PR_NONE )
			throw new JposException(JPOS_E_ILLEGAL, "Power Notification not supported");

				this.iPowerNotify = JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * The value must be between 0 and MAX_TARE_WEIGHT, and the range is checked before the
	 * capability. It takes effect when doRead builds its next new request.
	 */
	public void setTareWeight(int pTareWeight) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setTareWeight]";
		
		if(this.iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is closed");		

		if( pTareWeight < 0 || pTareWeight > MettlerScaleConst.MAX_TARE_WEIGHT )
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
		if(!this.blnCapTareWeight)
			throw new JposException(JPOS_E_ILLEGAL, "Setting Tare value functionality not supported");
			
		this.iTareWeight = pTareWeight;
		writeTrace(prefix, "Received TareWeight value = "+pTareWeight);			
	}
	
	/**
	 * The price must be between 0 and MAX_UNIT_PRICE. doRead divides it by 100 when building a
	 * request; for example, 1299 becomes 12.
	 */
	public void setUnitPrice(long pUnitPrice) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setUnitPrice]";
		
		if(this.iState == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
	
		if(pUnitPrice < 0 || pUnitPrice > MettlerScaleConst.MAX_UNIT_PRICE)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Unit Price value");
		if(!this.blnCapPriceCalculating)
			throw new JposException(JPOS_E_ILLEGAL, "Price Calculating functionality not supported");
		
		this.lUnitPrice = pUnitPrice;
		writeTrace(prefix, "Received UnitPrice value = "+pUnitPrice);			
	}

	public void deleteInstance() throws JposException {
		
	}
	
	public void zeroScale() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Programmatic zeroing not supported");
	}


	/**
	 * Stops and kills the reader and closes the port, in case the service is collected without
	 * release having run.
	 */
	@Override
	protected void finalize() throws Throwable {
		if ( asyncReader != null){
			try{
				if ( asyncReader.isAlive() ){
					asyncReader.interrupt();
				}
				asyncReader.kill();
				asyncReader = null;
			}catch (Exception e){
			}
		}
		if(this.protocolLayer!=null){
			this.protocolLayer.close();
		}
		this.eventsQueue.clear();
		super.finalize();
	}
	
	
	/**
	 * Fills the given parameters with the default serial settings; null is ignored.
	 */
	private void setDefaultScaleParams(MettlerScaleParams params){
		if(params!=null){
			params.setBaudrate(MettlerScaleConst.DEFAULT_BAUDRATE);
			params.setDataBits(MettlerScaleConst.DEFAULT_DATABITS);
			params.setParity(MettlerScaleConst.DEFAULT_PARITY);
			params.setStopBits(MettlerScaleConst.DEFAULT_STOPBITS);
			params.setFlowControlMode(MettlerScaleConst.DEFAULT_FLOWCONTROL);
		}
	}
	
	/**
	 * A data answer is queued only while the device is enabled. Delivery then sends whatever is at
	 * the head of the queue, which may be an older event. When auto-disable is on, the device is
	 * disabled after each delivery, so later answers are not queued.
	 */
	public void postDataEvent( MettlerScaleDataAnswer pData){
		
		String prefix = "[MettlerL2SCScaleService->postDataEvent]";
		
		if (eventsQueue == null || pData == null)
			return;
		
		try{
			if( this.getDeviceEnabled() ) {
				MettlerScaleInternalEvent internalEvent =
					new MettlerScaleInternalEvent(1, pData);
				synchronized (eventsQueue) {
					// Only traces that an earlier event is still waiting; the new one is queued
					// anyway.
					if (eventsQueue.size()>0){
						writeTrace(prefix, " !!!!! eventQueue.size > 1 !!!!!!!!!!!!!!!!");
					}
					this.eventsQueue.add(internalEvent);
					iDataCount++;
				}
				writeTrace(prefix, "Added internal event to the queue");
			}
			
			if (!getFreezeEvents() && getDataEventEnabled()) {
				writeTrace(prefix, "Try to send event");
				sendEvent();
				if(getAutoDisable()){
					writeTrace(prefix, "Auto Disable device");
					this.setDeviceEnabled(false);
				}
			}
			
		}catch( JposException e ){
		}	
	}
	
	/**
	 * Unlike data, errors are queued whether or not the device is enabled. An INPUT_DATA error
	 * adds two entries, so delivering one event per post can leave the trailing copy waiting until
	 * later posts.
	 */
	public void postErrorEvent( ErrorEvent pEvent ){
		String prefix = "[MettlerL2SCScaleService->postErrorEvent]";
		
		if (eventsQueue == null || pEvent == null)
			return;
		
		MettlerScaleInternalEvent internalEvent =
			new MettlerScaleInternalEvent(2, pEvent);
		
		synchronized (eventsQueue) {
			if (eventsQueue.size()>0){
				writeTrace(prefix, " !!!!! eventQueue.size > 1 !!!!!!!!!!!!!!!!");
			}
			if(pEvent.getErrorLocus() == JposConst.JPOS_EL_INPUT_DATA){
				// the data-pending error goes first, a plain input error follows the queued data
				eventsQueue.add(0, internalEvent);
				
				ErrorEvent auxErrEvent = new ErrorEvent(pEvent.getSource(), pEvent.getErrorCode(), pEvent.getErrorCodeExtended(), JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
				internalEvent = new MettlerScaleInternalEvent(2, auxErrEvent);
				eventsQueue.add(internalEvent);
			}else
				eventsQueue.add(internalEvent);
		}
		try {
			if (!this.getFreezeEvents() && this.getDataEventEnabled()){
				sendEvent();
				if(this.getAutoDisable()){
					writeTrace(prefix, " auto Disable device");
					this.setDeviceEnabled(false);
				}
			}
		} catch (JposException e) {
		}
	}
	
	/**
	 * Removes and delivers one event per call. The size is checked outside the queue lock, while
	 * the removal happens inside it.
	 */
	private void sendEvent(){
	
		MettlerScaleInternalEvent eventObj = null;
		String prefix = "[MettlerL2SCScaleService->sendEvent]";
		Object temp = null;
		
		if ( eventsQueue.size()>0) {
			writeTrace(prefix, "There are events in the queue ");
			synchronized (eventsQueue){
				eventObj = (MettlerScaleInternalEvent)eventsQueue.remove(0);
			}
	
			temp = eventObj.getInfo();
		
				switch (eventObj.getType()){
					case 1:
						if (temp != null){
							writeTrace(prefix, "Prepare DataEvent to send");
							MettlerScaleDataAnswer data = (MettlerScaleDataAnswer)temp; 
							long originalWeight = data.getWeightValue();
							int weight = getConvertedWeight(originalWeight,data.getMeasureUnit()); 
							
							final DataEvent dataEvent = new DataEvent(
									eventCallbacks.getEventSource(),
									weight
									);
							// The scale's sales price is multiplied by 100 before it is stored;
							// for example, 349 becomes 34900.
							if(blnCapPriceCalculating)
								lSalesPrice = data.getSalesPrice() * 100;
							// The data event is fired on a new thread, so this call returns before
							// the listener runs, and two data listeners can overlap.
							new Thread(new Runnable() {
					            public void run() {
									eventCallbacks.fireDataEvent(dataEvent);
					            }
					        }).start();
							writeTrace(prefix, "DataEvent sent");
							iDataCount--;
						}
					break;
	
					case 2:
						if (temp != null){
							writeTrace(prefix, "Prepare ErrorEvent to send");
							final ErrorEvent event =  (ErrorEvent)temp;
							// The listener runs on this thread, so the response read below is the
							// one it chose.
							eventCallbacks.fireErrorEvent(event);
							writeTrace(prefix, "ErrorEvent sent");
							// CLEAR returns the state to idle. The queue is emptied only in
							// synchronous mode; in async mode queued events stay.
							if (event.getErrorResponse() == JposConst.JPOS_ER_CLEAR){
								setState(JposConst.JPOS_S_IDLE);
								try {
									if(!this.blnAsyncMode)
										this.clearInput();
								} catch (Exception e) {}
								}
							// RETRY on an input error returns to idle, marks a retry and calls
							// doRead with the last timeout. In async mode that re-arms the reader
							// with lastRequest.
							if (event.getErrorResponse() == JPOS_ER_RETRY &&
											event.getErrorLocus() == JPOS_EL_INPUT){
												setState(JposConst.JPOS_S_IDLE);
												this.blnAsyncRetry = true;
												try{
													writeTrace(prefix, "before doRead() !!!!!!");
													this.doRead(this.lastTimeout, "");
												}catch(Exception ee){
													
												}
											}
						}
					break;
					default:
						
						break;
				}
		}
	}
	
	

		/**
		 * Returns 0 for weights of zero or less and for unknown unit codes. Unit 3 is treated as
		 * grams; units 0, 1 and 2 are treated as pounds scaled by 1/128, 0.01 and 0.005. In pound
		 * mode the result is thousandths: unit 0 gives 256*1000/128 = 2000, unit 1 gives 150*10 =
		 * 1500, and unit 2 gives 150*5 = 750.
		 */
		protected int getConvertedWeight( long originalWeight , int originalUnit){
		 	int weight = 0;
		 	
		 	if ( originalWeight > 0 ) {
		 		
		 		switch (originalUnit){
		 			
		 			case 0:
		 				if ( iWeightUnit == SCAL_WU_KILOGRAM)
							weight = (int) WeightConvert.fromPoundsToGrams(originalWeight/128.0f);
		 				else 
							weight = (int) (originalWeight*1000/128);
		 				break;
			
		 			case 3:
			 			if ( iWeightUnit == SCAL_WU_KILOGRAM)
							weight = (int)(originalWeight);
			 			else
							weight = (int)(WeightConvert.fromGramsToPounds(originalWeight)*1000);
				 		break;
		 				
		 			case 1:
		 				if ( iWeightUnit == SCAL_WU_KILOGRAM)
							weight = (int) WeightConvert.fromPoundsToGrams(originalWeight*0.01f);
		 				else
							weight = (int) (originalWeight*10);
		 				break; 		
		 				
		 			case 2:
		 				if ( iWeightUnit == SCAL_WU_KILOGRAM)
							weight = (int) WeightConvert.fromPoundsToGrams(originalWeight*0.005f);
		 				else 
							weight = (int) (originalWeight*5);
		 				break;
		                 			
					default:
						break;
				}
			}
		 	return weight;
		}
	
	
	/**
	 * Builds a request from the current tare, item text and unit price, or reuses the last one on
	 * an async retry. In async mode it arms the reader and returns 0. Otherwise it disarms the
	 * reader, reads synchronously and either returns the converted weight or throws with the
	 * protocol code as the extended code.
	 */
	int  doRead(int pTimeout, String itemDesc ) throws JposException{
		
		MettlerScaleDataRequest dataRequest = null;
		MettlerScaleDataAnswer dataAnswer = null;
		String prefix = "[MettlerL2SCScaleService->doRead]";
	
		
		if( blnAsyncMode && blnAsyncRetry && lastRequest != null ){
			writeTrace(prefix, "Retry last weighing request");
			dataRequest = lastRequest;
		}else{
			writeTrace(prefix, "Prepare MettlerScaleDataRequest instance");
			dataRequest = new MettlerScaleDataRequest();
			dataRequest.setTare(this.iTareWeight);
			dataRequest.setItemText(itemDesc);
			// The stored price is divided by 100 when the request is built, so 1250 becomes 12,
			// and a price of 0 is not sent.
			if(this.lUnitPrice>0) dataRequest.setUnitPrice(this.lUnitPrice/100);	
		}
		
		if ( blnAsyncMode) {
			if(asyncReader!=null){
				writeTrace(prefix, "Start asynchronous reading");
				asyncReader.prevError = -1;
				asyncReader.startRead(-1, dataRequest);
				lastRequest = dataRequest; 
				lastTimeout = -1;
				blnAsyncRetry = false;
				return 0;
			}else{
				throw new JposException(JposConst.JPOS_E_FAILURE,"Unable to start asynchronous read");
			}
		}
			
		if(this.protocolLayer!=null){
			dataAnswer = new MettlerScaleDataAnswer();
			writeTrace(prefix, "Start synchronous reading");
			// The reader is disarmed so it does not keep polling the scale during this synchronous
			// read.
			if(asyncReader != null && asyncReader.isRunning()) {
				asyncReader.stopAllRead();
			}
				int returnCode = this.protocolLayer.readWeight(pTimeout, dataRequest, dataAnswer);
				
				writeTrace(prefix, "Weight reading operation completed with the result code (0 meaning SUCCES) = "+returnCode);
				
				switch(returnCode){
				
					case 0:{
						this.lastDataAnswer = dataAnswer;
						if(this.blnCapPriceCalculating) this.lSalesPrice = dataAnswer.getSalesPrice() * 100;
						// Below the threshold, return-to-zero is reached at once. Otherwise the
						// reader starts a silent chase in synchronous mode that polls until the
						// load comes off, while this call still returns the weight.
						if(this.returnToZeroEnabled){
							if(dataAnswer.getWeightValue()<returnToZeroBelowWeight){
								this.returnToZeroChase = false;
								this.returnToZeroReached = true;
							}else {
								this.returnToZeroReached = false;
								this.returnToZeroChase = true;
								writeTrace(prefix, "Start asynchronous reading to chase returnToZeroReached");
								asyncReader.startRead(-1, dataRequest);
								lastRequest = dataRequest; 
								lastTimeout = -1;
								blnAsyncRetry = false;
							}
						}
						return getConvertedWeight(dataAnswer.getWeightValue(),dataAnswer.getMeasureUnit());
					}
					
					case MettlerScaleConst.SCALE_ERROR:
						lastDataAnswer = null;
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Weight is negative" );
						
					case MettlerScaleConst.SCALE_DISABLE:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Device is disabled" );
						
					case MettlerScaleConst.SCALE_XMIT:
					case MettlerScaleConst.SCALE_RESPONSE_ERROR:
					case MettlerScaleConst.SCALE_NO_ACK:
					case MettlerScaleConst.SCALE_BAD_CHECKSUM:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Communication error" );
	
					case MettlerScaleConst.SCALE_OVER_WEIGHT:
						lastDataAnswer = null;
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Weight is over Scale's Maximum Weight" );
						
					case MettlerScaleConst.SCALE_NODATA:
							throw new JposException( JPOS_E_EXTENDED, returnCode, "No weight data available" );
					
					// Returns the last good weight if there is one, with its sales price restored;
					// otherwise it throws. A chase starts when return-to-zero is on and not yet
					// reached.
					case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
						if(this.returnToZeroEnabled && !this.returnToZeroReached){
							this.returnToZeroReached = false;
							this.returnToZeroChase = true;
							writeTrace(prefix, "Start asynchronous reading to chase returnToZeroReached");
							asyncReader.startRead(-1, dataRequest);
							lastRequest = dataRequest; 
							lastTimeout = -1;
							blnAsyncRetry = false;
						}
						if(this.lastDataAnswer != null){
							if(this.blnCapPriceCalculating) this.lSalesPrice = this.lastDataAnswer.getSalesPrice() * 100;
							return getConvertedWeight(this.lastDataAnswer.getWeightValue(),this.lastDataAnswer.getMeasureUnit());
						}
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Generic error" );
					// Motion drops the last answer, so a following SCALE_REMOVE_WEIGHT result
					// throws instead of reporting an old weight.
					case MettlerScaleConst.SCALE_IN_MOTION:
						this.lastDataAnswer = null;
						if(this.returnToZeroEnabled && !this.returnToZeroReached){
							this.returnToZeroReached = false;
							this.returnToZeroChase = true;
							writeTrace(prefix, "Start asynchronous reading to chase returnToZeroReached");
							asyncReader.startRead(-1, dataRequest);
							lastRequest = dataRequest; 
							lastTimeout = -1;
							blnAsyncRetry = false;
						}	
						
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Scale is still in motion  " );
						
					// A weight-low reading ends a chase in progress and counts as returned to
					// zero.
					case MettlerScaleConst.SCALE_WEIGHT_LOW:
						if(this.returnToZeroChase){
							this.returnToZeroChase = false;
							this.returnToZeroReached = true;
						}
						this.lastDataAnswer = null;
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Weight is less than minimum weight" );
					
					case MettlerScaleConst.SCALE_INVALID_UNITPRICE:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Invalid value for unit price" );
						
					case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Invalid timeout parameter" );
						
					case MettlerScaleConst.SCALE_INVALID_TARE:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Invalid value for tare" );
	  
	  				case MettlerScaleConst.SCALE_INVALID_TEXT:
	  					throw new JposException( JPOS_E_EXTENDED, returnCode, "Invalid text for item description" );
	
					default:
						throw new JposException( JPOS_E_EXTENDED, returnCode, "Generic error");
				}
			}else{
				throw new JposException(JposConst.JPOS_E_FAILURE,"Unable to start reading from device");
			}
	}
	
	
	/**
	 * Writes to the trace file when one was created and also to the console when the static flag
	 * is set, so both outputs can be active at once.
	 */
	private void writeTrace(String prefix, String message) {
		if (tracer != null) {
			tracer.write(prefix, message);
		}
		if(blnIsTracingBySystemOut){
			System.out.println(prefix + " " + message);
		}
	}


}
