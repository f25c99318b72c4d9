package com.weltaren.model;

/**
 * Enum that stores preferred image layout styles.
 * 
 */
public enum ImageLayout {
	
	LONG,WIDE, SQUARE;

	/**
	 * 
	 * @param ordinal
	 * @return ImageLayout - generates a ImageLayout enum given an integer
	 */
	public static ImageLayout  fromOrdinal(int ordinal) {
		// No bounds check. An ordinal outside 0..2 throws ArrayIndexOutOfBoundsException, so call
		// isValidOrdinal first.
		return values()[ordinal];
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
