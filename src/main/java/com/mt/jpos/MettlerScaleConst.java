/*
 * Collects the constants the scale service shares: serial-layer and service result codes, protocol
 * control characters and command numbers, price and tare limits, weight unit identifiers, polling
 * timeouts, configuration property keys, serial defaults and state numbers. Every member is a
 * public static final constant, so the compiler copies its value into classes that use it, and
 * changing one needs those classes rebuilt.
 */
package com.mt.jpos;

/**
 * Constants used inside the service
 * 
 */
 public class MettlerScaleConst
{
    // Error codes specific for  MettlerScaleSerialIO
    public static final int ERR_GENERIC             = -5 ;
    public static final int ERR_INVALID_PARAMETER   = -4 ;    
    public static final int ERR_INVALID_PORT        = -3 ;       
    public static final int ERR_PORT_IN_USE         = -2 ;   
    public static final int ERR_CONN_ALREADY_OPEN   = -1 ;
    /**
     * Zero splits the serial-layer codes: negative values name failures while opening a port, and
     * positive ones name a closed, disabled or unsupported-parameter condition, so a new code
     * should keep the sign of its group.
     */
    public static final int SUCCESS                 =  0 ;
    public static final int ERR_CONN_CLOSED         =  1 ;          
    public static final int ERR_UNSUPORTED_PARAM    =  2 ;             
    public static final int ERR_CONN_DISABLED       =  3 ;             
                               
    /* constante */
    public static final short  CHECK_SUM     = (short) 0x4711; // original check sum               
    /**
     * The complement is taken on the int literal before the cast, so the short keeps only the low
     * 16 bits of the result.
     */
    public static final short  CORRECT_VAL   = (short)~0x0CC9; // should be this val                
                                
    // Error codes for MettlerScaleService
    public static final int SCALE_ERROR         = 10000;
    /**
     * Service codes run one apart from 10000 through SCALE_UNDER_WEIGHT at 10016, clear of the
     * serial-layer range -5 to 3; a new code needs an unused value so that no two conditions share
     * a number.
     */
    public static final int SCALE_DISABLE       = 10001;
    public static final int SCALE_XMIT          = 10002;
    public static final int SCALE_NODATA        = 10003;
    public static final int SCALE_RESPONSE_ERROR= 10004;
    public static final int SCALE_NO_ACK        = 10005;
    public static final int SCALE_OVER_WEIGHT   = 10006;
    public static final int SCALE_REMOVE_WEIGHT = 10007;
    public static final int SCALE_BAD_CHECKSUM  = 10008;
    public static final int SCALE_IN_MOTION     = 10009;
    public static final int SCALE_WEIGHT_LOW    = 10010;
    public static final int SCALE_PROTOCOL_ERROR= 10011;
    public static final int SCALE_INVALID_UNITPRICE = 10012;
    public static final int SCALE_ILLEGAL_PARAM     = 10013;
    public static final int SCALE_INVALID_TARE      = 10014;
    public static final int SCALE_INVALID_TEXT      = 10015;
          
    // Scale weight status 
    public static final int SCALE_UNDER_WEIGHT  = 10016;

	/* Scale control codes */
	public static final char STX = 0x02 ;
	/**
	 * These are the same values as the matching names in SerialIOCommand, which the serial reader
	 * compares against.
	 */
	public static final char ETX = 0x03 ;
	public static final char EOT = 0x04 ;
	public static final char ENQ = 0x05 ;
	public static final char ACK = 0x06 ;
	public static final char NAK = 0x15 ;
	public static final char ESC = 0x1B ;
 
    public static final int CMD_WEIGHT     = 0x01;
    public static final int CMD_CHECKSUM   = 0x02;
    public static final int CMD_GETSTATUS  = 0x03;  
 
    /* constant for sellupate */
    public static final int PRICEDIGITS = 6; // digits after decimal
    public static final int TAREDIGITS  = 4; // digits after decimal
    /**
     * 9999 is the largest four-digit value, and MAX_UNIT_PRICE, 99999999, is the largest
     * eight-digit one.
     */
    public static final int MAX_TARE_WEIGHT = 9999; // hard coded max tare
    public static final long MAX_UNIT_PRICE = 99999999;

	/**
	 * Unit identifiers run from 0 to 3 with no gaps.
	 */
	public static final int POUND_1_8 = 0;
	public static final int POUND_1_10 = 1;
    public static final int POUND_1_500 = 2;
	public static final int KG = 3;

    // timeout for polling while reading weigth
    public static final int DEFAULT_TIME_OUT = 1000;
    /**
     * DEFAULT_TIME_OUT equals MIN_TIME_OUT, so the default sits at the low end of the 1000 to
     * 10000 range.
     */
    public static final int MIN_TIME_OUT = 1000;
    public static final int MAX_TIME_OUT = 10000;
    public static final int MAX_SLEEP = 3000;

    //Defined Property Names read from jpos.xml
    public static final String PHYSICAL_DEVICE_NAME        = "physicalDeviceName";
    public static final String PHYSICAL_DEVICE_DESCRIPTION = "physicalDeviceDescription";
    public static final String METRIC_UNIT                 = "metricUnit";
    public static final String TRACING                     = "tracing";
    public static final String TRACING_OUTPUT_FILE         = "tracingOutputFile";

    public static final String PORT       = "port";   
    public static final String BAUDRATE   = "baudrate";
    public static final String STOPBITS   = "stopbits";
    public static final String DATABITS   = "databits";
    public static final String PARITY     = "parity";
    public static final String MAXWEIGHT  = "maximumWeight";

	// serial port default parameter
    public static final int DEFAULT_BAUDRATE = 9600;
    public static final int DEFAULT_DATABITS = 7;
    public static final int DEFAULT_PARITY   = 1;
    public static final int DEFAULT_STOPBITS = 1;
    public static final int DEFAULT_FLOWCONTROL = 12;
	
	   
	//States
	public static final int STATE_CLOSED = 1;
	/**
	 * States start at 1, so zero matches none of them.
	 */
	public static final int STATE_OPEN = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_ERROR = 4;




}
