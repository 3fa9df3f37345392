/*
 * Holds shared constants for keyboard modes, save results, filter and date-range codes, and the
 * day lengths behind the filters, with getFilterLength mapping a filter code to its length.
 */
package com.eldetec.ontrack.util;

public class Constants {
	public static final String KEYBOARD_PREFERENCE = "preference";
	public static final String KEYBOARD_NUMERIC =  "numeric";
	public static final String KEYBOARD_PHONE = "phone";
	
	public static final String PREFERENCES_FILE = "com.eldetec.ontrack_preferences";
	public static final boolean DEBUG = false;
	public static boolean DEVELOPMENT = false;
	
	/**
	 * Evaluated once when Constants is initialized, so changing DEVELOPMENT afterwards does not
	 * change this value.
	 */
	public static final String FLURRY_ID = Constants.DEVELOPMENT ? "YOUR_FLURRY_DEVELOPMENT_ID" : "YOUR_FLURRY_ID";
	
	
	public static final int SAVE_RESULT_OK = 0;
	public static final int SAVE_RESULT_UNMODIFIED = 1;
	public static final int SAVE_RESULT_EXCEPTION = 2;
	
	public static final int TYPE_SHORT_FILTER = 0;
	public static final int TYPE_LONG_FILTER = 1;

	public static final int DATE_RANGE_WEEKLY = 0;
	public static final int DATE_RANGE_MONTHLY = 1;
	public static final int DATE_RANGE_DAILY = 2;
	
	public static final int FILTER_TODAY = 0;
	public static final int FILTER_LAST_WEEK = 1;
	public static final int FILTER_LAST_THIRTY_DAYS = 2;
	public static final int FILTER_LAST_NINETY_DAYS = 3;
	public static final int FILTER_LAST_HALF_YEAR = 4;
	public static final int FILTER_LAST_YEAR = 5;
	
	// Shared preference list for dashboard filters / range 
	public static int[] SHORT_FILTER_CONSTANTS = new int[] {FILTER_TODAY, FILTER_LAST_WEEK, FILTER_LAST_THIRTY_DAYS, FILTER_LAST_NINETY_DAYS, FILTER_LAST_YEAR};
	public static int[] SHORT_FILTER_LENGTHS = new int[] {0, 7, 30, 90};
	
	public static int[] ALL_FILTER_CONSTANTS = new int[] {FILTER_TODAY, FILTER_LAST_WEEK, FILTER_LAST_THIRTY_DAYS, FILTER_LAST_NINETY_DAYS, FILTER_LAST_HALF_YEAR, FILTER_LAST_YEAR};
	/**
	 * Parallel to ALL_FILTER_CONSTANTS: the length at an index belongs to the filter code at the
	 * same index.
	 */
	public static int[] ALL_FILTER_LENGTHS = new int[] {0, 7, 30, 90, 180, 365};
		
	
	/**
	 * Finds the code in ALL_FILTER_CONSTANTS and returns the length at the same index;
	 * FILTER_LAST_NINETY_DAYS (3) gives 90. An unknown code returns 0, the same result as
	 * FILTER_TODAY.
	 */
	public static int getFilterLength(int FilterConstant) {
		for (int i = 0; i < Constants.ALL_FILTER_CONSTANTS.length; i++ ) {
			if (Constants.ALL_FILTER_CONSTANTS[i] == FilterConstant) {
				return Constants.ALL_FILTER_LENGTHS[i];
			}
		}
		return 0;				
	}	
}
