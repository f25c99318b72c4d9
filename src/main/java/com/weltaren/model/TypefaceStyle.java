package com.weltaren.model;

import com.weltaren.Logger;

/**
 * Enum that stores typeface styles.
 * 
 */
public enum TypefaceStyle {
	
	DEFAULT,MONOSPACE, SANS_SERIF, SERIF;

	/**
	 * 
	 * @param ordinal
	 * @return TypefaceStyle - the typeface enum for the given integer, or DEFAULT if out of bounds
	 */
	public static TypefaceStyle fromOrdinal(int ordinal) {
		
		// Out-of-range input, such as -1 or 4, maps to DEFAULT instead of throwing.
		if (!isValidOrdinal(ordinal)) {
			return DEFAULT;
		}
    	TypefaceStyle type = values()[ordinal];
    	Logger.logMessage("WBDTypeface: "+type.toString(), 1);
        return type;
    }
	
	/**
	 * 
	 * @param ordinal
	 * @return boolean - whether ordinal is within bounds
	 */
	public static boolean isValidOrdinal(int ordinal) {
		if (ordinal < 0 || ordinal >= values().length) { // out of bounds
    		return false;
        }
		return true;
	}
}
