/*
 * Fetches the advertising id on a background thread through reflection and reports back on the
 * activity's UI thread, calling exactly one listener method per fetch.
 */
package com.weltaren.util;

import android.app.Activity;
import android.content.Context;

import com.weltaren.Logger;
import com.weltaren.WeltarenError;

/**
 * Reads the advertising id from Google Play services' AdvertisingIdClient, looked up by name since
 * the SDK does not ship Play services. Without them, or when the user limits ad tracking, the
 * lookup fails with API_ERROR_PLAY_SERVICES_ADVERTISER_ID_EXCEPTION. The listener is called on the
 * main thread.
 */
public class AdvertiserIdFetcher {

    /**
     * Shared instance; the class holds no state, so every caller can use this one.
     */
    public static AdvertiserIdFetcher fetcher = new AdvertiserIdFetcher();

    public void fetch(final Activity activity, final AdvertiserIdListener listener) {
        // The lookup gets the application context; the activity itself is still kept for
        // runOnUiThread.
        final Context context = activity.getApplicationContext();
        // getAdvertisingIdInfo blocks and must not run on the main thread, hence a new thread per
        // call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String advertiserId = null;
                try {
                    // Any reflection failure, a missing class or method or an exception thrown
                    // inside the call, lands in the catch and leaves the id null.
                    Object info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                            .getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                    // With limited tracking the id is never read, so the caller gets the same
                    // error as when the lookup fails.
                    advertiserId = limited ? null : (String) info.getClass().getMethod("getId").invoke(info);
                } catch (Exception e) {
                    Logger.logMessage("Advertiser id not available: " + e, 0);
                }
                // Copied into a final local so the UI-thread runnable can capture it.
                final String result = advertiserId;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onAdvertiserId(result);
                        } else {
                            listener.onAdvertiserIdError(WeltarenError.API_ERROR_PLAY_SERVICES_ADVERTISER_ID_EXCEPTION);
                        }
                    }
                });
            }
        }).start();
    }

    public interface AdvertiserIdListener {
        void onAdvertiserId(String advertiserId);

        void onAdvertiserIdError(WeltarenError error);
    }
}
