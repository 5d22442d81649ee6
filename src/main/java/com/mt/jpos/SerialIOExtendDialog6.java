package com.mt.jpos;

import be.colrgen.javapos.SerialIO;
import be.colrgen.javapos.Syslog;

import gnu.io.SerialPortEvent;

import java.io.IOException;

import jpos.JposException;
import jpos.config.JposEntry;

/** Underlying Serial IO class.
 *  Used to communicate with a peripheral attached to
 *  a serial port. <br>
 *  This implementation uses the rxtx library.<br>
 */

public class SerialIOExtendDialog6 extends SerialIO {
	//debug variable
	private static boolean debug	= false;
	/**<b>debug</b> mode on or off*/
	public static void setDebug(boolean value) { 
		// The flag is static, so it switches debug logging for every instance at once.
		debug = value;
	}


	/**Let the incoming low level data be appended to<br>
	 *<b>readBuffer</b> buffer object*/
	protected byte[]  readBuffer	= null;
	
	/**Reading thread, only one read and the same time is handled.*/
	protected Thread readThread = null;

	/**Receive length, when transmitting a message the method<br>
	 * <b>sendRecv()</b> will not return the thread unless<br>
	 * this receive length is matched by the number of characters<br>
	 * read.*/
	protected int recvLen = 0;
	
	/**ACK length, when transmitting a message the method <br>
	 * <b>sendRecv()</b> will not return the thread unless<br>
	 * the ACK length is matched.*/
	protected int ackRecvLen = 0;
	
	/**NACK length, when transmitting a message the method <br>
	 * <b>sendRecv()</b> will not return the thread unless<br>
	 * the NACK length is matched.*/
	protected int nakRecvLen = 0;

	/**current length of read characters.*/
	protected int len = 0;
	  
	//Use a slightly larger buffer to make sure we can contain
	//any possible fully complaint reply messages and
	//possibly some garbage before and after.
	public static final int MAXREAD = 128;
	
	
	
	
  
	/** Constructor.
	 *  Initialize the serialPort object.
	 *  @param jposEntry The JposConfiguration.<br>
	 *  @throws JposException Typically a JPOSE_NOSUCHDEVICE JposException.
	 */
	public SerialIOExtendDialog6(JposEntry jposEntry) throws JposException {
		super(jposEntry);
		readBuffer = new byte[MAXREAD];
	}
  
