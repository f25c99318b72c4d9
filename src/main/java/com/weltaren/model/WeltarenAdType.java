/*
 * Lists ad types identified by their ordinal. fromOrdinal indexes values() directly, so callers
 * should check isValidOrdinal first, since an out-of-range int throws.
 */
package com.weltaren.model;

import com.weltaren.Logger;

public enum WeltarenAdType {
	AUTO_SELECT,
    PURCHASE,
    FREE_TRIAL,
    REGISTRATION,
    MOBILE_CONTENT,
    VIDEO,
    APP_INSTALL;
		
	public static WeltarenAdType fromOrdinal(int ordinal) {
		WeltarenAdType adType = WeltarenAdType.values()[ordinal];
		
		Logger.logMessage("WeltarenAdType: "+adType.toString(), 1);
		
		return adType;
	}
	
	public static boolean isValidOrdinal(int ordinal) {
		return ordinal>=0 && ordinal<WeltarenAdType.values().length;
	}
	
	@Override
	public String toString() {
		// Joins the name and the ordinal, for example "VIDEO 5"; fromOrdinal logs this form.
		return name()+" "+ordinal();
	}
}
