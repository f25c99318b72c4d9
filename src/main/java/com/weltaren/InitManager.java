/*
 * Runs the SDK's setup: it stores the app id, clears the temporary asset caches, decides whether
 * location may be used, then loads the remote configuration and, after it, the localisation.
 * Progress is kept in GlobalState.sInitState, which moves to IN_PROGRESS at the start and to
 * SUCCESSFUL or FAILED when the config callbacks arrive. The optional InitListener is told the
 * outcome.
 */
package com.weltaren;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.weltaren.model.OpenRTBRequest;
import com.weltaren.util.AssetCache;
import com.weltaren.util.GeoLocation;
import com.weltaren.util.PreferenceStore;

public class InitManager {

    static void initInternal(final Context context, final String appId, final InitListener eventListener) {
        // Only a run already in progress blocks a new one; after SUCCESSFUL or FAILED, a call runs
        // the whole setup again.
        if (GlobalState.InitState.IN_PROGRESS == GlobalState.sInitState) {
            return;
        }

        GlobalState.sOpenRTBState = GlobalState.OpenRTBState.ENABLED;

        // persist app id for later use without reinit
        SharedPreferences sPrefs = PreferenceStore.getPreferences(context);
        // commit writes synchronously, so the app id is stored before setup continues.
        sPrefs.edit().putString(OpenRTBRequest.SPREFS_KEY_APP_TOKEN, appId).commit();

        GlobalState.sInitState = GlobalState.InitState.IN_PROGRESS;

        Logger.logObject("Internal init start", 0);

        // clear cached temporary assets
        AssetCache.clearTempCacheFiles(context, "tmpBitmapResources");
        AssetCache.clearTempCacheFiles(context, "tmpFileResources");

        // location is only used if a location permission is granted
        GeoLocation.locationEnabled =
                PermissionHelper.isPermissionStringGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || PermissionHelper.isPermissionStringGranted(context,
                                Manifest.permission.ACCESS_FINE_LOCATION);

        if (GeoLocation.locationEnabled) {
            GeoLocation.resetLocation(context);
        }

        // Success is reported only once localisation has also loaded, not when the config alone
        // arrives.
        WeltarenConfig.fetchConfig(context.getApplicationContext(), appId, new WeltarenConfig.ConfigListener() {

            @Override
            public void onConfigLoaded() {
                LocalisationManager.loadLocalisation(context, new LocalisationManager.LoadedListener() {
                    @Override
                    public void onLocalisationLoaded() {
                        Logger.logObject("Localisation passed!!!!", 0);
                        GlobalState.sInitState = GlobalState.InitState.SUCCESSFUL;

                        if (eventListener != null) {
                            eventListener.onInitSuccess();
                        }
                    }
                });
            }

            @Override
            public void onConfigError(Exception e) {
                // A FAILED state lets a later call, such as VerificationManager's init check, try
                // the setup again.
                GlobalState.sInitState = GlobalState.InitState.FAILED;
                Logger.logObject("InternalInit failed retreving configuration \n" + e.toString(), 0);

                if (eventListener != null) {
                    eventListener.onInitError(WeltarenError.API_ERROR_FAILED_LOADING_CONFIG);
                }
            }
        });

    }

    public interface InitListener {
        void onInitSuccess();

        void onInitError(WeltarenError errorCode);
    }
}