	/**
	 * Close current port and forget the reading thread.
	 */
	public synchronized void close() {
		// Clearing readThread keeps a late serialEvent from interrupting a thread that is no
		// longer waiting on this port.
		readThread = null;
		super.close();
		readThread = null;
	}

   
	/** Send a message to a serial peripheral and wait until a valid
	 *  reply is received or until a <b>timeout</b> is reached.<br>
	 *  A valid reply is considered either:	<br>
	 *  - a positive or negative acknowledge<br>
	 *  - a block of data delimited by an STX and an ETX<br>
	 * When a complete valid reply is read the sleeping thread is woken up.
	 * When a timeout is reached it is also woken up. <br>
	 * We <b>assume</b> to communicate with a
	 *  busy waiting (polling) peripheral.
	 * You should call this function before any reply is transmitted by
	 * the serial peripheral.<br>
	 *  @param bufferOut Bytes to send.
	 *  @param recvLen   Length received whenever a valid reply is being
	 *                   received.
	 *  @param ackLen    valid positive acknowledge.
	 *  @param nakLen    valid negative acknowledge.
	 *  @param timeout   milliseconds to wait for a valid reply.
	 *  @return Whatever was received, or null on timeout or while a previous call is still pending.
	 */
	public synchronized byte[] sendRecv(byte[] bufferOut, int recvLen, int ackLen, int nakLen, int timeout) {
		// Any nonzero expected length marks an exchange in progress. The call then returns null
		// without sending anything.
		if (this.recvLen + this.ackRecvLen + this.nakRecvLen > 0) {
			// we need to wait until the previuos thread has terminated ...
   			Syslog.warning("SerialIO.sendRecv() : previuos not yet finished !!!!!!!!!!!!!!!!!");
   			Syslog.debug("end of SendRecv()3");
   			return (null);
		}
		byte[] w;
		// These fields are set under the readBuffer lock because serialEvent reads them under the
		// same lock on the port's event thread.
		synchronized(readBuffer) {
			readThread = Thread.currentThread();
			this.recvLen = recvLen;
			this.ackRecvLen = ackLen;
			this.nakRecvLen = nakLen;
		}
		// Thread.sleep throws on a negative argument. With 0 the call returns null at once unless
		// the reply has already interrupted it.
		if (timeout < 0) {
			timeout = 0;
		}
		// len is reset before writing so that a fast reply is not discarded.
		len = 0;
		try {
				// A write failure is only logged. The call still waits out the timeout.
				outputStream.write(bufferOut);
		} catch(IOException e) {
			Syslog.warning("IOException sendRecv outputStream.write (bytes) "+e.toString());	
        }
        int i =0;
        
        // serialEvent() interrupts this sleep once a complete reply has been read
        try {
        	// serialEvent wakes this sleep by interrupting it, so the reply comes back only
        	// through the catch. If the interrupt arrives before the sleep starts, the sleep
        	// throws immediately, so no wake-up is lost. An interrupt from any other source also
        	// ends the wait and returns whatever bytes have arrived.
        	Thread.sleep(timeout);
		} catch (InterruptedException e) {
			// The returned array is exactly as long as the bytes received. For example, a lone ACK
			// gives a length of 1.
			w = new byte[len];
			synchronized(readBuffer) {
				// Bytes that arrived after the reply completed are left out.
				for (i = 0; i < w.length; i++) {
					w[i] = readBuffer[i];
				}
				// Zeroing all three lengths clears the pending marker so the next sendRecv passes
				// the guard.
				this.recvLen = 0;
				ackRecvLen = 0;
				nakRecvLen = 0;
				readThread = null;
			}
			return(w);
		}
    	Syslog.warning("SerialIO.sendRecv() : timeout !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    	Syslog.debug("end of SendRecv()2");
    	// The timeout path also clears the marker. Any bytes already in readBuffer are overwritten
    	// by the next call, which resets len.
    	this.recvLen = 0;
    	ackRecvLen = 0;
    	nakRecvLen = 0;
    	synchronized(readBuffer) {
    		readThread = null;
    	}
    	// A reply that completed as the sleep ran out leaves its interrupt behind: clear it.
    	Thread.interrupted();
    	return (null);
	}  
    

	
	
    /**
     * Method called on the event generated by the attached serial port.
     * When we have read as much as we wanted to read or if we have only received
     * a possible acknownledge we wake up a possible sleeping read thread.
     * @param evt The SerialPortEvent.
     */
	public void serialEvent(SerialPortEvent evt) {
		int tmpType = evt.getEventType();
		if (debug) {
			Syslog.debug("SerialIO.serialEvent() : eventType = " + tmpType);
		}
		switch(tmpType) {
			// Only DATA_AVAILABLE is handled. Every other event type is ignored.
			case SerialPortEvent.DATA_AVAILABLE  :
			try {
				while (inputStream.available() > 0) {
					if (debug) {
						Syslog.debug("SerialIO.serialEvent() : while(inputStream.available() looping");
					}
					synchronized(readBuffer) {
						// Data is appended at len, capped at MAXREAD - len, so readBuffer never
						// holds more than 128 bytes.
						len += inputStream.read(readBuffer, len, MAXREAD - len);
						
						if (debug) {
							int i = 0;
							final StringBuffer sb = new StringBuffer("SerialIO.serialEvent() : readBuffer["+len+"] = {");
							for (i = 0; i < len; i++) {
								if (i != 0) {
									sb.append(",");
								}
								sb.append(readBuffer[i]);
							}
							sb.append("}");
							Syslog.debug(sb.toString());
						}
						//Arrived here we don't yet have returned.
						//If we have read more than 0 characters and
						//if ackLen is 1 and we have received a byte equal to that
						//acknownledge we have finished.

						if (len > 0) {
							// A match needs the whole buffer to be exactly ackRecvLen bytes long
							// and to start with ACK. For example, ackLen 1 with a buffer of {ACK}
							// matches.
							if (ackRecvLen > 0 && readBuffer[0] ==  SerialIOCommand.ACK && len == ackRecvLen) {
								if (debug) {
									Syslog.debug("SerialIO.serialEvent() :  ackRecvLen OK");
								}
							//otherwise when the negative acknowledge length is 1 and we have
							//received that one character.
							} else if (nakRecvLen > 0 && readBuffer[0] == SerialIOCommand.NAK && len == nakRecvLen) {
								if (debug) {
									Syslog.debug("SerialIO.serialEvent() : nackRecvLen OK");
								}
							//otherwise when we expect to receive a number of characters
							//and we have received them we have finished.
							} else if (recvLen > 0 && len <= recvLen && readBuffer[0] == SerialIOCommand.STX && readBuffer[len-1] == SerialIOCommand.ETX) {
								if (debug) {
									Syslog.debug("SerialIO.serialEvent() : recvLen OK ");
								}
							//Otherwise we still have to wait for more.
							} else {
								if (debug) {
									Syslog.debug("SerialIO.serialEvent() : len > 0 = wait for more");
								}
								// This break exits the while loop, not the switch. Any bytes still
								// available wait for the next DATA_AVAILABLE event.
								break;
							}
							// With no registered thread, the completed reply just stays in
							// readBuffer.
							if (readThread != null) {
								if (debug) {
									Syslog.debug("SerialIO.serialEvent() : call to readThread.interrupt()");
								};
								readThread.interrupt();
							}
						} else {
							if (debug) {
								Syslog.debug("SerialIO.serialEvent() : len = 0");
							}
							break;
						}
					}
				}
			} catch(IOException ioe) {
				Syslog.warning("IO error in SerialIO.serialEvent() "+ioe.toString());
			} catch(Exception e) {
				Syslog.warning("Unknown error in SerialIO.serialEvent() "+e.toString());
			}
		}	
		if (debug) {
			Syslog.debug("SerialIO.serialEvent() : ended");
		}
	}  
}
