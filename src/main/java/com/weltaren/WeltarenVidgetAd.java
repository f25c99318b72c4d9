/*
 * Popup ad fixed to video content: the constructor and the setAdType override force VIDEO whatever
 * is passed, and requestNonIncentVideo sets the inherited non-incentivized flag and the app id.
 */
package com.weltaren;

import android.app.Activity;

import com.weltaren.model.WeltarenAdType;

public class WeltarenVidgetAd extends WeltarenPopupAd {

    WeltarenVidgetAd(Activity parentActivity, String appId) {
        super(parentActivity, appId, true);
        setAdType(WeltarenAdType.VIDEO);
    }

    @Override
    protected WeltarenPopupAd setAdType(WeltarenAdType weltarenAdType) {
        return super.setAdType(WeltarenAdType.VIDEO);
    }

    public void requestNonIncentVideo(boolean isNonIncent, String appId) {
        nonIncentivizedVideo = isNonIncent;
        setAppId(appId);
    }

}
