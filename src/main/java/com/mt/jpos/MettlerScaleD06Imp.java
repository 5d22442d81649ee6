/*
 * Drives a scale over a serial line with framed ASCII messages. Commands are sent as two EOT
 * bytes, STX, a two-character function code, optional ESC-separated fields and ETX, and polls as
 * EOT EOT ENQ; each answer is matched byte by byte and turned into 0 or a scale status code. open
 * must run first, because it creates the SerialIOExtendDialog6 channel that every exchange and
 * close use. readWeight is a loop over three stages that share one time budget: send the price
 * record and poll for the weight, answer a checksum request, or query status after a NAK. The
 * negative-weight filter counter lives on the service object, so it carries over from one
 * readWeight call to the next.
 */
package com.mt.jpos;

import be.colrgen.javapos.Log;

import com.mt.jpos.utils.Tracer;

public class MettlerScaleD06Imp implements MettlerScaleD06 {

	/**
	 * Checked only by readWeight and writeToScaleDisplay; showVersion and the checksum dialog talk
	 * to the scale whether or not it is set.
	 */
	private boolean deviceEnabled = false;
	/**
	 * Assigned only in open, so every exchange, and close, needs a successful open first.
	 */
	private SerialIOExtendDialog6 serialIO;
	/**
	 * Optional sink for trace; while null, only the static system-out switch decides whether
	 * anything is printed.
	 */
	private Tracer 	tracer = null;
    /**
     * Supplies the JposEntry for the serial channel and holds the negative-weight filter settings
     * and counter, which readWeight reads and updates directly.
     */
    private MettlerL2SCScaleService service;
    /**
     * Weight value of the latest accepted weight record, set in readWeight.
     */
    private long lastWeigth;
    
