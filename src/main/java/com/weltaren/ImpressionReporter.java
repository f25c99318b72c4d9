/*
 * Sends one impression report that lists the ads seen and not seen for a placement, with the
 * request url built by AdRequestBuilder from the configured impression url. The request runs
 * asynchronously; its response is only logged, and errors are logged and not retried.
 */
package com.weltaren;

import android.content.Context;

import com.weltaren.model.AdPlacement;


public class ImpressionReporter {

    public static void reportImpressions(Context context, String appId, String passedClientId, String seenAds,
            String notSeenAds, AdPlacement impType) {
        AdRequestBuilder requestBuilder = new AdRequestBuilder(context, WeltarenConfig.impReportUrl);

        // The builder URL-encodes the id lists.
        requestBuilder.setAppId(appId).setClientId(passedClientId).setViewedAds(seenAds)
                .setNotViewedAds(notSeenAds).setExposureType(impType.getPlacementCode());

        String finalURL = requestBuilder.build();

        NetworkHelper.fetchStringAsync(context, finalURL, new NetworkHelper.StringResultListener() {
            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    Logger.logObject("reportImpressions | response = " + response, 0);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.logException(e, 0);
            }
        });
    }
}
