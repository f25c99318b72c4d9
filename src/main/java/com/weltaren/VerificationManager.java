/*
 * Runs a shared check before points are fetched, covering network connectivity, the advertiser id
 * and SDK initialisation. Every caller's callback is queued, but only the call that finds no check
 * in progress starts one, and all queued callbacks then get the same outcome. Connectivity is
 * checked synchronously. The advertiser id and init may finish later; each sets its flag and calls
 * checkAllPassed, which notifies once all three flags are set. A failed check notifies at once
 * through onDone, and success delivers the advertiser id through onMessage.
 */
package com.weltaren;

import android.app.Activity;

import com.weltaren.util.AdvertiserIdFetcher;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class VerificationManager {
    /**
     * Callbacks waiting for the current run; an entry stays here until a notification reaches it.
     */
    private static Vector<SimpleCallback> verifyListeners = new Vector<SimpleCallback>();

    private static boolean verificationRunning;

    private static boolean connectivityPassed;
    private static boolean advertiserIdPassed;
    private static boolean initPassed;
    private static String advertiserId;

    /**
     * Set when a run starts and cleared when listeners are notified, so the next verify call
     * starts a fresh run.
     */
    private static AtomicBoolean checkInProgress = new AtomicBoolean(false);

    static void verify(final Activity activity, final String appId,
            final SimpleCallback verifyListener) {
        verifyListeners.add(verifyListener);

        // compareAndSet lets only one caller start the checks; a concurrent caller only adds its
        // callback and waits.
        if (checkInProgress.compareAndSet(false, true)) {
            verificationRunning = true;
            connectivityPassed = false;
            advertiserIdPassed = false;
            initPassed = false;

            // A failed connectivity check clears verificationRunning, so the advertiser id and
            // init checks are skipped.
            if (verificationRunning) {
                checkConnectivity(activity);
            }
            if (verificationRunning) {
                runChecks(activity, appId);
            }
        }
    }

    private static void runChecks(final Activity activity, String appId) {
        checkAdvertiserId(activity);
        checkInit(activity, appId);
    }

    private static void checkConnectivity(final Activity activity) {
        Logger.logObject("Starting Check: checkConnectivity", 1);
        String connectionType = NetworkHelper.getConnectionType(activity);
        if ("NO_CONNECTION".equalsIgnoreCase(connectionType)) {
            if (Weltaren.eventListener != null) {
                Weltaren.eventListener.onError(WeltarenError.API_ERROR_NO_INTERNET_CONNECTION);
            }
            Logger.logObject("Connectivity Check: Fail.", 1);
            failVerification();
        } else {
            connectivityPassed = true;
            Logger.logObject("Connectivity Check: Ok.", 1);
            checkAllPassed();
        }
    }

    private static void checkAdvertiserId(Activity activity) {
        Logger.logObject("Starting Check: checkAndRetrieveAdvertiserId", 1);
        AdvertiserIdFetcher.fetcher.fetch(activity, new AdvertiserIdFetcher.AdvertiserIdListener() {
            @Override
            public void onAdvertiserId(String advertiserId) {
                Logger.logObject("AdvertiserId " + advertiserId, 0);
                VerificationManager.advertiserId = advertiserId;
                advertiserIdPassed = true;
                Logger.logObject("AdId Check: Ok.", 0);
                checkAllPassed();
            }

            // An advertiser id failure still counts as passed, and an empty id is handed to the
            // listeners.
            @Override
            public void onAdvertiserIdError(WeltarenError error) {
                VerificationManager.advertiserId = "";
                advertiserIdPassed = true;
                Logger.logObject("AdId Check: Fail.", 0);
                checkAllPassed();
            }
        });
    }

    private static void checkInit(final Activity activity, String appId) {
        // Init is started when it never ran or failed before; an init already in progress fails
        // this check, and a finished one passes at once.
        if ((GlobalState.sInitState == GlobalState.InitState.NOT_STARTED)
                || (GlobalState.sInitState == GlobalState.InitState.FAILED)) {
            Logger.logObject("Starting Check: checkInit", 1);
            InitManager.initInternal(
                    activity,
                    appId,
                    new InitManager.InitListener() {
                        @Override
                        public void onInitSuccess() {
                            GlobalState.sInitState = GlobalState.InitState.SUCCESSFUL;
                            initPassed = true;
                            checkAllPassed();
                        }

                        @Override
                        public void onInitError(WeltarenError error) {
                            GlobalState.sInitState = GlobalState.InitState.FAILED;

                            if (Weltaren.eventListener != null) {
                                Weltaren.eventListener.onError(error);
                            }
                            Logger.logObject("Init Check: Fail.", 1);
                            failVerification();
                        }
                    });
        } else if (GlobalState.sInitState == GlobalState.InitState.IN_PROGRESS) {
            Logger.logObject("Init Check: Fail (init in progress).", 1);
            failVerification();
        } else if (GlobalState.sInitState == GlobalState.InitState.SUCCESSFUL) {
            initPassed = true;
            Logger.logObject("Init Check: Ok.", 1);
            checkAllPassed();
        }
    }

    /**
     * Synchronized so that checks finishing on different threads test the three flags and notify
     * one at a time.
     */
    private synchronized static void checkAllPassed() {
        if (connectivityPassed && advertiserIdPassed && initPassed) {
            Logger.logObject("Verification done: All checks approved.", 1);
            notifyListeners(true);
        } else {
            Logger.logObject("Verification not finished: not all checks successful yet.", 1);
        }
    }

    private static void failVerification() {
        notifyListeners(false);
        verificationRunning = false;
    }

    private static void notifyListeners(boolean success) {
        // Cleared before the callbacks run, so a verify call made from inside a callback starts a
        // new run.
        checkInProgress.set(false);
        Vector<SimpleCallback> notifiedListenersToRemove = new Vector<SimpleCallback>();
        Vector<SimpleCallback> listenersToNotify = new Vector<SimpleCallback>();
        // Callbacks are iterated over a copy, and only those notified are removed, so a callback
        // added during notification stays for the next run.
        listenersToNotify.addAll(verifyListeners);
        if (success) {
            for (SimpleCallback listener : listenersToNotify) {
                listener.onMessage(advertiserId);
                notifiedListenersToRemove.add(listener);
            }
        } else {
            for (SimpleCallback listener : listenersToNotify) {
                listener.onDone();
                notifiedListenersToRemove.add(listener);
            }
        }
        verifyListeners.removeAll(notifiedListenersToRemove);
    }
}
