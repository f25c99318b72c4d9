package com.weltaren;

import android.app.Activity;

import com.weltaren.model.WeltarenAdType;

public class WeltarenSplashAd extends WeltarenPopupAd {
    WeltarenSplashAd(Activity parentActivity, String appId) {
        // The overrides below force APP_INSTALL and incentivized, whatever the caller passes.
        super(parentActivity, appId, true);
        setWeltarenAdType(WeltarenAdType.APP_INSTALL);
    }

    @Override
    @Deprecated
    public WeltarenPopupAd setWeltarenAdType(WeltarenAdType weltarenAdType) {
        // Any requested type is replaced by APP_INSTALL, including the constructor's call.
        return super.setWeltarenAdType(WeltarenAdType.APP_INSTALL);
    }

    /**
     * This ad type is always incentivized; the argument is ignored
     * @param isIncentivized always set to true
     * @return {@link WeltarenPopupAd}
     */
    @Override
    @Deprecated
    public WeltarenPopupAd setIsIncentivized(boolean isIncentivized) {
        return super.setIsIncentivized(true);
    }
}
