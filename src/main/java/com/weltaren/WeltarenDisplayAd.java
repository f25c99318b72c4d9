package com.weltaren;

import android.app.Activity;

import com.weltaren.model.WeltarenAdType;

public class WeltarenDisplayAd extends WeltarenPopupAd {
    WeltarenDisplayAd(Activity parentActivity, String appId) {
        // The overrides below force APP_INSTALL and not incentivized, whatever the caller passes.
        super(parentActivity, appId, false);
        setWeltarenAdType(WeltarenAdType.APP_INSTALL);
    }

    @Override
    @Deprecated
    public WeltarenPopupAd setWeltarenAdType(WeltarenAdType weltarenAdType) {
        // Any requested type is replaced by APP_INSTALL, including the constructor's call.
        return super.setWeltarenAdType(WeltarenAdType.APP_INSTALL);
    }

    /**
     * This ad type is never incentivized; the argument is ignored
     * @param isIncentivized always set to false
     * @return {@link WeltarenPopupAd}
     */
    @Override
    @Deprecated
    public WeltarenPopupAd setIsIncentivized(boolean isIncentivized) {
        return super.setIsIncentivized(false);
    }
}