    /**
     * Only stores the service; no serial channel exists until open.
     */
    public MettlerScaleD06Imp(MettlerL2SCScaleService service){
    	this.service = service;
    }

	
	/**
	 * Answers the scale's checksum request: sends function 10 with CHECK_SUM rotated left by
	 * randomLeft and CORRECT_VAL rotated right by randomRight, both as hex, then polls with ENQ
	 * for the verdict. Returns 0 on success or a scale code; a fresh request in the answer
	 * restarts the method with the new keys.
	 */
	private  int checkSum(short randomLeft, short randomRight, long timeout){
		
		String TRACE_PREFIX = "[MettlerScaleD06Imp->checkSum]";
	
		String sendScaleBuffer = new String() ;
		byte[] receiveScaleBuffer = null;
		int returnValue = MettlerScaleConst.SCALE_NODATA;
	
		trace(TRACE_PREFIX, "Start check sum sequence. Timeout is "+timeout +" milliseconds");
		trace(TRACE_PREFIX, "Timestamp = "+System.currentTimeMillis());
		
        // -1 becomes 1000 and 0 becomes 10000; the value is only traced and handed to the
        // recursive call, while each sendRecv here passes its own fixed 1000.
        if ( timeout==-1)
        	timeout = 1000;
        if (timeout==0)
            timeout = 10000;   
        		
		// The two hex fields follow each other with no separator and have no fixed width (see
		// formatCheckSum).
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.STX;
		sendScaleBuffer += '1';
		sendScaleBuffer += '0';
		sendScaleBuffer += MettlerScaleConst.ESC; 
		
		sendScaleBuffer += formatCheckSum(MettlerScaleConst.CHECK_SUM, randomLeft, 0);
		sendScaleBuffer += formatCheckSum(MettlerScaleConst.CORRECT_VAL, randomRight, 1);
		
		sendScaleBuffer += MettlerScaleConst.ETX;
		
		// A null answer ends the dialog with SCALE_NODATA before the ENQ step.
		receiveScaleBuffer = serialIO.sendRecv(sendScaleBuffer.getBytes(),8, 1, 1, 1000);
		
		if(receiveScaleBuffer == null){
			return MettlerScaleConst.SCALE_NODATA;
		}else{
			// ACK is a plain acceptance; a framed 11 answer carries either a verdict (1 good, 0
			// bad) or a new key request.
			if(receiveScaleBuffer[0] ==  MettlerScaleConst.ACK){
				trace(TRACE_PREFIX, "Receive ACK");
				returnValue = 0;
			}else if(receiveScaleBuffer[0] ==  MettlerScaleConst.NAK){
				trace(TRACE_PREFIX, "Receive NAK");
				returnValue = MettlerScaleConst.SCALE_NO_ACK;
			}else if(receiveScaleBuffer[0] == MettlerScaleConst.STX &&
					receiveScaleBuffer[1] == '1' &&
					receiveScaleBuffer[2] == '1' &&
					receiveScaleBuffer[3] == MettlerScaleConst.ESC){
				// check checksum OK or Request
				if( receiveScaleBuffer[4] == '1' &&
					receiveScaleBuffer[5] == MettlerScaleConst.ETX){
					returnValue = 0;
					trace(TRACE_PREFIX, "Receive CHECKSUM OK");
				}else if (receiveScaleBuffer[4] == '0' &&
						  receiveScaleBuffer[5] == MettlerScaleConst.ETX){
					returnValue = MettlerScaleConst.SCALE_NO_ACK;
					trace(TRACE_PREFIX, "Receive BAD CHECKSUM");
				}else if (receiveScaleBuffer[4] == '2' &&
						  receiveScaleBuffer[7] == MettlerScaleConst.ETX){
					trace(TRACE_PREFIX, "Receive CheckSum request");
					// now get keys
					String tmp = new String();
					tmp += (char)receiveScaleBuffer[5];
					// Each key is a single hex digit, so it lies in 0..15; 'A' gives 10. The
					// request frame is STX 1 1 ESC 2 key key ETX, which is why byte 7 must be ETX.
					randomLeft = (short)Integer.parseInt(tmp,16);
					tmp = new String();
					tmp += (char)receiveScaleBuffer[6];
					randomRight = (short)Integer.parseInt(tmp,16);
					trace(TRACE_PREFIX, "randomLeft = "+randomLeft + ", randomRight = "+randomRight);
					// the new request is answered with its own keys
					return checkSum(randomLeft, randomRight, timeout);
				}else{
					trace(TRACE_PREFIX, "Receive ERR");
					returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
				}
			}else{
				trace(TRACE_PREFIX, "Receive ERR");
				returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
			}
		}
		// stop if error occured
		if(returnValue>0){
			// Any positive code from the first exchange ends here; only a value of 0 or less goes
			// on to the ENQ check.
			return returnValue;
		}
		// verify that checksum request and checksum result have been equal
		// only if no error occured !
		sendScaleBuffer = new String();
		// The expected answer to this poll is STX 1 1 ESC flag ETX, with flag 1 for a matching
		// checksum and 0 for a mismatch.
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.ENQ;
		receiveScaleBuffer = serialIO.sendRecv(sendScaleBuffer.getBytes(),6, 1, 1, 1000);
		if(receiveScaleBuffer == null){
			returnValue = MettlerScaleConst.SCALE_NODATA;
		}else{
			if(receiveScaleBuffer[0] ==  MettlerScaleConst.NAK){
				trace(TRACE_PREFIX, "Receive NAK");
				returnValue = MettlerScaleConst.SCALE_NO_ACK;
			}else if(receiveScaleBuffer[0] == MettlerScaleConst.STX &&
					receiveScaleBuffer[1] == '1' &&
					receiveScaleBuffer[2] == '1' &&
					receiveScaleBuffer[3] == MettlerScaleConst.ESC &&
					receiveScaleBuffer[5] == MettlerScaleConst.ETX){
				// check checksum OK or Request
				if( receiveScaleBuffer[4] == '1'){
					returnValue = 0;
					trace(TRACE_PREFIX, "Receive CHECKSUM OK");
				}else if (receiveScaleBuffer[4] == '0'){
					returnValue = 	MettlerScaleConst.SCALE_BAD_CHECKSUM;
					trace(TRACE_PREFIX, "Receive BAD CHECKSUM");
				}else{
					returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
					trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
				}
			}else if(receiveScaleBuffer[0] == MettlerScaleConst.STX &&
					 receiveScaleBuffer[1] == '0' &&
					 receiveScaleBuffer[2] == '2' &&
					 receiveScaleBuffer[3] == MettlerScaleConst.ESC &&
					 receiveScaleBuffer[receiveScaleBuffer.length-1] == MettlerScaleConst.ETX){
				// A weight record here is only traced; returnValue keeps the value from the first
				// exchange.
				trace(TRACE_PREFIX, "Receive Weight not processed !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}else {
				trace(TRACE_PREFIX, "Receive RESPONSE ERROR");
				returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
			}
		}
				
		return returnValue;
	}
	
	
	
	
	/** (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#close()
	 */
	public int close(){
			
		
		String TRACE_PREFIX = "[MettlerScaleD06Imp->close]";
		
		trace(TRACE_PREFIX, "Close port");
		
		// The result is 0 whatever happens on the channel.
		serialIO.close();
		
		return 0;
	}

	
	

	/**
	 * Builds a field of exactly fieldLen characters: at most fieldLen source characters are read,
	 * NUL becomes a space, the listed umlauts and sharp s become two letters each, then the result
	 * is padded with spaces or cut. Example with fieldLen 4 and the characters a, 0x81, b, c: the
	 * loop yields aUEbc, which is cut to aUEb.
	 */
	private  String formatASCII(String source, int fieldLen){
		
		String TRACE_PREFIX = "[MettlerScaleD06Imp->formatASCII]";
		
		String target = new String();

		
		trace(TRACE_PREFIX, "Source string is "+source);
		// format alphabetic string
		int len = source.length();
		if(source.length() > fieldLen){
			len = fieldLen;
		}
		for(int i=0; i<len; i++){
			switch (source.charAt(i)){
				case 0 : target += ' ';
						 break;
				case (char)0xe1 : // scharfes s
						 target += 'S';
						 target += 'S';
						 break;
				case (char)0x84 : // Umlaut A
				case (char)0x8e : // upper case Umlaut A
						  target += 'A';
						  target += 'E';
						  break;
				case (char)0x94 : // O Umlaut
				case (char)0x99 : // upper case O Umlaut
						  target += 'O';
						  target += 'E';
						  break;
				case (char)0x81 : // U Umlaut
				case (char)0x9a : // upper case U Umlaut
						  target += 'U';
						  target += 'E';
						  break;
				default : 
						  target += source.charAt(i);
			}
		}
		// eventually fill up with spaces
		if(target.length() < fieldLen){
			for(int j=target.length(); j<fieldLen; j++){
				target += ' ';
			}
		}
		
		// cut if too long
		if(target.length() > fieldLen){
			// Needed because each two-letter expansion can push the result past fieldLen even
			// though the loop read no more than fieldLen characters.
			target = target.substring(0, fieldLen);
		}
		
		trace(TRACE_PREFIX, "Target string is "+target);
		return target;
	}	




	/**
	 * Rotates checkSum left for direction 0, right for any other value, by shift bits and prints
	 * the 16 bits as upper-case hex without leading zeros, so the field is 1 to 4 characters.
	 * Masking with 0xffff keeps a negative short from printing as eight digits. Example: 0x1234
	 * rotated left by 4 gives 2341.
	 */
	private  String formatCheckSum(short checkSum, short shift, int direction){
		
		String target = new String(); 
		short cryptedCheck;
		if(direction == 0){	
			cryptedCheck = MyROTL(checkSum, shift);
		}else{
			cryptedCheck = MyROTR(checkSum, shift);
		}
		target += Integer.toHexString(cryptedCheck & 0xffff).toUpperCase();
		return target;
	}
	




	/**
	 * Left-pads the decimal value with '0' characters up to fieldLen, e.g. 125 with 6 gives
	 * 000125. A value with more characters than fieldLen yields an empty string, and a minus sign
	 * counts as a character.
	 */
	private  String formatValue(long value, int fieldLen){
		
		String TRACE_PREFIX = "[MettlerScaleD06Imp->formatValue]";
		
		String target = new String();
		String valueString = Long.toString(value);
		
		// now write value with leading zeros
		if(valueString.length() <= fieldLen){
			// fill up with zeros
			for(int i=0; i<fieldLen-valueString.length(); i++){
				// Appending the int 0 to a String adds the character '0'.
				target+=0;
			}
			// add value
			target += valueString;
		}
		
		return target;
	}

	/**
	 * 16-bit rotate left for the key range 0..15: the high bits shifted out come back through the
	 * masked, unsigned right shift. 0x1234 by 4 gives temp1 0x2340 and temp2 0x0001, so 0x2341;
	 * bits 0 returns value unchanged.
	 */
	private  short MyROTL(short value, short bits){
		
		short temp1 = ((short)(value<<bits));
		short temp2 = (short)((value & 0xffff)>>(16-bits));
		return ((short)(temp1 | temp2));
	}
	/**
	 * Mirror of MyROTL: 0x1234 by 4 gives temp1 0x0123 and temp2 0x4000, so 0x4123. Only the low
	 * 16 bits of the left shift survive the cast, so sign extension of a negative value does not
	 * leak into the result.
	 */
	private  short MyROTR(short value, short bits){
		
		short temp1 = (short)((value & 0xFFFF)>>bits);
		short temp2 = (short)(value<<(16-bits));
		return ((short)(temp1 | temp2));
	}
	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#open(java.lang.String, java.lang.String, int, com.mt.jpos.MettlerScaleParams)
	 */
	public int open(String name, String port, int timeout, MettlerScaleParams configParams){

		String TRACE_PREFIX = "[MettlerScaleD06Imp->open]";
		
		int returnValue = 0;
		
		try {
			// The channel is built from the service's JposEntry; any exception while creating it
			// is printed and reported as -5, and serialIO keeps whatever value it had before.
			serialIO = new SerialIOExtendDialog6(service.getJposEntry());
		} catch (Exception e) {
			e.printStackTrace();
			returnValue = -5;
		}
		return returnValue;
	}



	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#processWeigthRecord(com.mt.jpos.MettlerScaleDataAnswer)
	 */
	public int processWeigthRecord(MettlerScaleDataAnswer dataOut){
		return 0;
	}


	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#readWeight(long, com.mt.jpos.MettlerScaleDataRequest, com.mt.jpos.MettlerScaleDataAnswer)
	 */
	public int readWeight(long timeout, MettlerScaleDataRequest dataIn, MettlerScaleDataAnswer dataOut){
		
	
		String TRACE_PREFIX = "[MettlerScaleD06Imp->readWeight]";
		// The enabled check comes before the parameter checks, so a disabled device reports
		// SCALE_DISABLE even for bad arguments.
		if(!deviceEnabled){
			return MettlerScaleConst.SCALE_DISABLE;
		}
		String sendScaleBuffer = new String() ;
		String itemDescription = "";
		byte[] receiveScaleBuffer = null; 
		long startTime = 0;
		// Stage selector: 1 sends the price record and polls for the weight, 2 runs the checksum
		// dialog, 3 queries status.
		int commandNow = 1;
		int returnValue = MettlerScaleConst.SCALE_NODATA;
		short randomLeft = 0;
		short randomRight = 0;
		boolean sendAgain = false;
		boolean async = false; 
		boolean timeoutOccured = false;
		long sleeptime = 50;
		// Sums the measured time of the stages and is compared with the normalized timeout, which
		// gives one budget for the whole call.
		long consumedTime = 0;
		if(timeout < -1){
			return MettlerScaleConst.SCALE_ILLEGAL_PARAM;
		}
		if(dataIn == null ||
			dataOut == null)
			 return MettlerScaleConst.SCALE_XMIT;
		if(dataIn.getUnitPrice()<0)
			 return MettlerScaleConst.SCALE_INVALID_UNITPRICE;
			
        // Every timeout ends up at least 1000 ms: 0 and -1 become 1000, with -1 also turning on
        // async; 300 becomes 1000 and 2500 stays.
        if (timeout==0){
        	// FOREVER to
        	timeout = 1000;
        }else if(timeout == -1){
        	// ASYNC
        	timeout = 1000;
        	// In async mode, a status that would otherwise be retried is returned at once (see
        	// stage 3).
        	async = true;
        }
		else if(timeout < 1000){
			timeout = 1000;
		}
		    
        timeoutOccured = false; // secure this
        consumedTime = 0;
		do{
			// Cleared on each pass, so a break that leaves the switch without setting it ends the
			// loop and returns returnValue.
			sendAgain = false;
			switch(commandNow){
			// stage 1 read weight
			case 1:
				startTime = System.currentTimeMillis(); // take timestamp
				sendScaleBuffer = new String();
				sendScaleBuffer += MettlerScaleConst.EOT;
				sendScaleBuffer += MettlerScaleConst.EOT;
				sendScaleBuffer += MettlerScaleConst.STX;
				sendScaleBuffer += '0';
				itemDescription = dataIn.getItemText();
				// Function code from tare and text: tare and text give 05, tare only 03, text only
				// 04, neither 01. A text made only of blanks counts as none.
				if(dataIn.getTare()>0){
					if(itemDescription != null && 
							(!itemDescription.trim().equals("")) ){
							sendScaleBuffer += '5';
					}else{
						sendScaleBuffer += '3';
					}
				}else{
					if(itemDescription != null &&
							(!itemDescription.trim().equals("")) ){
							sendScaleBuffer += '4';
					}else{
						sendScaleBuffer += '1';
					}
				}
				sendScaleBuffer += MettlerScaleConst.ESC; 
				// Fields: unit price, ESC, the tare if positive, an ESC only when both tare and
				// text are present, then the text as 13 characters. Example with tare 0 and no
				// text: EOT EOT STX 0 1 ESC price ESC ETX.
				sendScaleBuffer += formatValue(dataIn.getUnitPrice(), MettlerScaleConst.PRICEDIGITS);
				sendScaleBuffer += MettlerScaleConst.ESC;
				if(dataIn.getTare()>0){
					sendScaleBuffer += formatValue(dataIn.getTare(), MettlerScaleConst.TAREDIGITS);
				}
				if(itemDescription != null && 
						  !itemDescription.trim().equals("")){
					
					if(dataIn.getTare()>0){
						sendScaleBuffer += MettlerScaleConst.ESC;
					}
					sendScaleBuffer += formatASCII(itemDescription, 13);
				}
				sendScaleBuffer += MettlerScaleConst.ETX;
				
				receiveScaleBuffer = serialIO.sendRecv(sendScaleBuffer.getBytes(),8, 1, 1, 1000);
				// A null answer marks a timeout. returnValue keeps its old value, SCALE_NODATA on
				// the first pass, and a nonzero value is returned below.
				if(receiveScaleBuffer == null){
					trace(TRACE_PREFIX,"receiveScaleBuffer is null == timeout recieved");
					timeoutOccured = true;
					sendAgain = false;
				}else{
					if(receiveScaleBuffer[0] ==  MettlerScaleConst.NAK){
						trace(TRACE_PREFIX,"Receive NAK. Get Status");
						// A NAK is followed by a status query to learn why the record was refused.
						commandNow = 3;	// status command
						sendAgain = true;
						returnValue = MettlerScaleConst.SCALE_NO_ACK;
					}else if(receiveScaleBuffer[0] == MettlerScaleConst.ACK){
						// ACK
						returnValue = 0;
					}else if(receiveScaleBuffer[0] == MettlerScaleConst.STX &&
							receiveScaleBuffer[1] == '1' &&
							receiveScaleBuffer[2] == '1' &&
							receiveScaleBuffer[3] == MettlerScaleConst.ESC &&
							receiveScaleBuffer[4] == '2'){
						// check checksum Request
						trace(TRACE_PREFIX,"Receive CheckSum request");
						// now get keys
						String tmp = new String();
						tmp += (char)receiveScaleBuffer[5];
						randomLeft = (short)Integer.parseInt(tmp,16);
						tmp = new String();
						tmp += (char)receiveScaleBuffer[6];
						randomRight = (short)Integer.parseInt(tmp,16);
						trace(TRACE_PREFIX,"randomLeft = "+randomLeft + ", randomRight = "+randomRight);
						sendAgain = true;
						// The keys stay in locals and are used by stage 2 on the next pass.
						commandNow = 2;
					}else{
						trace(TRACE_PREFIX,"Unexpected response");
						System.out.println("Unexpected Response");
						returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
					}
				} // receiveScaleBuffer not null
				
				consumedTime += (System.currentTimeMillis()-startTime);
				if (consumedTime >= timeout){ // overtime ?
					timeoutOccured = true;
					sendAgain = false;
				}
				// This runs after the budget check, so a NAK always gets its status query; stage 3
				// then applies the budget.
				if(returnValue == MettlerScaleConst.SCALE_NO_ACK){
					commandNow = 3;
					sendAgain = true;
				}
				// we must resend for any requested command
				if(!sendAgain){
					// stop on error
					if(returnValue != 0) return returnValue;
					if (timeoutOccured){
						if(returnValue != 0)	return returnValue;
					}
					
					// pause before next command
					startTime = System.currentTimeMillis(); // take timestamp
					
					try{
						// Short pause between the accepted record and the ENQ poll; its time
						// counts against the budget.
						Thread.sleep(sleeptime);
					}catch(Exception e){
						
					}
					consumedTime += (System.currentTimeMillis()-startTime);
					
					// read current weight
					sendScaleBuffer = new String();
					sendScaleBuffer += MettlerScaleConst.EOT;
					sendScaleBuffer += MettlerScaleConst.EOT;
					sendScaleBuffer += MettlerScaleConst.ENQ;
					
					startTime = System.currentTimeMillis(); // take timestamp
					receiveScaleBuffer = serialIO.sendRecv(
							sendScaleBuffer.getBytes(),26, 1, 1, 1000);
					
					if(receiveScaleBuffer == null){
						returnValue = MettlerScaleConst.SCALE_NODATA;
					}else{
						if(receiveScaleBuffer[0] ==  MettlerScaleConst.NAK){
							trace(TRACE_PREFIX,"Receive NAK");
							commandNow = 3;	// status command
							sendAgain = true;
						}else if(receiveScaleBuffer.length >= 20 &&
								 receiveScaleBuffer[0] == MettlerScaleConst.STX &&
								 receiveScaleBuffer[1] == '0' &&
								 receiveScaleBuffer[2] == '2' &&
								 receiveScaleBuffer[3] == MettlerScaleConst.ESC &&
								 receiveScaleBuffer[5] == MettlerScaleConst.ESC &&
								 receiveScaleBuffer[11] == MettlerScaleConst.ESC &&	
								 receiveScaleBuffer[18] == MettlerScaleConst.ESC &&
								 receiveScaleBuffer[receiveScaleBuffer.length-1] == MettlerScaleConst.ETX){
							
							// Weight record layout: STX 0 2 ESC unit ESC weight in bytes 6..10,
							// ESC, unit price in 12..17, ESC, sales price from 19 up to the byte
							// before ETX. A 24-byte answer carries a 4-digit sales price in bytes
							// 19..22. The fields are ASCII digits, so decoding the bytes keeps
							// their positions.
							String reciveString = new String(receiveScaleBuffer);	
							
							String temp = reciveString.substring(19, receiveScaleBuffer.length-1); // - 19-21
							dataOut.salesPrice = Long.parseLong(temp);
							temp = reciveString.substring(12, 18); 
							dataOut.unitPrice = Long.parseLong(temp);
							
							temp = reciveString.substring(6, 11);
							dataOut.weightValue = Long.parseLong(temp);
							lastWeigth = dataOut.weightValue;
							// Unit characters 0 to 3 map to the same numbers; any other leaves
							// dataOut.measureUnit as it was.
							switch(receiveScaleBuffer[4]){
								case '0': dataOut.measureUnit = 0; break;
								case '1': dataOut.measureUnit = 1; break;
								case '2': dataOut.measureUnit = 2; break;
								case '3': dataOut.measureUnit = 3; break;
							}
							// A good weight clears the shared underflow retry counter, so the next
							// underflow starts a fresh series.
							service.negativeWeightFilterCounter = 0;
							return 0;
						}else if(receiveScaleBuffer[0] == MettlerScaleConst.STX &&
								 receiveScaleBuffer[1] == '1' &&
								 receiveScaleBuffer[2] == '1' &&
								 receiveScaleBuffer[3] == MettlerScaleConst.ESC ){
							
								// The scale sent a checksum verdict or a new request instead of a
								// weight: a good or bad verdict resends the price record, and a
								// request moves to stage 2.
								if( receiveScaleBuffer[4] == '1' &&
									receiveScaleBuffer[5] == MettlerScaleConst.ETX){
									returnValue = 0;
									commandNow = 1;
									sendAgain = true;
								}else if (receiveScaleBuffer[4] == '0' &&
										  receiveScaleBuffer[5] == MettlerScaleConst.ETX){
									returnValue = MettlerScaleConst.SCALE_BAD_CHECKSUM;
									trace(TRACE_PREFIX,"Receive BAD CHECKSUM");
									commandNow = 1;
									sendAgain = true;
								}else if (receiveScaleBuffer[4] == '2' &&
										  receiveScaleBuffer[7] == MettlerScaleConst.ETX){
									returnValue = 0;
									trace(TRACE_PREFIX,"Receive CheckSum request");
									// now get keys
									String tmp = new String();
									tmp += (char)receiveScaleBuffer[5];
									randomLeft = (short)Integer.parseInt(tmp,16);
									tmp = new String();
									tmp += (char)receiveScaleBuffer[6];
									randomRight = (short)Integer.parseInt(tmp,16);
									trace(TRACE_PREFIX,"randomLeft = "+randomLeft + ", randomRight = "+randomRight);
									sendAgain = true;
									commandNow = 2;
									
								}else{
									returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
									trace(TRACE_PREFIX,"Receive RESPONSE ERROR");
								}
							}else{
								trace(TRACE_PREFIX,"Receive unknown response");
								// Each byte is dumped as hex; the call then ends with
								// SCALE_RESPONSE_ERROR because sendAgain stays false.
								for(int i =0; i<receiveScaleBuffer.length; i++){
									trace(TRACE_PREFIX,"response [ "+i+" ] = "+Integer.toHexString(receiveScaleBuffer[i]));
								}
								returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
							}
						
					} // receiveScaleBuffer not null

					// Only sets the flag; a resend that is already pending still runs.
					consumedTime += (System.currentTimeMillis()-startTime);
					if (consumedTime >= timeout){ // overtime ?
						timeoutOccured = true;
					}
				}
				break;
			case 2:
				// stage 2: checksum dialog
				returnValue = checkSum(randomLeft, randomRight, timeout);
				if(returnValue == MettlerScaleConst.SCALE_RESPONSE_ERROR)
						return returnValue;
				commandNow = 1;
				sendAgain = true;
				break;
			case 3:
				// stage 3: read status
				String sendBuffer = new String();
				byte[] receiveBuffer = null;
				startTime = System.currentTimeMillis(); // take timestamp
				sendBuffer += MettlerScaleConst.EOT;
				sendBuffer += MettlerScaleConst.EOT;
				sendBuffer += MettlerScaleConst.STX;
				sendBuffer += '0';
				sendBuffer += '8';
				sendBuffer += MettlerScaleConst.ETX;
				// A valid status answer is exactly 7 bytes: STX 0 9 ESC, two status digits, ETX.
				receiveBuffer = serialIO.sendRecv(sendBuffer.getBytes(),10, 1, 1, 1000);
				if(receiveBuffer == null){
					returnValue = MettlerScaleConst.SCALE_NODATA;
					// No status answer ends the dialog with the timeout code 10003, skipping both
					// the pause and the timeout check.
					break;
				}else{
					if(receiveBuffer.length == 7 &&
						receiveBuffer[0] == MettlerScaleConst.STX &&
						receiveBuffer[1] == '0' &&
						receiveBuffer[2] == '9' &&
						receiveBuffer[3] == MettlerScaleConst.ESC &&
						receiveBuffer[6] == MettlerScaleConst.ETX){
						if( receiveBuffer[4] == '3' &&
							receiveBuffer[5] == '1'){
							// undeflow
							trace(TRACE_PREFIX,"Receive SCALE_UNDERFLOW");
							// Underflow (status 31) returns SCALE_ERROR unless the service's
							// filter is on and its counter is below negativeWeightFilterCount; in
							// that case the record is resent and the counter goes up. With a count
							// of 3, three underflows are retried and the fourth returns
							// SCALE_ERROR and resets the counter to 0.
							returnValue = MettlerScaleConst.SCALE_ERROR; 
							if(service.negativeWeightFilterEnabled){
								if(service.negativeWeightFilterCounter<service.negativeWeightFilterCount){
									commandNow = 1;
									sendAgain = true;
									service.negativeWeightFilterCounter++;
									Log.warning("negativeWeightFilterCounter = " + service.negativeWeightFilterCounter);
									
								}else{
									service.negativeWeightFilterCounter = 0;
									break;
								}
							}else{
								service.negativeWeightFilterCounter = 0;
								break;
							}
							
						}else{ // this should be the normal case
							// Any status other than underflow resets the shared counter.
							service.negativeWeightFilterCounter = 0;
							if( receiveBuffer[4] == '3' &&
								receiveBuffer[5] == '0'){
								// Scale weight low
								trace(TRACE_PREFIX,"Receive SCALE_WEIGHT_LOW");
								returnValue = MettlerScaleConst.SCALE_WEIGHT_LOW;
								break;
							}else if( receiveBuffer[4] == '2' &&
								receiveBuffer[5] == '1'){
								trace(TRACE_PREFIX,"Receive SCALE_REMOVE_WEIGHT last weigth");
								returnValue = MettlerScaleConst.SCALE_REMOVE_WEIGHT;
								break;
							}else 	if( receiveBuffer[4] == '2' &&
								receiveBuffer[5] == '2'){
								trace(TRACE_PREFIX,"no price calculation ready");
								// Status 22 resends the price record; returnValue keeps its
								// earlier value, and that value is what async mode returns.
								commandNow = 1;
								sendAgain=true;
							}else if( receiveBuffer[4] == '1' &&
								receiveBuffer[5] == '1'){
								trace(TRACE_PREFIX,"Receive SCALE_INVALID_UNITPRICE");
								returnValue = MettlerScaleConst.SCALE_INVALID_UNITPRICE;
								break;
							}else if( receiveBuffer[4] == '1' &&
								receiveBuffer[5] == '2'){
								trace(TRACE_PREFIX,"Receive SCALE_INVALID_TARE");
								returnValue = MettlerScaleConst.SCALE_INVALID_TARE;
								break;
							}else if( receiveBuffer[4] == '1' &&
								receiveBuffer[5] == '3'){
								trace(TRACE_PREFIX,"Receive SCALE_INVALID_TEXT");
								returnValue = MettlerScaleConst.SCALE_INVALID_TEXT;
								break;
							}else if( receiveBuffer[4] == '2' &&
								receiveBuffer[5] == '0'){
								trace(TRACE_PREFIX,"Receive SCALE_IN_MOTION");
								// In-motion and over-weight do not break, so outside async mode
								// they are retried until the budget runs out and are then returned
								// as the result.
								returnValue = MettlerScaleConst.SCALE_IN_MOTION;
							}else if( receiveBuffer[4] == '3' &&
									receiveBuffer[5] == '2'){
									trace(TRACE_PREFIX,"Receive SCALE_OVER_WEIGHT");
									returnValue = MettlerScaleConst.SCALE_OVER_WEIGHT;
								}else if( receiveBuffer[4] == '0' &&
									receiveBuffer[5] == '0'){
									trace(TRACE_PREFIX,"Receive NO_ERROR status");
									// Status 00 ends the call with SCALE_NODATA.
									returnValue = MettlerScaleConst.SCALE_NODATA;
									break;
								}else if( receiveBuffer[4] == '3' &&
										receiveBuffer[5] == '1'){ // duplicate of underflow, already handled above
								}else {
									trace(TRACE_PREFIX,"Receive scale status code: "+receiveBuffer[4]+receiveBuffer[5]);
									// Unknown status digits are handled like in-motion: retried,
									// or returned at once in async mode.
									returnValue = MettlerScaleConst.SCALE_PROTOCOL_ERROR;
								}
							// in async mode return the status at once
							if(async) return returnValue;
						}
					}else{
						// A malformed status frame is retried after the pause, in async mode as
						// well.
						returnValue = MettlerScaleConst.SCALE_PROTOCOL_ERROR;
					}
				} // receiveBuffer == null
				
				// take some time to process
				try{
					Thread.sleep(sleeptime);
				}catch(Exception e){
					
				}
				// Every retry from stage 3 goes back to stage 1, so the price record is sent
				// again.
				commandNow = 1;
				// startTime was taken before the status exchange, so this adds both the exchange
				// and the 50 ms pause.
				consumedTime += (System.currentTimeMillis()-startTime);
				if (consumedTime >= timeout){ // overtime ?
					timeoutOccured = true;
					sendAgain = false;
				}
				// after other internal command, send again
				if(timeoutOccured){
					// timed out without a result
					if(returnValue==0) return MettlerScaleConst.SCALE_NODATA;
					// error occured 
					return returnValue;
				}
				// Within budget, stage 3 always loops again.
				sendAgain = true;		
				break;
		}// switch
		}while(sendAgain); // do, while send again
		
		// Reached when a stage leaves sendAgain false without returning on its own.
		return returnValue;
	}



	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#setDeviceEnabled(boolean)
	 */
	public void setDeviceEnabled(boolean state){
		String TRACE_PREFIX = "[MettlerScaleD06Imp->setDeviceEnabled]";
		if(state){
		
			trace(TRACE_PREFIX,"Set device enable");
			deviceEnabled = true;
			
		}else{
						
			trace(TRACE_PREFIX,"Set device disable");
			deviceEnabled = false;
		
		}
	}



	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#setTracerInstance(com.mt.jpos.utils.Tracer)
	 */
	public void setTracerInstance(Tracer tracer){
		this.tracer = tracer;
	}



	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#showVersion(boolean)
	 */
	public int showVersion(boolean state){
		// Sends function 20 with a single flag field, 1 for true and 0 for false.
		String TRACE_PREFIX = "[MettlerScaleD06Imp->showVersion]";
		String sendScaleBuffer = new String();
		byte[] receiveScaleBuffer = null;
		sendScaleBuffer = sendScaleBuffer + MettlerScaleConst.EOT;
		sendScaleBuffer = sendScaleBuffer + MettlerScaleConst.EOT;
		sendScaleBuffer = sendScaleBuffer + MettlerScaleConst.STX;
		sendScaleBuffer = sendScaleBuffer + '2';
		sendScaleBuffer = sendScaleBuffer + '0'; // Function CODE
		sendScaleBuffer = sendScaleBuffer + MettlerScaleConst.ESC; 
		if(state){
			sendScaleBuffer = sendScaleBuffer + '1';
        }else{
        	sendScaleBuffer = sendScaleBuffer + '0';
        }
        sendScaleBuffer = sendScaleBuffer + MettlerScaleConst.ETX;
        
        // An ACK returns 0. An "11" answer of at least 7 bytes is not answered here and, like any
        // unrecognised answer, yields 10004.
        receiveScaleBuffer = serialIO.sendRecv(sendScaleBuffer.getBytes(),6, 1, 1, 1000);
		if(receiveScaleBuffer == null){
			return MettlerScaleConst.SCALE_NODATA;
		}else if(receiveScaleBuffer[0] ==  MettlerScaleConst.ACK){
				trace(TRACE_PREFIX, "Receive ACK");
				return 0;
		
		}else if(receiveScaleBuffer[0] ==  MettlerScaleConst.NAK){
			trace(TRACE_PREFIX, "Receive NAK");
			return MettlerScaleConst.SCALE_NO_ACK;
		}else if (receiveScaleBuffer.length >= 7 &&
				receiveScaleBuffer[0] == MettlerScaleConst.STX &&
				receiveScaleBuffer[1] == '1' &&
				receiveScaleBuffer[2] == '1'){
			trace(TRACE_PREFIX, "Receive Checksum request from Scale");
		
			
		}else{ 
			return MettlerScaleConst.SCALE_RESPONSE_ERROR;	
		}
		
		return MettlerScaleConst.SCALE_RESPONSE_ERROR;
		
	}


	/**
	 * Writes to the tracer when one is set and, independently, to standard output when the
	 * service's static switch is on; both, one or neither may happen.
	 */
	private void trace(String prefix, String text){
		if(tracer!=null) tracer.write(prefix, text);
		if(MettlerL2SCScaleService.blnIsTracingBySystemOut) 
			System.out.println(prefix+" "+text);
	}



	/* (non-Javadoc)
	 * @see com.mt.jpos.MettlerScaleD06#writeToScaleDisplay(java.lang.String)
	 */
	public int writeToScaleDisplay(String text){
		// Only a disabled device is rejected before the frame is built.
		if(!deviceEnabled){
			return MettlerScaleConst.SCALE_DISABLE;
		}
		String TRACE_PREFIX = "[MettlerScaleD06Imp->writeToScaleDisplay]";
		String sendScaleBuffer = new String() ;
		byte[] receiveScaleBuffer = null; 
		int returnValue = 0;
		
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.EOT;
		sendScaleBuffer += MettlerScaleConst.STX;
		sendScaleBuffer += '8';
		// A null text sends function 81 with no fields; otherwise function 80 carries the text as
		// 21 characters, followed by two blank fields of 6 and 8 spaces.
		if(text==null)
			sendScaleBuffer += '1';
		else{
			sendScaleBuffer += '0';
			sendScaleBuffer += MettlerScaleConst.ESC; 
			sendScaleBuffer += formatASCII(text,21);
			sendScaleBuffer += MettlerScaleConst.ESC; 
			sendScaleBuffer += "      ";
			sendScaleBuffer += MettlerScaleConst.ESC; 
			sendScaleBuffer += "        ";
		}
		sendScaleBuffer += MettlerScaleConst.ETX;
		receiveScaleBuffer = serialIO.sendRecv(sendScaleBuffer.getBytes(),6, 1, 1, 1000);

		if(receiveScaleBuffer == null){
			return MettlerScaleConst.SCALE_NODATA;
		}else{
			// Only ACK counts as success; NAK and every other first byte give
			// SCALE_RESPONSE_ERROR.
			if(receiveScaleBuffer[0] ==  MettlerScaleConst.ACK){
				trace(TRACE_PREFIX,"Receive ACK");
				returnValue = 0;
			}else{
				trace(TRACE_PREFIX,"Receive RESPONSE ERROR");
				returnValue = MettlerScaleConst.SCALE_RESPONSE_ERROR;
			}
		}
		
		
		return returnValue;
	}
	
}
