package com.weltaren;

/**
 * Process-wide flags shared by all SDK classes. Init starts as NOT_STARTED, and Weltaren.init's
 * callbacks overwrite it.
 */
public class GlobalState {

    public static enum InitState {
        NOT_STARTED, IN_PROGRESS, FAILED, SUCCESSFUL
    }

    public static enum NetworkState {
        DISCONNECTED, WIFI, CELLULAR, WALLED_GARDEN
    }

    public static enum UiState {
        SHOWING_AD, NOT_SHOWING_AD
    }

    public static enum OpenRTBState {
        ENABLED, DISABLED
    }

    public static InitState sInitState = InitState.NOT_STARTED;
    public static NetworkState sNetworkState = NetworkState.DISCONNECTED;
    public static UiState sUIState = UiState.NOT_SHOWING_AD;
    public static OpenRTBState sOpenRTBState = OpenRTBState.ENABLED;

}
