/*
 * Static entry point of the SDK with a private constructor. init passes the app id to InitManager
 * and turns its result into GlobalState.sInitState and calls on the app's event listener. The
 * other methods create ad objects or hand settings to helper classes. The event listener lives in
 * one static field that other SDK classes read through getEventListener.
 */
package com.weltaren;

import android.app.Activity;
import android.content.Context;

import com.weltaren.util.ClientPrefs;
import com.weltaren.view.ProgressDialogHelper;

public class Weltaren {

    /**
     * Built once as "Android-1.6.0-Mercury"; getVersionNumber repeats the middle part by hand, so
     * both must change together.
     */
    final static String versionInfo = String.format("%s-%s-%s", "Android", "1.6.0", "Mercury");
    static WeltarenEventListener eventListener = null;

    public static boolean verbose = false;
    public static boolean staging = false;

    private Weltaren() {
    }

    public static void init(Context context, final String appId, final WeltarenEventListener eventListener) {
        // The listener is stored before init starts, so errors raised during init can already
        // reach Weltaren.getEventListener().
        setEventListener(eventListener);
        // The callbacks use the listener passed to init, not the static field, so a later
        // setEventListener does not redirect the init result.
        InitManager.initInternal(context, appId, new InitManager.InitListener() {
            @Override
            public void onInitSuccess() {
                GlobalState.sInitState = GlobalState.InitState.SUCCESSFUL;
                if (eventListener != null) eventListener.onInitialized();
            }

            @Override
            public void onInitError(WeltarenError error) {
                GlobalState.sInitState = GlobalState.InitState.FAILED;
                // Any progress dialog is dismissed before the error reaches the listener.
                ProgressDialogHelper.dismiss();
                if (eventListener != null) eventListener.onError(error);
            }
        });
    }

    public static WeltarenVidgetAd getWeltarenVidgetAd(Activity parentActivity, String appId) {
        return new WeltarenVidgetAd(parentActivity, appId);
    }

    public static WeltarenProAd getWeltarenPro(Activity parentActivity, String appId) {
        return new WeltarenProAd(parentActivity).setAppId(appId);
    }

    public static void requestOptionalPermissions(Activity activity) {
        PermissionHelper.requestLocationPermissions(activity);
    }

    public static WeltarenEventListener getEventListener() {
        return eventListener;
    }

    public static void setEventListener(WeltarenEventListener eventListener) {
        Weltaren.eventListener = eventListener;
    }

    public static String getVersionNumber() {
        return "1.6.0";
    }

    public static String getVersion() {
        return versionInfo;
    }

    public static void setShouldClickDisableExitDialogInVideos(boolean shouldClickDisableExitDialogInVideos) {
        ExitDialogSettings.setShouldClickDisableExitDialog(shouldClickDisableExitDialogInVideos);
    }

    /**
     * Both values are stored through ClientPrefs; getGDPRState and getConsent read them back from
     * there.
     */
    public static void setConsentAndGDPRState(Context context, boolean gdprState, String consent) {
        ClientPrefs.saveConsent(context, gdprState, consent);
    }

    public static boolean getGDPRState(Context context) {
        return ClientPrefs.isGdprAccepted(context);
    }

    public static String getConsent(Context context) {
        return ClientPrefs.getConsent(context);
    }
}
