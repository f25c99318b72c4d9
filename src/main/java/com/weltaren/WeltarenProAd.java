/*
 * Fetches one sponsored offer for the publisher activity and shows it as a branded dialog
 * activity, a full-screen VAST video or an offer popup. Each fetch first resolves the advertiser
 * ID through VerificationManager. It then either posts an OpenRTB bid request or loads the
 * ad-server feed, parses the first offer, loads its brand image and, for app-install or VAST
 * offers, precaches the app assets or video before handleOfferReady calls onReady and, in one-step
 * mode, opens the dialog. In two-step mode the caller passes the received object back through
 * setWeltarenProDataObj before calling a show method, and a 30-minute timer started by get() marks
 * that cached ad as expired. The static GlobalState.sUIState flag is shared across the SDK: show
 * paths set it to SHOWING_AD, and failure paths reset it to NOT_SHOWING_AD so a later show is not
 * refused as already showing.
 */
package com.weltaren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.weltaren.model.AdPlacement;
import com.weltaren.model.OpenRTBRequest;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenCacheListener;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.model.WeltarenProObj;
import com.weltaren.sourcekit.vast.VastVideoController;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.PreferenceStore;
import com.weltaren.util.ScreenUtils;
import com.weltaren.util.StringUtils;
import com.weltaren.view.BitmapHolder;
import com.weltaren.view.OfferIncentiveAppDescrptionPopupActivity;
import com.weltaren.view.OfferPopupActivity;
import com.weltaren.view.ProgressDialogHelper;
import com.weltaren.view.WeltarenProDialogActivity;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;
import com.weltaren.view.animations.WeltarenSideSlideAnimation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weltaren Pro ad provides two modes of operation:
 * <ul>
 * <li>A two step operation where ad data is fetched first (using {@linkplain #get()}), and only then showing
 * it is called (using either {@linkplain #show() } or {@linkplain #showWithDefaultDialog()}.</li>
 * <li>A one step operation where ad data is fetched and shown immediately using the
 * {@linkplain #getAndShow() method}.</li>
 * </ul>
 * <p/>
 * More advanced users can use the {@linkplain #getAndShow()} method, or get an ad using method {@linkplain #get()}
 * after which it can be shown using your own dialog or using the regular {@linkplain #show()} method.
 */
public class WeltarenProAd {
    /**
     * Raw app ID as set by the caller. Verification and the feed request use the
     * ClientPrefs.normalizeAppId form, while the RTB request, the dialog extras and the stored
     * show runnable receive this raw value.
     */
    private String appId;
    /**
     * Holds what ClientPrefs.getClientId returned in setClientId, not necessarily the argument;
     * the show path resolves it through ClientPrefs once more before passing it to
     * GetPointsManager.
     */
    private String clientId;
    private String customParams;
    private String usrStat;
    private String level;
    private WeltarenProListener weltarenProListener;
    /**
     * Stage, age and gender are added only to the ad-server feed URL in buildAdRequestUrl; the
     * OpenRTB request body is built without them.
     */
    private StageText stageText;
    private int userAge;
    private String userGender;
    /**
     * Offer used by the two-step show methods. get() never writes it; the caller must pass the
     * object received in onReady to setWeltarenProDataObj, and show, showWithDefaultDialog and
     * getBrandImage refuse to run while it is null.
     */
    private WeltarenProObj weltarenProDataObj;
    private WeltarenGetPointsListener getPointsListener;
    /**
     * Set together with the points listener and handed to GetPointsManager.setParameters whenever
     * an ad is about to be shown.
     */
    private String secretKey;
    /**
     * Context for verification, network requests and the image cache, and the activity that starts
     * every dialog or popup activity.
     */
    private Activity parentActivity;
    /**
     * Starts true, so a VAST show before any get() is refused. get() clears it and each show sets
     * it again. Only VAST offers are refused while it is set, so a fetched VAST offer can be shown
     * once, while other offers can be shown repeatedly.
     */
    private boolean adConsumed;
    /**
     * Static, so it is shared by every instance and replaced each time an instance is constructed;
     * it is passed to every brand image download in this class.
     */
    public static BitmapHolder WELTAREN_PRO_BRAND_IMAGE;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the constructor
     * must run on a thread that has a Looper, and the expiry runnable runs on that thread.
     */
    private Handler handler;
    /**
     * Only raises the expired flag; nobody is notified when it fires, and the flag is checked the
     * next time a show method runs.
     */
    private Runnable expiryRunnable;
    /**
     * True once 30 minutes have passed since the last get() without a show cancelling the timer;
     * the only place that clears it before a new fetch is a successful show.
     */
    private boolean adExpired;

    // Requested video orientation sent with ad requests
    private String requestedOrientation;

    /**
     * Package-private. Instances are created inside com.weltaren, and the publisher activity is kept
     * for every later fetch and show.
     */
    WeltarenProAd(Activity parentActivity) {
        this.parentActivity = parentActivity;
        // Each construction installs a fresh holder in the shared static field, which all
        // instances then use for brand image downloads.
        WELTAREN_PRO_BRAND_IMAGE = new BitmapHolder();
        // Counts as consumed until get() runs, which blocks a VAST show from a data object that no
        // fetch of this instance produced.
        adConsumed = true;
        handler = new Handler();
        expiryRunnable = new Runnable() {
            @Override
            public void run() {
                adExpired = true;
            }
        };
        // Cleared here; requestNonIncentVideo is the only method that sets it.
        nonIncentVideoRequested = false;
    }

    /**
     * Start fetching Weltaren Pro ad data. Will return asynchronously using the Weltaren Pro listener set when calling
     * {@link #setWeltarenProListener(WeltarenProListener)}.
     */
    public void get() {
        // Without a listener the fetched object would have no receiver, so nothing is requested
        // and only the global event listener, if any, gets an error.
        if (getWeltarenProListener() == null) {
            Logger.logMessage(
                    "SponsoredByListener was not set, making get() meaningless. Consider using the setWeltarenProListener "
                            +
                            "method and only then calling get(). Otherwise consider using getAndShow().",
                    1);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_PRO_LISTENER);
            }
        } else {
            // Resets the expiry clock: any timer left from an earlier get() is removed before a
            // new one is posted, so only the latest fetch counts. The 30 minutes start when the
            // request starts, not when the offer arrives.
            adExpired = false;
            cancelExpiry();
            scheduleExpiry();
            // Marks the coming offer as unused so one VAST show of it is allowed.
            adConsumed = false;
            // Two-step mode: showDefault false so nothing opens, requestPrecached true, and
            // shouldStream false so an inline VAST feed is loaded and cached rather than streamed.
            fetchAd(parentActivity, getAppId(), getClientId(), getCustomParams(), getUsrStat(), getLevel(), getUserAge
                            (), getUserGender(),
                    getStageText(), getWeltarenProListener(), false, getGetPointsListener(), getSecretKey(), true,
                    requestedOrientation, false);
        }
    }

    /**
     * Show the fetched Weltaren Pro dialog, which was previously used with the {@linkplain #get()} method call.
     * <p/>
     * Note: this method should be called with the same object that called {@linkplain #get()}.
     */
    public void show() {

        // While a VAST video is precaching, fetch and show in one step.
        if (VastVideoController.getInstance().isVastPrecaching()) {
            // Takes the one-step path instead, which ignores the stored data object, fetches a new
            // offer and runs its own SHOWING_AD check.
            getAndShow();
            return;
        }

        // show() needs a data object from setWeltarenProDataObj, normally the one received in
        // onReady.
        if (weltarenProDataObj == null) {
            Logger.logMessage(
                    "SponsoredBy data object was not set, making show/showWithDefaultDialog() meaningless. Consider " +
                            "using the setWeltarenProDataObj(..) method with the data you received with the get() method. " +
                            "Only then call show/showWithDefaultDialog(). Otherwise consider using getAndShow().",
                    1);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT);
            }
            // Resets the shared UI flag even though show() has not set it yet, so an earlier stuck
            // state does not block later shows.
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        } else {
            // Expiry is checked before consumption. An expired ad stays expired until the next
            // get(), and the UI flag is left unchanged on this path.
            if (adExpired) {
                Logger.logMessage("Not showing popup, Cached ad expired.", 1);

                if (Weltaren.getEventListener() != null) {
                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_EXPIRED);
                }

                return;
            }

            // Cancelling the timer once a show proceeds means an ad that has begun showing can no
            // longer expire.
            adExpired = false;
            cancelExpiry();

            boolean isVast = weltarenProDataObj.getIsVast();
            String vastTitle = weltarenProDataObj.getVastTitle();

            // Example: get(), onReady, setWeltarenProDataObj and show() play a VAST ad and set
            // adConsumed; a second show() without a new get() stops here with
            // CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED. A non-VAST offer passes this check every
            // time.
            if (isVast && adConsumed) {
                Logger.logMessage("Weltaren Pro ad was already consumed. Please fetch a new ad before requesting ad show.",
                        1);
                if (Weltaren.getEventListener() != null) {
                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED);
                }
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                return;
            }
            adConsumed = true;
            // The SHOWING_AD check and the flag update happen inside showWeltarenPro, not here.
            showWeltarenPro(parentActivity, getAppId(), getClientId(), getCustomParams(), getUsrStat(), getLevel(),
                    getWeltarenProDataObj(), getGetPointsListener(), getSecretKey(), isVast, vastTitle,
                    nonIncentVideoRequested);
        }
    }

    /**
     * Show the fetched Weltaren Pro dialog, which was previously loaded using the {@linkplain #get()} method using the
     * default Weltaren dialog.
     * <p/>
     * Note: this method should be called with the same object that called {@linkplain #get()}
     */
    public void showWithDefaultDialog() {
        // Same precondition as show(): the data object must have been set from onReady before this
        // call.
        if (weltarenProDataObj == null) {
            Logger.logMessage(
                    "SponsoredBy data object was not set, making show/showWithDefaultDialog() meaningless. Consider " +
                            "using the setWeltarenProDataObj(..) method with the data you received with the get() method. " +
                            "Only then call show/showWithDefaultDialog(). Otherwise consider using getAndShow().",
                    1);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT);
            }
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        } else {
            // Expiry is checked before the already-showing check, so an expired ad reports
            // CLIENT_ERROR_AD_EXPIRED even while another ad is on screen.
            if (adExpired) {
                Logger.logMessage("Not showing popup, Cached ad expired.", 1);

                if (Weltaren.getEventListener() != null) {
                    Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_EXPIRED);
                }

                return;
            }

            adExpired = false;
            cancelExpiry();

            // report an error if an ad is already being shown
            if (GlobalState.sUIState == GlobalState.UiState.SHOWING_AD) {
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                if (weltarenProListener != null) {
                    weltarenProListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
                }
                if (Weltaren.eventListener != null) {
                    Weltaren.eventListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
                }
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                return;
            }

            // Set before the asynchronous verification, so another show started meanwhile is
            // refused; onDone and onBitmapError set it back to NOT_SHOWING_AD.
            GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;

            // The normalized ID is used only for verification; the dialog below receives the raw
            // appId field.
            String finalAppId = ClientPrefs.normalizeAppId(appId);
            VerificationManager.verify(parentActivity, finalAppId, new SimpleCallback() {
                @Override
                public void onMessage(String advertiserId) {
                    // listener for the brand image download
                    BitmapListener bitmapListener = new BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap responseBitmap) {

                            // The data object is read when the image arrives, not when the call
                            // was made, so a data object replaced in the meantime is the one whose
                            // flags and rewards are used.
                            final boolean isVast = weltarenProDataObj.getIsVast();
                            final String vastTitle = weltarenProDataObj.getVastTitle();

                            double offerPoints = weltarenProDataObj.getVideoPointsReward();
                            double offerCurrency = weltarenProDataObj.getVideoCurrencyReward();

                            // Unlike show(), consumption is checked only after verification and
                            // the image download, and a refusal here also clears the UI flag.
                            if (isVast && adConsumed) {
                                Logger.logMessage(
                                        "Weltaren Pro ad was already consumed. Please fetch a new ad before requesting " +
                                                "ad show.",
                                        1);
                                if (Weltaren.getEventListener() != null) {
                                    Weltaren.getEventListener()
                                            .onError(WeltarenError.CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED);
                                }
                                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                                return;
                            }
                            adConsumed = true;

                            // The dialog activity needs the publisher activity and a runnable that
                            // can show the ad again; both are set before the activity is started.
                            WeltarenProDialogActivity.setPublisherActivity(parentActivity);

                            // The stored runnable re-enters showWeltarenPro with this object's
                            // current fields. isVast and the title are frozen from when the image
                            // loaded.
                            WeltarenProDialogActivity.setShowRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    showWeltarenPro(parentActivity, appId, clientId, customParams, usrStat, level,
                                            weltarenProDataObj, getPointsListener, secretKey, isVast, vastTitle,
                                            nonIncentVideoRequested);
                                }
                            });
                            // Points and currency come from the stored data object here; in
                            // one-step mode they come from the freshly parsed offer.
                            startProDialog(parentActivity, null, appId, clientId, customParams, usrStat, level,
                                    weltarenProDataObj, responseBitmap, getPointsListener, secretKey, isVast, vastTitle,
                                    nonIncentVideoRequested, offerPoints, offerCurrency);
                        }

                        @Override
                        public void onBitmapError() {
                            // A missing brand image ends this show entirely, unlike the fetch
                            // path, which continues with a default image.
                            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                            if (weltarenProListener != null) {
                                weltarenProListener.onError(WeltarenError.API_ERROR_FAILED_LOADING_ASSETS);
                            }
                            if (Weltaren.eventListener != null) {
                                Weltaren.eventListener.onError(WeltarenError.API_ERROR_FAILED_LOADING_ASSETS);
                            }
                        }
                    };

                    // get image
                    final String brandImgUrl = weltarenProDataObj.getImageUrl();
                    // The last path segment of the image URL is passed as the cache name, and the
                    // result is delivered to bitmapListener above.
                    com.weltaren.util.AssetCache.getAndCacheTempBitmap(parentActivity, brandImgUrl,
                            NetworkUtils.getLastPathSegment(brandImgUrl),
                            bitmapListener, WELTAREN_PRO_BRAND_IMAGE);
                }

                @Override
                public void onDone() {
                    // Verification ended through onDone, so only the UI flag is reset; no listener
                    // is told.
                    GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                }
            });
        }
    }

    /**
     * 1800000 ms is 30 minutes; after that the runnable marks the fetched ad as expired.
     */
    private void scheduleExpiry() {
        handler.postDelayed(expiryRunnable, 1800000L);
    }

    /**
     * removeCallbacks does nothing when no timer is pending, so calling this before any schedule
     * is harmless; any exception is only logged.
     */
    private void cancelExpiry() {
        try {
            handler.removeCallbacks(expiryRunnable);
        } catch (Exception e) {
            Logger.logMessage("VideoExpirationHandler.removeCallbacks | error: " + e.getMessage(), 0);
        }
    }

    /**
     * Lets a caller draw its own dialog: downloads the stored offer's brand image into the shared
     * holder and forwards success or failure. brandImageListener must be non-null because its
     * callbacks are called directly. Expiry, consumption and UI state are neither checked nor
     * changed.
     */
    public void getBrandImage(final WeltarenBrandImageListener brandImageListener) {
        if (weltarenProDataObj == null) {
            Logger.logMessage(
                    "SponsoredBy data object was not set, making show/showWithDefaultDialog() meaningless. Consider " +
                            "using the setWeltarenProDataObj(..) method with the data you received with the get() method. " +
                            "Only then call show/showWithDefaultDialog(). Otherwise consider using getAndShow().",
                    1);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT);
            }
        } else {
            // pass the brand image download result to the caller
            BitmapListener bitmapListener = new BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap responseBitmap) {
                    brandImageListener.onBrandImageLoaded(responseBitmap);
                }

                @Override
                public void onBitmapError() {
                    brandImageListener.onBrandImageError();
                }
            };

            // get image
            final String brandImgUrl = weltarenProDataObj.getImageUrl();
            com.weltaren.util.AssetCache.getAndCacheTempBitmap(parentActivity, brandImgUrl,
                    NetworkUtils.getLastPathSegment(brandImgUrl),
                    bitmapListener, WELTAREN_PRO_BRAND_IMAGE);
        }
    }

    /**
     * Get an ad from Weltaren Pro and show the returned ad immediately.
     */
    public void getAndShow() {
        // One-step mode: showDefault true, requestPrecached false and shouldStream true. No expiry
        // timer is started and adConsumed is untouched, since the ad opens as soon as it is ready.
        fetchAd(parentActivity, getAppId(), getClientId(), getCustomParams(), getUsrStat(), getLevel(), getUserAge(),
                getUserGender(),
                getStageText(), getWeltarenProListener(), true, getGetPointsListener(), getSecretKey(), false,
                requestedOrientation, true);
    }

    /**
     * Get the appID for which offers will be fetched using this instance.
     * <p/>
     * Note: will only return a valid result if setAppId has been previously called on this instance.
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Set the appID for which offers will be fetched using this instance.
     */
    public WeltarenProAd setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Get the default clientID which will be used by this instance when calling {@link #getAndShow()}.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Set the clientID which will be used by this instance when calling {@link #getAndShow()}.
     */
    public WeltarenProAd setClientId(final String clientId) {
        // ClientPrefs resolves the given ID against the activity before it is stored, so
        // getClientId may return a different value than was passed.
        this.clientId = ClientPrefs.getClientId(parentActivity, clientId);
        return this;
    }

    public String getCustomParams() {
        return customParams;
    }

    public WeltarenProAd setCustomParams(String customParams) {
        this.customParams = customParams;
        return this;
    }

    public String getUsrStat() {
        return usrStat;
    }

    public WeltarenProAd setUsrStat(String usrStat) {
        this.usrStat = usrStat;
        return this;
    }

    public String getLevel() {
        return level;
    }

    public WeltarenProAd setLevel(String level) {
        this.level = level;
        return this;
    }

    public WeltarenProListener getWeltarenProListener() {
        return weltarenProListener;
    }

    /**
     * Set the {@link WeltarenProListener} to be used when calling {@link #get()}.
     */
    public WeltarenProAd setWeltarenProListener(WeltarenProListener weltarenProListener) {
        // Must be set before get(); getAndShow works without it and simply reports nothing to it.
        this.weltarenProListener = weltarenProListener;
        return this;
    }

    public WeltarenGetPointsListener getGetPointsListener() {
        return getPointsListener;
    }

    /**
     * Set the {@link WeltarenGetPointsListener} and secret key to be used when fetching and showing ads.
     */
    public WeltarenProAd setGetPointsListener(WeltarenGetPointsListener getPointsListener, String secretKey) {
        // Listener and key are stored as a pair; both are handed to GetPointsManager when an ad is
        // shown.
        this.getPointsListener = getPointsListener;
        this.secretKey = secretKey;
        return this;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public WeltarenProObj getWeltarenProDataObj() {
        return weltarenProDataObj;
    }

    /**
     * Sets the WeltarenPro data object set by the client, which should be used when requesting to show the dialog using
     * any of the show methods.
     * <p/>
     * The data object is set when {@link #get()} returns via the {@link WeltarenProListener#onReady(WeltarenProObj)} callback.
     */
    public WeltarenProAd setWeltarenProDataObj(WeltarenProObj weltarenProDataObj) {
        // Stored as given; passing null makes later show calls report
        // CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT.
        this.weltarenProDataObj = weltarenProDataObj;
        return this;
    }

    public StageText getStageText() {
        return stageText;
    }

    public WeltarenProAd setStageText(StageText stageText) {
        this.stageText = stageText;
        return this;
    }

    public int getUserAge() {
        return userAge;
    }

    public void setUserAge(int userAge) {
        this.userAge = userAge;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    /**
     * Set the requested video orientation, which is sent with the ad request when fetching an offer for display.
     */
    public void requestVideoOrientation(VideoOrientation orientation) {
        // orientation must be non-null. The stored string is sent in both the feed URL and the RTB
        // request body of later fetches.
        this.requestedOrientation = orientation.getVal();
    }

    /**
     * Entry point for showing the Weltaren Pro ad. Fails if an ad is already showing, otherwise resolves the
     * advertising ID and opens the ad.
     */
    private void showWeltarenPro(final Activity parentActivity,
                              final String appId,
                              final String clientId,
                              final String customParams,
                              final String usrStat,
                              final String level,
                              final WeltarenProObj weltarenProObj,
                              final WeltarenGetPointsListener getPointsListener,
                              final String secretKey,
                              final boolean isVast,
                              final String vastVideoTitle,
                              final boolean nonIncentVideoRequested) {
        // report an error if an ad is already being shown
        if (GlobalState.sUIState == GlobalState.UiState.SHOWING_AD) {
            // A refused call also clears the flag, so the next call after a refusal is let
            // through.
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            if (Weltaren.eventListener != null) {
                Weltaren.eventListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
            }
            return;
        }

        // Set before the progress dialog and verification so a second call arriving meanwhile is
        // refused.
        GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;

        // The progress dialog stays up until verification ends through onMessage or onDone.
        ProgressDialogHelper.show(parentActivity);

        // Checked after the flag and dialog are set, so both are undone before returning.
        if (weltarenProObj == null) {
            if (Weltaren.eventListener != null) {
                Weltaren.eventListener.onError(WeltarenError.ERROR_WELTAREN_PRO_OBJECT_INVALID);
            }
            ProgressDialogHelper.dismiss();
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            return;
        }

        final String finalAppId = ClientPrefs.normalizeAppId(appId);
        VerificationManager.verify(parentActivity, finalAppId, new SimpleCallback() {
            @Override
            public void onMessage(String advertiserId) {
                // The client ID is resolved through ClientPrefs again, and GetPointsManager
                // receives it with the verified advertiser ID before any ad view opens.
                String passedClientId = ClientPrefs.getClientId(parentActivity, clientId);
                GetPointsManager.getInstance()
                        .setParameters(getPointsListener, appId, passedClientId, advertiserId, secretKey);
                ProgressDialogHelper.dismiss();

                // The ad type selects the view: VAST video plays full screen, other video opens
                // the offer popup, and any other type opens the incentive description popup.
                WeltarenAdType adType = weltarenProObj.getAdType();

                // VIDEO ad
                if (adType == WeltarenAdType.VIDEO) {
                    if (isVast) {
                        // The title comes from the data object and becomes an empty string when
                        // missing, so the player never receives null.
                        String vastTitle = weltarenProObj.getVastTitle();
                        double videoPointsReward = weltarenProObj.getVideoPointsReward();
                        double videoCurrencyReward = weltarenProObj.getVideoCurrencyReward();
                        if (TextUtils.isEmpty(vastTitle)) {
                            vastTitle = "";
                        }
                        // Reads the instance flag at play time, so requestNonIncentVideo called
                        // after the fetch still affects this playback.
                        VastVideoController.getInstance()
                                .playFullScreen(vastTitle, WeltarenProAd.this.nonIncentVideoRequested, videoPointsReward,
                                        videoCurrencyReward);
                    } else {
                        // The popup receives the normalized app ID, the resolved client ID and the
                        // ad type as its ordinal.
                        OfferPopupActivity.openPopupIntent(parentActivity, null, finalAppId, passedClientId,
                                weltarenProObj.getClickUrl(), weltarenProObj.getAdType().ordinal(), weltarenProObj.getAdid(),
                                weltarenProObj.getPackageName(), nonIncentVideoRequested);
                    }
                    // other ad types
                } else {
                    // The impression is reported right after the popup activity is started, with
                    // placement WELTAREN_PRO and the offer ID as a string.
                    startOfferPopup(parentActivity, finalAppId, passedClientId, weltarenProObj.getWeltarenSubOffer());
                    ImpressionReporter
                            .reportImpressions(parentActivity, finalAppId, passedClientId,
                                    String.valueOf(weltarenProObj.getAdid()), "", AdPlacement.WELTAREN_PRO);
                }
            }

            @Override
            public void onDone() {
                // Verification ended without an advertiser ID, so the show is abandoned and the
                // flag reset.
                ProgressDialogHelper.dismiss();
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }
        });
    }

    /**
     * Request an ad from the Weltaren Pro ad server and notify the {@linkplain WeltarenProListener} when results return
     * via its {@linkplain WeltarenProListener#onReady(WeltarenProObj)} callback.
     * <p/>
     * When showDefault is set, the returned ad is shown immediately.
     *
     * @param requestPrecached  Flag for controlling whether we need to fetch a precached version of the Weltaren Pro
     *                          assets
     *                          or a non-cached version.
     */
    private void fetchAd(final Activity parentActivity,
                         final String appId,
                         final String clientId,
                         final String customParams,
                         final String usrStat,
                         final String level,
                         final int userAge,
                         final String userGender,
                         final StageText stageText,
                         final WeltarenProListener weltarenProListener,
                         final boolean showDefault,
                         final WeltarenGetPointsListener getPointsListener,
                         final String secretKey,
                         final boolean requestPrecached,
                         final String requestedOrientation,
                         final boolean shouldStream) {
        // Only one-step mode claims the UI flag and shows progress, since get() opens nothing and
        // must not block other shows.
        if (showDefault) {
            // report an error if an ad is already being shown
            if (GlobalState.sUIState == GlobalState.UiState.SHOWING_AD) {
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                if (weltarenProListener != null) {
                    weltarenProListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
                }
                if (Weltaren.eventListener != null) {
                    Weltaren.eventListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
                }
                return;
            }
            GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;
            ProgressDialogHelper.show(parentActivity);
        }

        // The normalized ID is used for verification and the feed request, while the RTB path
        // below still receives the raw appId and clientId.
        final String finalAppId = ClientPrefs.normalizeAppId(appId);
        VerificationManager.verify(parentActivity, finalAppId, new SimpleCallback() {
            @Override
            public void onMessage(String advertiserId) {
                Logger.logMessage("AdvertiserId " + advertiserId, 0);
                String passedClientId = ClientPrefs.getClientId(parentActivity, clientId);

                // The shared RTB state picks the source: an OpenRTB bid when enabled, otherwise
                // the ad-server feed.
                if (GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED) {
                    requestRtbAd(parentActivity, appId, clientId, customParams, usrStat, level, advertiserId,
                            weltarenProListener, showDefault, getPointsListener, secretKey, requestedOrientation,
                            shouldStream);
                } else {
                    loadOfferJson(parentActivity, finalAppId, passedClientId, customParams, usrStat, level, userAge,
                            userGender, advertiserId, stageText, weltarenProListener, showDefault, getPointsListener,
                            secretKey, requestPrecached, requestedOrientation, shouldStream);
                }
                // Dismissed once the request has been started; the result paths dismiss it again
                // as needed.
                ProgressDialogHelper.dismiss();
            }

            @Override
            public void onDone() {
                ProgressDialogHelper.dismiss();
                // In two-step mode the flag was never claimed, so it is left alone.
                if (showDefault) {
                    GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                }
            }
        });
    }

    private void requestRtbAd(final Activity parentActivity,
                              final String appId,
                              final String clientId,
                              final String customParams,
                              final String usrStat,
                              final String level,
                              final String advertiserId,
                              final WeltarenProListener weltarenProListener,
                              final boolean showDefault,
                              final WeltarenGetPointsListener getPointsListener,
                              final String secretKey,
                              final String requestedOrientation,
                              final boolean shouldStream) {
        // Runs after verification; the parsed bid is handed to parseOfferJson exactly like a feed
        // response.
        Logger.logMessage("Getting ad from RTB exchange..", 0);

        // The pro request's custom parameters are a plain string, which the bid body's JSON
        // object cannot carry, so they are left out of it.
        String requestBody = new OpenRTBRequest().getRequestBody(parentActivity, advertiserId, appId, null,
                OpenRTBRequest.REQUEST_AD_TYPE_WELTAREN_PRO, requestedOrientation, nonIncentVideoRequested).toString();
        // The body is logged as sent, including the advertiser ID.
        Logger.logMessage("RTB request body = " + requestBody, 0);

        // The bid URL contains a placeholder that is replaced with the app token saved in
        // preferences; with no saved token the placeholder becomes an empty string.
        String requestUrl = WeltarenConfig.getRtbBidUrl();
        String appToken = PreferenceStore.getPreferences(this.parentActivity)
                .getString(OpenRTBRequest.SPREFS_KEY_APP_TOKEN, "");
        String rtbUrlWithAppToken = requestUrl.replace(OpenRTBRequest.RTB_URL_TOKEN_PLACEHOLDER, appToken);
        // the app token is left out of the log
        Logger.logMessage("RTB request url = " + requestUrl, 0);

        // The listener is captured when the request is sent. A listener set on Weltaren afterwards
        // does not receive this request's errors.
        final WeltarenEventListener eventListener = Weltaren.getEventListener();
        // Posts the JSON body asynchronously; results arrive in the listener below, which uses the
        // event listener captured above.
        NetworkHelper
                .postAsync(parentActivity, rtbUrlWithAppToken, requestBody, "application/json", new NetworkHelper
                        .PostResultListener() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logMessage("RTB request successful. Response = " + response, 0);

                        // An empty bid response means no fill; only the global event listener is
                        // told, not the WeltarenProListener.
                        if (TextUtils.isEmpty(response)) {
                            if (eventListener != null) {
                                eventListener.onError(WeltarenError.API_ERROR_NO_OFFERS);
                            }
                            ProgressDialogHelper.dismiss();
                            if (showDefault) {
                                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                            }
                            return;
                        }

                        JSONObject jsonData = null;
                        try {
                            // Only this constructor can throw into the catch below, because
                            // parseOfferJson catches its own exceptions and reports
                            // API_ERROR_OPEN_OFFER itself.
                            jsonData = new JSONObject(response);
                            Logger.logMessage("internalGetActualWeltarenProFromRTBServer, response = " + response, 0);
                            parseOfferJson(parentActivity, appId, clientId, customParams, usrStat, level, advertiserId,
                                    weltarenProListener, showDefault, getPointsListener, secretKey, jsonData, shouldStream);
                        } catch (JSONException e) {
                            // Malformed JSON is reported as a server error, and the UI flag is
                            // released only in one-step mode.
                            Logger.logMessage(
                                    "RTB reponse JSON problem. Exception = " + e.getLocalizedMessage(), 0);
                            if (eventListener != null) {
                                eventListener.onError(WeltarenError.API_ERROR_SERVER);
                            }
                            ProgressDialogHelper.dismiss();
                            if (showDefault) {
                                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Network failures get the same handling as malformed JSON: logged,
                        // reported to the captured event listener and the dialog dismissed.
                        Logger.logMessage(
                                "RTB request failed. Exception = " + e.getLocalizedMessage(), 0);
                        if (eventListener != null) {
                            eventListener.onError(WeltarenError.API_ERROR_SERVER);
                        }
                        // A network failure is reported as a server error. The WeltarenProListener is
                        // not notified on this path.
                        ProgressDialogHelper.dismiss();
                        // The flag is released only when this request had claimed it.
                        if (showDefault) {
                            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                        }
                    }
                });
    }

    /**
     * Load JSON information from the ad server and delegate parsing the offers.
     *
     * @param requestPrecached  Flag for controlling whether we need to fetch a precached version of the Weltaren Pro
     *                          assets
     *                          or a non-cached version.
     */
    private void loadOfferJson(final Activity parentActivity,
                               final String appId,
                               final String clientId,
                               final String customParams,
                               final String usrStat,
                               final String level,
                               final int userAge,
                               final String userGender,
                               final String advertiserId,
                               final StageText stageText,
                               final WeltarenProListener weltarenProListener,
                               final boolean showDefault,
                               final WeltarenGetPointsListener getPointsListener,
                               final String secretKey,
                               final boolean requestPrecached,
                               final String requestedOrientation,
                               final boolean shouldStream) {
        // Appended to the feed URL to fetch the consecutive feed.
        final String CONSECUTIVE_FEED_CALL_SUFFIX = "&consecutive=1";

        // Only this feed path sends age, gender, stage, device details and the precache flag.
        String jsonUrl = buildAdRequestUrl(parentActivity, appId, clientId, customParams,
                usrStat, level, userAge, userGender, advertiserId, stageText, requestPrecached, requestedOrientation);

        Logger.logMessage("entering doGetJSON..", 0);
        // Asynchronous; onSuccess and onError below continue the flow.
        NetworkHelper.fetchJsonAsync(parentActivity, jsonUrl, new NetworkHelper.JsonResultListener() {
            @Override
            public void onSuccess(JSONObject originalJson) {
                Logger.logMessage("SponsoredBy finishedLoadingJSON", 0);
                // A feed that is not an app-install feed is parsed whole; parseOfferJson then uses
                // only its first offer.
                if (!OfferFeeds.isAppInstallFeed(originalJson)) {
                    Logger.logMessage("internalGetActualWeltarenPro, response = " + originalJson
                            .toString(), 0);
                    parseOfferJson(parentActivity, appId, clientId, customParams, usrStat, level, advertiserId,
                            weltarenProListener, showDefault, getPointsListener, secretKey, originalJson, shouldStream);
                } else {

                    /*
                    Look for a valid offer in the feed; if none is found, fetch the consecutive feed.
                     */
                    JSONObject validOffer = OfferFeeds.findValidOffer(parentActivity, originalJson);
                    // Only one consecutive fetch is made; its result goes to withSingleOffer and
                    // parseOfferJson even when findValidOffer returns null there too.
                    if (validOffer == null) { // we didn't find valid offer, let's try consecutively
                        // The suffix is appended as is, so for example a URL ending in "?id=7"
                        // becomes "?id=7&consecutive=1".
                        String secondFeedFetchUrl = jsonUrl + CONSECUTIVE_FEED_CALL_SUFFIX;
                        NetworkHelper.fetchJsonAsync(parentActivity, secondFeedFetchUrl,
                                new NetworkHelper.JsonResultListener() {
                                    @Override
                                    public void onSuccess(JSONObject originalJson) {
                                        JSONObject validOffer = OfferFeeds.findValidOffer(parentActivity, originalJson);
                                        originalJson = OfferFeeds.withSingleOffer(originalJson, validOffer);
                                        parseOfferJson(parentActivity, appId, clientId, customParams, usrStat, level,
                                                advertiserId, weltarenProListener, showDefault, getPointsListener,
                                                secretKey, originalJson, shouldStream);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        reportLoadError(weltarenProListener, e);
                                    }
                                });
                    } else {
                        // The feed is reduced to the valid offer so the parser's "first offer" is
                        // that one.
                        originalJson = OfferFeeds.withSingleOffer(originalJson, validOffer);
                        parseOfferJson(parentActivity, appId, clientId, customParams, usrStat, level,
                                advertiserId, weltarenProListener, showDefault, getPointsListener,
                                secretKey, originalJson, shouldStream);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                reportLoadError(weltarenProListener, e);
            }

            // Shared by both fetches. It reports API_ERROR_SERVER to the WeltarenProListener only,
            // not the global event listener, and resets the UI flag even in two-step mode.
            final void reportLoadError(WeltarenProListener weltarenProListener, Exception e) {
                ProgressDialogHelper.dismiss();
                Logger.logMessage("doGetJSON error: " + e.getLocalizedMessage(), 0);
                if (weltarenProListener != null) {
                    weltarenProListener.onError(WeltarenError.API_ERROR_SERVER);
                }
                Logger.logException(e, 0);
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }
        });
    }

    /**
     * Parse the offer json response from either the ad server or RTB server and delegate handling the result.
     */
    private void parseOfferJson(final Activity parentActivity,
                                final String appId,
                                final String clientId,
                                final String customParams,
                                final String usrStat,
                                final String level,
                                final String advertiserId,
                                final WeltarenProListener weltarenProListener,
                                final boolean showDefault,
                                final WeltarenGetPointsListener getPointsListener,
                                final String secretKey,
                                final JSONObject json,
                                final boolean shouldStream) {
        try {
            // getJSONArray and getString throw when a key is missing, so a response lacking offers
            // or any of the three credit fields ends in the catch with API_ERROR_OPEN_OFFER.
            JSONArray offers = json.getJSONArray("offers");
            final String creditsSingular = json.getString("creditsSingular");
            final String creditsPlural = json.getString("creditsPlural");
            // The credit symbol URL gets the URL prefix where needed before being stored in the
            // offer.
            final String creditSymbolUrl = NetworkUtils.applyUrlPrefixIfNeeded(json.getString("creditsUrlImg"));

            // An empty offers array means no fill; only index 0 of a non-empty array is used.
            if (offers.length() > 0) {
                final JSONObject jsonOffer = (JSONObject) offers.get(0);

                // The same offer backs the data object returned in onReady and supplies the
                // rewards passed to the dialog.
                final WeltarenOffer offer = new WeltarenOffer(jsonOffer, creditsSingular, creditsPlural, creditSymbolUrl);
                final WeltarenProObj weltarenProObj = new WeltarenProObj(offer);

                final String brandImgUrl = weltarenProObj.getImageUrl();
                final double offerPoints = offer.getVideoPointsReward();
                final double offerCurrency = offer.getVideoCurrencyReward();

                // Get image from web or cache (async)
                com.weltaren.util.AssetCache.getAndCacheTempBitmap(parentActivity, brandImgUrl,
                        NetworkUtils.getLastPathSegment(brandImgUrl),
                        new BitmapListener() {
                            @Override
                            public void onBitmapLoaded(final Bitmap responseBitmap) {
                                // App install offers are precached before they are reported ready.
                                int adType = jsonOffer.optInt("conversionType");
                                // optInt yields 0 when conversionType is missing; the range check
                                // runs before fromOrdinal converts the value.
                                if (WeltarenAdType.isValidOrdinal(adType) &&
                                        WeltarenAdType.fromOrdinal(adType) == WeltarenAdType.APP_INSTALL) {
                                    // App-install offers reach handleOfferReady only through this
                                    // onReady callback, with isVast false and an empty title.
                                    WeltarenPopupAd
                                            .precacheIncentivized(parentActivity, jsonOffer, new WeltarenCacheListener() {
                                                @Override
                                                public void onReady() {
                                                    handleOfferReady(parentActivity, appId, clientId, customParams,
                                                            usrStat, level, advertiserId, weltarenProListener, showDefault,
                                                            getPointsListener, secretKey, weltarenProObj, responseBitmap,
                                                            false, "", offerPoints, offerCurrency);
                                                }
                                            }, null);
                                } else if (jsonOffer.optBoolean("vastPrecached")) {
                                    // Offers flagged vastPrecached load their video before being
                                    // reported ready.
                                    loadVastVideo(parentActivity, appId, clientId, customParams, usrStat, level,
                                            advertiserId, weltarenProListener, showDefault, getPointsListener, secretKey,
                                            jsonOffer, weltarenProObj, responseBitmap, shouldStream);
                                } else {
                                    handleOfferReady(parentActivity, appId, clientId, customParams, usrStat, level,
                                            advertiserId, weltarenProListener, showDefault, getPointsListener, secretKey,
                                            weltarenProObj, responseBitmap, false, "",
                                            offerPoints, offerCurrency);
                                }
                            }

                            @Override
                            public void onBitmapError() {
                                // In one-step mode the asset failure is reported, yet the flow
                                // continues below with a null image, so the caller may receive
                                // this error and then the ad.
                                if (showDefault && weltarenProListener != null) {
                                    weltarenProListener.onError(WeltarenError.API_ERROR_FAILED_LOADING_ASSETS);
                                }

                                // App-install offers are not precached on this path; only the VAST
                                // flag is checked when the image fails.
                                if (jsonOffer.optBoolean("vastPrecached")) {
                                    loadVastVideo(parentActivity, appId, clientId, customParams, usrStat, level,
                                            advertiserId, weltarenProListener, showDefault, getPointsListener, secretKey,
                                            jsonOffer, weltarenProObj, null, shouldStream);
                                } else {
                                    // Continue without the brand image; the dialog falls back to a default image.
                                    handleOfferReady(parentActivity, appId, clientId, customParams, usrStat, level,
                                            advertiserId,
                                            weltarenProListener, showDefault, getPointsListener, secretKey, weltarenProObj,
                                            null, false, "", offerPoints, offerCurrency);
                                }
                            }

                            // Loads the offer's VAST video into the shared controller and calls
                            // handleOfferReady with isVast true once loading completes.
                            // responseBitmap may be null when the brand image failed.
                            private void loadVastVideo(final Activity parentActivity,
                                                       final String appId,
                                                       final String clientId,
                                                       final String customParams,
                                                       final String usrStat,
                                                       final String level,
                                                       final String advertiserId,
                                                       final WeltarenProListener weltarenProListener,
                                                       final boolean showDefault,
                                                       final WeltarenGetPointsListener getPointsListener,
                                                       final String secretKey,
                                                       final JSONObject jsonOffer,
                                                       final WeltarenProObj weltarenProObj,
                                                       final Bitmap responseBitmap,
                                                       final boolean shouldStream) {



                                // The controller is a shared singleton; its context is replaced
                                // with this activity before each load.
                                final VastVideoController vastPlayer = VastVideoController.getInstance();

                                vastPlayer.setContext(parentActivity);

                                // Used as the video title.
                                final String vastTitle = jsonOffer.optString("subtitle", "");

                                // Uses the reward values read from the offer in parseOfferJson,
                                // and the title taken from the subtitle field.
                                CompletionCallback completionCallback = new CompletionCallback() {
                                    @Override
                                    public void onComplete() {
                                        // VAST video loaded; report the offer as ready.
                                        handleOfferReady(parentActivity, appId, clientId, customParams, usrStat,
                                                level, advertiserId, weltarenProListener, showDefault,
                                                getPointsListener, secretKey, weltarenProObj, responseBitmap, true,
                                                vastTitle, offerPoints, offerCurrency);
                                    }
                                };

                                // RTB responses carry the VAST document inline in vastFeed, while
                                // feed responses give a URL to fetch.
                                if (GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED) {
                                    String directVastFeed = jsonOffer.optString("vastFeed", null);

                                    if (!TextUtils.isEmpty(directVastFeed)) {
                                        // The inline feed is escaped inside the JSON string and is
                                        // unescaped before being parsed as a VAST document.
                                        String unescapedVastFeed = StringUtils.unescape(directVastFeed);
                                        // get() passes shouldStream false, so its video is loaded
                                        // and cached; getAndShow passes true, so the video is
                                        // loaded without caching.
                                        if (!shouldStream) {
                                            vastPlayer.loadVideoWithDataAndCache(unescapedVastFeed, completionCallback);
                                        } else if (shouldStream){
                                            vastPlayer.loadVideoWithData(unescapedVastFeed, completionCallback);
                                        }


                                    } else {
                                        // Without an inline feed, handleOfferReady is never
                                        // reached, so the WeltarenProListener gets the error here.
                                        WeltarenEventListener eventListener = Weltaren.getEventListener();
                                        // Both listeners are told because this fetch ends here
                                        // without an offer.
                                        if (eventListener != null) {
                                            eventListener.onError(WeltarenError.API_ERROR_SERVER);
                                        }
                                        if (weltarenProListener != null) {
                                            weltarenProListener.onError(WeltarenError.API_ERROR_SERVER);
                                        }
                                        ProgressDialogHelper.dismiss();
                                        if (showDefault) {
                                            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                                        }
                                    }
                                } else {
                                    // The URL gets the URL prefix where needed before the
                                    // controller fetches the document.
                                    String vastFeedUrl = NetworkUtils
                                            .applyUrlPrefixIfNeeded(jsonOffer.optString("vastUrl"));
                                    // A fetched document's video is cached before it plays,
                                    // whether or not the ad streams.
                                    vastPlayer.getVideoFromUrl(vastFeedUrl, completionCallback);

                                }

                            }
                        }, WELTAREN_PRO_BRAND_IMAGE
                );
            } else {
                // No offers: only the WeltarenProListener is told, and the flag is released only
                // in one-step mode.
                if (weltarenProListener != null) {
                    weltarenProListener.onError(WeltarenError.API_ERROR_NO_OFFERS);
                }
                ProgressDialogHelper.dismiss();
                if (showDefault) {
                    GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                }
            }
        } catch (Exception e) {
            // Any exception while parsing or building the offer becomes API_ERROR_OPEN_OFFER and
            // is logged.
            ProgressDialogHelper.dismiss();
            if (weltarenProListener != null) {
                weltarenProListener.onError(WeltarenError.API_ERROR_OPEN_OFFER);
            }
            Logger.logException(e, 0);
            if (showDefault) {
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }
        }
    }

    /**
     * Handle behavior when the ad offer data is loaded and ready to be displayed.
     */
    private void handleOfferReady(final Activity parentActivity,
                                  final String appId,
                                  final String clientId,
                                  final String customParams,
                                  final String usrStat,
                                  final String level,
                                  final String advertiserId,
                                  final WeltarenProListener weltarenProListener,
                                  final boolean showDefault,
                                  final WeltarenGetPointsListener getPointsListener,
                                  final String secretKey,
                                  final WeltarenProObj weltarenProObj,
                                  final Bitmap responseBitmap,
                                  final boolean isVast,
                                  final String vastVideoTitle,
                                  final double offerPoints,
                                  final double offerCurrency) {
        // show the ad right away when requested
        if (showDefault) {
            // The points manager is configured only when showing now; in two-step mode
            // showWeltarenPro configures it at show time.
            GetPointsManager.getInstance().setParameters(getPointsListener, appId, clientId, advertiserId, secretKey);
            // The dialog is started before onReady below, so a one-step caller is told the offer
            // is ready after the dialog has been started.
            showWithBrandImage(parentActivity, appId, clientId, customParams, usrStat, level, weltarenProObj,
                    responseBitmap, getPointsListener, secretKey, isVast, vastVideoTitle, offerPoints, offerCurrency);
        }
        ProgressDialogHelper.dismiss();
        // onReady fires in both modes, so a get() caller receives the data object to pass to
        // setWeltarenProDataObj.
        if (weltarenProListener != null) {
            // Called even in one-step mode, after the dialog was started.
            weltarenProListener.onReady(weltarenProObj);
        }
    }

    /**
     * After capturing the brand image, show the Weltaren Pro dialog with it.
     */
    private void showWithBrandImage(final Activity activity,
                                    final String appId,
                                    final String clientId,
                                    final String customParams,
                                    final String usrStat,
                                    final String level,
                                    final WeltarenProObj weltarenProObj,
                                    final Bitmap brandImageBitmap,
                                    final WeltarenGetPointsListener getPointsListener,
                                    final String secretKey,
                                    final boolean isVast,
                                    final String vastVideoTitle,
                                    final double offerPoints,
                                    final double offerCurrency) {
        // Runs only in one-step mode, from handleOfferReady.
        Logger.logMessage("entered catchBrandImageAndShowWeltarenPro", 0);
        // The fetch progress dialog must be gone before the dialog activity starts.
        ProgressDialogHelper.dismiss();
        // set the publisher activity in order to resume it when closing
        WeltarenProDialogActivity.setPublisherActivity(activity);

        // set a runnable to be run in case of an on screen rotate after this one
        WeltarenProDialogActivity.setShowRunnable(new Runnable() {
            @Override
            public void run() {
                // The runnable reads this object's fields when it runs, so setter calls made after
                // the dialog opened affect a re-show; the offer, VAST flag and title stay those of
                // this fetch.
                showWeltarenPro(WeltarenProAd.this.parentActivity, WeltarenProAd.this.appId, WeltarenProAd.this.clientId,
                        WeltarenProAd.this.customParams, WeltarenProAd.this.usrStat, WeltarenProAd.this.level,
                        weltarenProObj, WeltarenProAd.this.getPointsListener, WeltarenProAd.this.secretKey, isVast,
                        vastVideoTitle, nonIncentVideoRequested);
            }
        });
        // Passing null as the animation makes startProDialog use the scale animation.
        startProDialog(activity, null, appId, clientId, customParams, usrStat, level, weltarenProObj,
                brandImageBitmap, getPointsListener, secretKey, isVast, vastVideoTitle, nonIncentVideoRequested,
                offerPoints, offerCurrency);
    }

    /**
     * Build the URL where ad data will be fetched from.
     *
     * @param requestPrecached Whether we are requesting a feed with all assets precached
     * @return the ad request URL
     */
    private String buildAdRequestUrl(Activity activity,
                                     String appId,
                                     String clientId,
                                     String customParams,
                                     String usrStat,
                                     String level,
                                     int userAge,
                                     String userGender,
                                     String advertiserId,
                                     StageText stageText,
                                     boolean requestPrecached,
                                     String requestedOrientation) {
        // The base URL comes from WeltarenConfig.sponsorUrl; every builder setter adds one request
        // parameter before build() produces the URL.
        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(activity, WeltarenConfig.sponsorUrl);
        adRequestBuilder.setAppId(appId)
                .setClientId(clientId)
                .setCustomParams(customParams)
                .setUserStat(usrStat)
                .setLevel(level)
                .setAge(userAge)
                .setGender(userGender)
                .setAdvertiserId(advertiserId)
                .setStage(stageText)
                .setDeviceDescription(CacheDirResolver.getDeviceDescription())
                .setManufacturer(CacheDirResolver.getManufacturer())
                .setScreenDimensions(ScreenUtils.getScreenSize(activity))
                .setMccMnc(CacheDirResolver.getMccMnc(activity))
                .setPreCached(requestPrecached)
                .setRequestedOrientation(requestedOrientation)
                .setNonIncentVideo(nonIncentVideoRequested);
        // The full URL, including the advertiser ID, is logged.
        String finalURL = adRequestBuilder.build();

        Logger.logMessage("getFinalAdRequestUrl returned: " + finalURL, 0);
        return finalURL;
    }

    /**
     * Opens the incentive description popup for a non-video offer with a side-slide animation; the
     * caller reports the impression afterwards.
     */
    private void startOfferPopup(final Activity parentActivity, String appId, String clientId, WeltarenOffer offer) {
        int preferredImgLayout = offer.getPreferredImage();

        Intent showOfferIntent = new Intent(parentActivity, OfferIncentiveAppDescrptionPopupActivity.class);
        Bundle extras = new Bundle();

        extras.putParcelable("OFFER_EXTRA", offer);
        extras.putString("APP_ID_EXTRA", appId);
        extras.putString("CLIENT_ID_EXTRA", clientId);
        // The offer's preferred image value selects the layout the popup uses.
        extras.putInt("IS_PREFERRED_IMG_LAYOUT_EXTRA", preferredImgLayout);
        extras.putParcelable("ANIMATION_EXTRA",
                new WeltarenSideSlideAnimation(parentActivity));

        showOfferIntent.putExtras(extras);
        // Started from the publisher activity, so the popup sits on top of it.
        parentActivity.startActivity(showOfferIntent);
    }

    /**
     * Start showing the Weltaren Pro dialog activity with the given parameters.
     */
    private void startProDialog(final Activity parentActivity,
                                WeltarenAnimation animation,
                                String appId,
                                String clientId,
                                String customParams,
                                String usrStat,
                                String level,
                                WeltarenProObj weltarenProObj,
                                Bitmap brandImg,
                                WeltarenGetPointsListener getPointsListener,
                                String secretKey,
                                boolean isVast,
                                String vastVideoTitle,
                                boolean nonIncentVideoRequested,
                                double offerPoints,
                                double offerCurrency) {
        // Builds the dialog intent from the arguments rather than the fields, so the two-step and
        // one-step paths can pass different sources.
        Intent intent = new Intent(parentActivity, WeltarenProDialogActivity.class);
        final Bundle extras = new Bundle();

        // Only a caller-supplied animation overrides the default scale animation; both call sites
        // in this class pass null.
        if (animation != null) {
            extras.putParcelable("ANIMATION_EXTRA", animation);
        } else { // set default
            extras.putParcelable("ANIMATION_EXTRA",
                    new WeltarenScaleAnimation(parentActivity));
        }

        // These extra keys are what WeltarenProDialogActivity reads. Renaming any of them breaks that
        // contract.
        extras.putString("APP_ID_EXTRA", appId);
        // The client, custom, stat and level extras are passed on unchanged for the dialog
        // activity's own use.
        extras.putString("CLIENT_ID_EXTRA", clientId);
        extras.putString("CUSTOM_PARAMS_EXTRA", customParams);
        extras.putString("USR_STAT_EXTRA", usrStat);
        extras.putString("LEVEL_EXTRA", level);
        extras.putParcelable("SPONSORED_BY_OBJ_EXTRA", weltarenProObj);
        // The VAST flag and title tell the dialog how to play the offer.
        extras.putBoolean("SPONSORED_BY_OBJ_IS_VAST_EXTRA", isVast);
        extras.putString("SPONSORED_BY_OBJ_VAST_TITLE_EXTRA", vastVideoTitle);
        extras.putBoolean("extra_key_non_incent_video_requested", nonIncentVideoRequested);
        // "credits" and "currencyAmount" carry the points and currency rewards shown in the
        // dialog.
        extras.putDouble("credits", offerPoints);
        extras.putDouble("currencyAmount", offerCurrency);

        // Without a brand image, use the default loading image.
        if (brandImg == null) {
            // The default image is added to the same extras bundle from this listener; if loading
            // fails, no brand image extra is set.
            AssetCache.loadAsset(parentActivity, "ic_loading.png", new BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap responseBitmap) {
                    extras.putParcelable("SPONSORED_BY_BRAND_IMG_EXTRA", responseBitmap);
                }

                @Override
                public void onBitmapError() {
                }
            });
        } else {
            extras.putParcelable("SPONSORED_BY_BRAND_IMG_EXTRA", brandImg);
        }

        // The extras, including the data object and the image, travel as parcelables in the
        // intent.
        intent.putExtras(extras);
        parentActivity.startActivity(intent);
    }

    // NON_INCENT VIDEO FEATURE

    protected boolean nonIncentVideoRequested;

    /**
     * Turns on the non-incentivized video request for this instance's later fetches and shows;
     * nothing in this class sets it back after construction. The flag goes into the feed URL, the
     * RTB body, the dialog extras and the VAST player.
     */
    public void requestNonIncentVideo() {
        nonIncentVideoRequested = true;
    }

}
