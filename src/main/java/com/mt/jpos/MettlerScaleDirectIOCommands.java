/*
 * Assigns numbers to direct IO commands and defines two mutable holders: one pairs an on/off flag
 * with a weight in grams, and the other pairs a flag with a count.
 */
package com.mt.jpos;

public interface MettlerScaleDirectIOCommands {
	
	public static final int GET_WEIGHT						= 1;
	
	/**
	 * Values 2 and 3 are not assigned here, so the command numbers are not contiguous.
	 */
	public static final int DISPLAY_PROTOCOL_VERSION		= 4;
	
	public static final int CLEAR_PROTOCOL_VERSION			= 5;
	
	public static final int SET_RETURN_TO_ZERO				= 6;
  
	public static final int SET_NEGATIVE_WEIGHT_FILTER		= 7;
   
	public static final int HAS_RETURNED_TO_ZERO			= 8;
 
	public static final int CLEAR_TO_ZERO					= 9;
	  	
	
	public static class ReturnToZero {
		private boolean enable;
		private int belowWeight;
		
		/**
		 * The weight is stored as given, in grams by the parameter name, with no range check, and
		 * the setter does the same.
		 */
		public ReturnToZero(boolean enable, int belowWeightGram){
			this.enable = enable;
			this.belowWeight = belowWeightGram;
		}

		
		public boolean isEnabled() {
			return enable;
		}

		
		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		
		public int getBelowWeight() {
			return belowWeight;
		}

		
		public void setBelowWeight(int belowWeightGram) {
			this.belowWeight = belowWeightGram;
		}
				
	}	

	public static class NegativeWeightFilter {
		private boolean enable;
		private int count;
		
		/**
		 * Both values are stored as given, and nothing checks that the count is positive.
		 */
		public NegativeWeightFilter(boolean enable, int count){
			this.enable = enable;
			this.count = count;
		}

		public boolean isEnabled() {
			return enable;
		}
		
		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
		
	}
}
