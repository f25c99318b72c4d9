/*
 * Maps each ad placement to a numeric code through getPlacementCode; the codes run from 3 to 7 in
 * declaration order, so OFFERWALL is 3 and POPUP_VIDEO is 7.
 */
package com.weltaren.model;

public enum AdPlacement {

    OFFERWALL, WELTAREN_PRO, POPUP_NOT_SPECIFIED, POPUP_APP_INSTALL, POPUP_VIDEO;

    /**
     * Returns a fixed numeric code for this placement, independent of ordinal().
     * @return placement code 
     */
    public int getPlacementCode() {
        // -1 is returned only for a constant that has no case below, and each of the five current
        // constants has one.
        int placementCode = -1;
        switch (this) {
            case OFFERWALL:
                placementCode = 3;           
                break;
            case WELTAREN_PRO:
                placementCode = 4;
                break;
            case POPUP_NOT_SPECIFIED:
                placementCode = 5;
                break;
            case POPUP_APP_INSTALL:
                placementCode = 6;
                break;
            case POPUP_VIDEO:
                placementCode = 7;
                break;

            default:
                break;
        }
        return placementCode;
    }
}
