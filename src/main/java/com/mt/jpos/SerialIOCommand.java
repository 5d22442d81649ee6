/*
 * Names the ASCII control characters, plus space, full stop and underscore, as char constants.
 * Interface fields are implicitly static and final, so classes read them as SerialIOCommand.ACK.
 */
package com.mt.jpos;

public interface SerialIOCommand {
	//Symbolic names of control characters.
	public static final char NUL = 0x00;
	public static final char SOH = 0x01;
	/**
	 * SerialIOExtendDialog6 treats a reply as complete when it starts with STX and ends with ETX,
	 * or when it is a lone ACK or NAK of the expected length.
	 */
	public static final char STX = 0x02;
	public static final char ETX = 0x03;
	public static final char EOT = 0x04;
	public static final char ENQ = 0x05;
	public static final char ACK = 0x06;
	public static final char BEL = 0x07;
	public static final char BS  = 0x08;
	public static final char TAB = 0x09;
	public static final char LF  = 0x0A;
	public static final char HM  = 0x0B;
	public static final char FF  = 0x0C;
	public static final char CR  = 0x0D;
	public static final char SO  = 0x0E;
	public static final char SI  = 0x0F;
	public static final char NAK = 0x15;   
	public static final char ESC = 0x1B;
  
	public static final char SPACE = 0x20;
	
	public static final char POINT = 0x2E;
	
	public static final char UNDERSCORE = 0x5F;	
}
