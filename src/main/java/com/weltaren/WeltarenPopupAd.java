/*
 * Loads one popup ad and later displays it, either as a full-screen VAST video or as an offer
 * popup activity. get() and getAndShow() both go through requestOffer. It verifies the app, then
 * fetches an offer from an OpenRTB exchange (video ads with RTB enabled) or from a single-offer
 * feed. handleOffers stores the response in offerJson and then either hands a VAST document to the
 * shared video controller or precaches the offer's images. Readiness is signalled by clearing
 * adConsumed, and show() sets it again before playing so the same data is refused on a second
 * call. get() also arms a 30 minute expiry that show() honours, while the GlobalState UI flag
 * guards against overlapping ads.
 */
package com.weltaren;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.weltaren.model.AdPlacement;
import com.weltaren.model.ImageLayout;
import com.weltaren.model.OpenRTBRequest;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenCacheListener;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.sourcekit.vast.VastVideoController;
import com.weltaren.util.AssetCache;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.ScreenUtils;
import com.weltaren.util.StringUtils;
import com.weltaren.view.OfferIncentiveAppDescrptionPopupActivity;
import com.weltaren.view.OfferNonIncentiveAppDescrptionPopupActivity;
import com.weltaren.view.OfferPopupActivity;
import com.weltaren.view.ProgressDialogHelper;
import com.weltaren.view.animations.AnimationType;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenFadeInAnimation;
import com.weltaren.view.animations.WeltarenRotateAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;
import com.weltaren.view.animations.WeltarenSideSlideAnimation;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeltarenPopupAd is class that encapsulate popups, it have two stage,
 * get() - which get data from the server
 * show() - which play the popup, in incentivized or non-incentivized mode.
 * A new ad data object must be requested in order to re-launch an ad.
 */

public class WeltarenPopupAd {

    /**************** Protected Members ****************/

    protected boolean isIncentivized;

    /**************** Package Members ****************/

    JSONObject offerJson;
    /**
     * False only while a loaded offer waits to be shown; it starts true, only a finished load
     * clears it, and show() sets it back to true before playing.
     */
    boolean adConsumed;
    /**
     * Win notice URL taken from the RTB response's nurl field when a VAST offer is loaded;
     * fireWinUrl clears it once its single request finishes.
     */
    String winUrl;

    /**
     * Passed to the RTB request body, the single-offer URL, the full-screen VAST player and the
     * video popup; the constructor starts it as false.
     */
    protected boolean nonIncentivizedVideo;
    /**
     * Set by expirationRunnable when the timer started in get() runs out; show() refuses to play
     * while it is true, and only resetExpirationState clears it.
     */
    private boolean expired;
    private VastVideoController vastManager;
    /**
     * Created without a looper argument, so it binds to the constructing thread's looper and the
     * expiry runnable runs there.
     */
    private Handler handler;
    /**
     * One runnable instance is kept so removeCallbacks in cancelExpirationTimer can find and drop
     * exactly the post made by startExpirationTimer.
     */
    private Runnable expirationRunnable;

    private String usrStat;

    /**
     * Orientation string from requestVideoOrientation, forwarded unchanged to both the RTB body
     * and the single-offer URL; null until that method is called.
     */
    String videoOrientation;
    Activity activity;
    String appId;
    String clientId;
    String secretKey;
    /**
     * Placement sent with impression reports; it becomes POPUP_APP_INSTALL only through setAdType.
     */
    private AdPlacement popupType;
    WeltarenGetPointsListener getPointsListener;
    WeltarenCacheListener cacheListener;
    /**
     * Chooses the request route: VIDEO may go to the RTB exchange, APP_INSTALL picks its endpoint
     * by incentive mode, and show() skips impression reporting for VIDEO.
     */
    WeltarenAdType adType;
    /**
     * Only the RTB request body reads these params; the single-offer URL does not include them.
     */
    JSONObject customParams;
    /**
     * Boxed so that null means unset, in which case the single-offer request sends no age.
     */
    Integer userAge;
    String userGender;
    private String level;
    private AnimationType animationType;

    /**************** Constructors ****************/

    WeltarenPopupAd(Activity parentActivity, String appId, boolean isIncentivized) {
        // Kept as the context for every request, image cache call and activity launch that
        // follows.
        this.activity = parentActivity;
        // The App ID is normalized here, while setAppId later stores its argument unchanged.
        this.appId = ClientPrefs.normalizeAppId(appId);
        this.isIncentivized = isIncentivized;
        // Starting as consumed means show() cannot accept data until a load finishes and clears
        // the flag.
        this.adConsumed = true;
        this.popupType = AdPlacement.POPUP_NOT_SPECIFIED;
        this.handler = new Handler();
        this.expirationRunnable = new Runnable() {
            @Override
            public void run() {
                expired = true;
            }
        };


        // The listener installed below is how a VAST load reports readiness, because handleOffers
        // leaves adConsumed untouched on the VAST branch.
        vastManager = VastVideoController.getInstance();
        vastManager.setContext(activity);
        vastManager.setListener(new VastVideoController.VastVideoListener() {
            @Override
            public void onVideoReady() {
                // For VAST offers this callback, not handleOffers, clears adConsumed, so show()
                // accepts the video only after the controller reports it ready.
                adConsumed = false;
                if (WeltarenPopupAd.this.cacheListener != null) {
                    WeltarenPopupAd.this.cacheListener.onReady();
                }
            }

            @Override
            public void onVideoStarted() {
            }

            @Override
            public void onVideoError(int errorCode) {
                // Errors and closes both release the shared UI flag so a later show() is not
                // refused as already showing.
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }

            @Override
            public void onVideoClosed() {
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }

            @Override
            public void onVideoCompleted() {
                // A finished video moves on to the end card instead of closing.
                vastManager.showEndCard();

            }
        });
        nonIncentivizedVideo = false;
    }

    //Gets the ad from backend
    public void get() {
        // Resets Ad Expiration data
        resetExpirationState();
        // Start the expiration timer so the ad will expire in 30 min
        startExpirationTimer();

        // Mark the ad as available once it has been loaded
        CompletionCallback internalGetHelperListener = new CompletionCallback() {
            // Runs when loading finishes; get() only marks the ad available and leaves playing to
            // a later show() call.
            @Override
            public void onComplete() {
                adConsumed = false;
            }
        };

        // Request a precached ad without streaming
        requestOffer(internalGetHelperListener, true, false);
    }

    /**
     * Shared loader for get() and getAndShow(). The callback runs when assets are ready,
     * requestPrecached is only sent in the single-offer URL, and shouldStream selects between the
     * two inline VAST load calls. All work starts only after VerificationManager hands back an
     * advertiser ID.
     */
    private void requestOffer(final CompletionCallback internalGetAndShowHelperListener, final boolean requestPrecached, final boolean shouldStream) {
        VerificationManager.verify(activity, appId, new SimpleCallback() {
            @Override
            public void onMessage(String advertiserId) {
                // Resolves the client ID through ClientPrefs using the current value as input and
                // stores the result, so every request below uses the resolved value.
                setClientId(ClientPrefs.getClientId(activity, clientId));

                // Init aggregator manager with all prerequisites for the process
                GetPointsManager.getInstance().setParameters(getPointsListener, appId, clientId, advertiserId, secretKey);

                // Only VIDEO ads with RTB enabled go to the exchange; APP_INSTALL, VIDEO without
                // RTB and an unset ad type all use the single-offer feed.
                if (adType == WeltarenAdType.VIDEO && GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED) {
                    requestRtbAd(advertiserId, shouldStream);
                } else {
                    requestSingleOffer(advertiserId);
                }
            }

            @Override
            public void onDone() {
                ProgressDialogHelper.dismiss();
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }

            private void requestRtbAd(String advertiserId, boolean shouldStream) {
                Logger.logMessage("Getting ad from RTB exchange..", 0);

                // customParams reaches the server only through this body, together with the
                // orientation and the non-incentive flag.
                String requestBody = new OpenRTBRequest().getRequestBody(activity, advertiserId, appId, customParams, OpenRTBRequest.REQUEST_AD_TYPE_WELTAREN_VIDGET, videoOrientation, nonIncentivizedVideo).toString();
                Logger.logMessage("RTB request body = " + requestBody, 0);

                String requestUrl = WeltarenConfig.getRtbBidUrl();
                // Puts the app ID into the bid URL at the placeholder token; if the configured URL
                // has no such token, replace returns it unchanged.
                String rtbUrlWithAppToken = requestUrl.replace(OpenRTBRequest.RTB_URL_TOKEN_PLACEHOLDER, appId);
                Logger.logMessage("RTB request url = " + rtbUrlWithAppToken, 0);

                // Captured once before posting, so the response handlers report to the listener
                // that was registered when the request started.
                final WeltarenEventListener eventListener = Weltaren.getEventListener();

                NetworkHelper.postAsync(activity, rtbUrlWithAppToken, requestBody, "application/json", new NetworkHelper.PostResultListener() {
                    @Override
                    public void onResponse(String response) {
                        Logger.logMessage("RTB request successful. Response = " + response, 0);

                        // An empty body is reported as no fill rather than a server error, and
                        // offerJson keeps its previous value.
                        if (TextUtils.isEmpty(response)) {
                            if (eventListener != null) {
                                eventListener.onError(WeltarenError.API_ERROR_NO_OFFERS);
                            }
                            ProgressDialogHelper.dismiss();
                            return;
                        }

                        JSONObject jsonData = null;
                        try {
                            jsonData = new JSONObject(response);
                            // Stored before handleOffers checks it, so even a response without
                            // offers replaces the earlier data.
                            offerJson = jsonData;
                            handleOffers(jsonData, shouldStream);
                        } catch (JSONException e) {
                            Logger.logMessage("RTB response JSON problem. Exception = " + e.getLocalizedMessage(), 0);
                            if (eventListener != null) {
                                eventListener.onError(WeltarenError.API_ERROR_SERVER);
                            }
                            ProgressDialogHelper.dismiss();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.logMessage("RTB request failed. Exception = " + e.getLocalizedMessage(), 0);
                        if (eventListener != null) {
                            eventListener.onError(WeltarenError.API_ERROR_SERVER);
                        }
                        ProgressDialogHelper.dismiss();
                    }
                });
            }

            private void requestSingleOffer(String advertiserId) {

                // Defaults to the incentivized single-offer URL, which also serves an unset or
                // other ad type, sent with a null type string.
                String requestedUrlFormat = WeltarenConfig.singleOfferUrl;
                String adTypeString = null;
                if (adType == WeltarenAdType.VIDEO) {
                    adTypeString = "VIDEO";
                    requestedUrlFormat = WeltarenConfig.singleOfferUrl;
                } else if (adType == WeltarenAdType.APP_INSTALL) {
                    adTypeString = "APP_INSTALL";
                    // Only app-install ads have a separate non-incentivized endpoint; VIDEO uses
                    // the same URL in both modes.
                    requestedUrlFormat = (isIncentivized) ? WeltarenConfig.singleOfferUrl : WeltarenConfig.nonIncentSingleUrl;
                }

                AdRequestBuilder requestBuilder = new AdRequestBuilder(activity, requestedUrlFormat);

                // requestPrecached goes into the URL here; get() passes true and getAndShow()
                // passes whether RTB is enabled.
                requestBuilder.setAdType(adTypeString)
                        .setAppId(appId)
                        .setClientId(clientId)
                        .setGender(userGender)
                        .setAdvertiserId(advertiserId)
                        .setDeviceDescription(CacheDirResolver.getDeviceDescription())
                        .setManufacturer(CacheDirResolver.getManufacturer())
                        .setScreenDimensions(ScreenUtils.getScreenSize(activity))
                        .setMccMnc(CacheDirResolver.getMccMnc(activity))
                        .setPreCached(requestPrecached)
                        .setRequestedOrientation(videoOrientation)
                        .setNonIncentVideo(nonIncentivizedVideo);
                // Age is optional; null leaves it out of the URL.
                if (userAge != null) {
                    requestBuilder.setAge(userAge);
                }

                String finalURL = requestBuilder.build();

                Logger.logMessage("Show single offer finalURL: " + finalURL, 0);

                // The callback stores the filtered feed and passes it to handleOffers with the
                // stream mode chosen by the caller.
                fetchSingleOffer(
                        activity,
                        finalURL,
                        appId,
                        clientId,
                        isIncentivized,
                        adType,
                        new JsonCallback() {
                            @Override
                            public void onJsonReceived(JSONObject jsonData) {
                                offerJson = jsonData;
                                handleOffers(jsonData, shouldStream);
                            }
                        });
            }

            // Fetches the built URL. Non-app-install feeds pass through unchanged, while
            // app-install feeds are narrowed to one offer that OfferFeeds.findValidOffer accepts,
            // with at most one retry.
            private void fetchSingleOffer(final Activity parentActivity,
                                          final String url,
                                          final String appId,
                                          final String passedClientId,
                                          final boolean isIncentivised,
                                          final WeltarenAdType adType,
                                          final JsonCallback weltarenCacheListener
            ) {
                // Appended to the first URL to mark the retry as a consecutive call.
                final String CONSECUTIVE_FEED_CALL_SUFFIX = "&consecutive=1";
                NetworkHelper.fetchJsonAsync(parentActivity, url, new NetworkHelper.JsonResultListener() {
                    @Override
                    public void onSuccess(JSONObject originalJson) {
                        Logger.logMessage("ShowSingleOffer | Offer Json" + originalJson.toString(), 0);

                        if (!OfferFeeds.isAppInstallFeed(originalJson)) {
                            deliverOffer(weltarenCacheListener, originalJson);
                            return;
                        }

                        JSONObject validOffer = OfferFeeds.findValidOffer(parentActivity, originalJson);
                        if (validOffer == null) {
                            // Example: a first URL ending in ?a=1 is retried as
                            // ?a=1&consecutive=1.
                            String secondFeedFetchUrl = url + CONSECUTIVE_FEED_CALL_SUFFIX;

                            // If no valid offer was found, request the feed a second time
                            NetworkHelper.fetchJsonAsync(parentActivity, secondFeedFetchUrl, new NetworkHelper.JsonResultListener() {
                                @Override
                                public void onSuccess(JSONObject originalJson) {
                                    // The retry result is wrapped and delivered whatever
                                    // findValidOffer returns; there is no third attempt.
                                    JSONObject validOffer = OfferFeeds.findValidOffer(parentActivity, originalJson);
                                    originalJson = OfferFeeds.withSingleOffer(originalJson, validOffer);
                                    deliverOffer(weltarenCacheListener, originalJson);
                                }

                                @Override
                                public void onError(Exception e) {
                                    // A network failure on the retry ends the same way as one on
                                    // the first call.
                                    reportError(e);
                                }
                            });
                        } else {
                            originalJson = OfferFeeds.withSingleOffer(originalJson, validOffer);
                            deliverOffer(weltarenCacheListener, originalJson);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        reportError(e);
                    }
                });
            }

            // The progress dialog is dismissed as soon as feed JSON arrives, before any image
            // precaching or VAST loading starts.
            private void deliverOffer(JsonCallback weltarenCacheListener, JSONObject json) {
                ProgressDialogHelper.dismiss();
                weltarenCacheListener.onJsonReceived(json);
            }

            // Besides reporting, this also clears the UI flag, which the RTB error paths above
            // leave as it was.
            private void reportError(Exception e) {
                ProgressDialogHelper.dismiss();
                if (Weltaren.getEventListener() != null) {
                    Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
                }

                Logger.logException(e, 0);
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }

            // Works only on the first offer of the stored response. A VAST offer goes to
            // loadVastFeed and waits for the video controller, while any other offer is marked
            // ready at once and its images are precached before the callbacks fire.
            private void handleOffers(JSONObject jsonData, boolean shouldStream) {
                JSONArray offersArrayJSON = jsonData.optJSONArray("offers");

                // A missing offers array counts as a server error, while an empty array or a
                // non-object first entry below counts as no offers.
                if (offersArrayJSON == null) {
                    WeltarenEventListener eventListener = Weltaren.getEventListener();
                    if (eventListener != null) {
                        eventListener.onError(WeltarenError.API_ERROR_SERVER);
                    }

                    ProgressDialogHelper.dismiss();
                    // The replaced data holds no ad, so show() must refuse it.
                    adConsumed = true;
                    return;
                }

                // Only the first entry is used; optJSONObject returns null for an empty array.
                JSONObject jsonOffer = offersArrayJSON.optJSONObject(0);
                if (jsonOffer == null) {
                    WeltarenEventListener eventListener = Weltaren.getEventListener();
                    if (eventListener != null) {
                        eventListener.onError(WeltarenError.API_ERROR_NO_OFFERS);
                    }
                    ProgressDialogHelper.dismiss();
                    adConsumed = true;
                    return;
                }

                // VAST offers leave adConsumed as it was; onVideoReady clears it once the
                // controller has the video.
                if (jsonOffer.optBoolean("vastPrecached", false)) {
                    Logger.logMessage("Precaching new Vast Video!", 0);
                    loadVastFeed(jsonOffer, shouldStream, internalGetAndShowHelperListener);
                    // Saved after the load is started; show() fires it only when RTB is enabled.
                    winUrl = jsonData.optString("nurl");
                } else {
                    // Cleared before the images are cached, so a show() that comes before
                    // precaching ends is not refused.
                    adConsumed = false;
                    // Precache all remaining assets ..
                    if (isIncentivized) {
                        // Incentivized ad format
                        WeltarenPopupAd.precacheIncentivized(activity, jsonOffer, cacheListener, internalGetAndShowHelperListener);
                    } else {
                        // Non-incentivized ad format
                        precacheNonIncentivized(activity, jsonOffer, cacheListener, internalGetAndShowHelperListener);
                    }
                }
            }
        });
    }

    /**
     * With RTB enabled the VAST document arrives inline in vastFeed; otherwise the offer carries a
     * vastUrl that the controller fetches itself.
     */
    private void loadVastFeed(JSONObject jsonOffer,
                              boolean shouldStream,
                              CompletionCallback internalGetAndShowHelperListener
    ) {
        if (GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED) {
            String directVastFeed = jsonOffer.optString("vastFeed", null);
            if (!TextUtils.isEmpty(directVastFeed)) {
                // The inline feed is unescaped before it is handed to the controller.
                String unescapedVastFeed = StringUtils.unescape(directVastFeed);
                // get() passes false and takes loadVideoWithDataAndCache, while getAndShow()
                // passes true and takes loadVideoWithData.
                if (!shouldStream) {
                    vastManager.loadVideoWithDataAndCache(unescapedVastFeed, internalGetAndShowHelperListener);
                } else if (shouldStream) {
                    vastManager.loadVideoWithData(unescapedVastFeed, internalGetAndShowHelperListener);
                }
            } else {
                // An RTB offer marked vastPrecached but without a vastFeed is reported as a server
                // error and nothing is loaded, so no ready callback fires.
                WeltarenEventListener eventListener = Weltaren.getEventListener();
                if (eventListener != null) {
                    eventListener.onError(WeltarenError.API_ERROR_SERVER);
                }

                ProgressDialogHelper.dismiss();
            }
        } else {
            String vastFeedUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("vastUrl"));
            // A fetched document's video is cached before it plays, whether or not the ad streams.
            vastManager.getVideoFromUrl(vastFeedUrl, internalGetAndShowHelperListener);
        }
    }

    /**
     * Shows the ad that was loaded by get().
     */
    public void show() {
        // While the controller is still precaching VAST, showing falls back to getAndShow(), which
        // starts a new request and shows that result instead.
        if (VastVideoController.getInstance().isVastPrecaching()) {
            getAndShow();
            return;
        }

        // Checked before the expiry reset below, so an expired ad keeps failing here until get()
        // or getAndShow() resets the state.
        if (expired) {
            Logger.logMessage("Not showing popup, Cached ad expired.", 0);

            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_EXPIRED);
            }
            return;
        }

        // Resets Ad Expiration data
        resetExpirationState();

        // With no loaded data at all, the error reported is the missing-cache-listener code.
        if (offerJson == null) {
            Logger.logMessage("Weltaren Popup data object was not set, the get() method must finish its work before calling show(). Consider using getAndShow().", 0);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_CACHE_LISTENER);
            }
            return;
        }

        if (GlobalState.sUIState == GlobalState.UiState.SHOWING_AD) {
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
            }
            return;
        }

        if (adConsumed) {
            Logger.logMessage("Weltaren Popup ad was already consumed. Please fetch a new ad before requesting ad show.", 0);
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED);
            }
            return;
        }

        // Both flags are set before playback starts, so a second show() during this one is refused
        // by the checks above.
        GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;
        adConsumed = true;

        // handleOffers sets adConsumed whenever it stores a response without a first offer, which
        // keeps show() from reaching these reads for such data.
        JSONArray offersArrayJSON = offerJson.optJSONArray("offers");
        JSONObject jsonOffer = offersArrayJSON.optJSONObject(0);

        if (jsonOffer.optBoolean("vastPrecached", false)) {
            String videoTitle = jsonOffer.optString("subtitle");
            // Rewards default to 0 when the offer omits credits or currencyAmount.
            double videoPointsReward = jsonOffer.optDouble("credits", 0);
            double videoCurrencyReward = jsonOffer.optDouble("currencyAmount", 0);
            vastManager.playFullScreen(videoTitle, nonIncentivizedVideo, videoPointsReward, videoCurrencyReward);

            // The win notice is sent only for RTB loads, right after playback is requested.
            if (GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED) {
                fireWinUrl();
            }

        } else {
            // A null or unlisted animation type yields null, and openOffer then picks its own
            // default for app-install popups.
            final WeltarenAnimation actualAnimation = createAnimation(activity, animationType);
            openOffer(activity, actualAnimation, appId, clientId, isIncentivized, offerJson, nonIncentivizedVideo);
        }

        final String notSeenAds = "";
        // Impressions are reported for every type but VIDEO, including an unset ad type; a missing
        // adId throws from getInt and is only logged.
        if (adType != WeltarenAdType.VIDEO) {
            try {
                String adId = String.valueOf(jsonOffer.getInt("adId"));
                ImpressionReporter.reportImpressions(activity, appId, clientId, adId, notSeenAds, popupType);

            } catch (Exception e) {
                Logger.logMessage("Failed reporting: " + e.getLocalizedMessage(), 0);
            }
        }
    }

    /**
     * Retrieves an ad and plays it as soon as it is loaded.
     */
    public void getAndShow() {
        // The ad loaded here is fresh, so an earlier ad's expiry does not apply to it.
        resetExpirationState();

        // The dialog stays up until feed JSON, an error, or the completion callback below
        // dismisses it.
        ProgressDialogHelper.show(activity);
        // With RTB enabled the single-offer request is marked precached; this flag does not change
        // the RTB route itself.
        boolean showVast = GlobalState.sOpenRTBState == GlobalState.OpenRTBState.ENABLED;

        // Request popup data
        requestOffer(new CompletionCallback() {
            @Override
            public void onComplete() {
                ProgressDialogHelper.dismiss();
                // Now play the popup that was loaded
                adConsumed = false;
                // No expiry timer is started for this load, so the expiry check in show() cannot
                // refuse it.
                WeltarenPopupAd.this.show();
            }
        }, showVast, true);
    }

    /**
     * Launches the non-video popup for the first offer, reading the credit labels and credit image
     * from the top level of the response. A missing field or a bad cast ends in the catch below
     * with a server error.
     */
    private static void openOffer(Activity parentActivity, WeltarenAnimation animation, String appId, String passedClientId, boolean isIncentivised, JSONObject json, boolean nonIncentVideoRequested) {
        try {
            JSONArray offers = json.getJSONArray("offers");
            String creditsSingular = json.getString("creditsSingular");
            String creditsPlural = json.getString("creditsPlural");
            String creditImgUrl = NetworkUtils.applyUrlPrefixIfNeeded(json.getString("creditsUrlImg"));
            if (offers.length() > 0) {
                // The cast throws if the first entry is not a JSONObject, which the catch turns
                // into a server error.
                JSONObject jsonOffer = (JSONObject) offers.get(0);
                WeltarenOffer offer = new WeltarenOffer(jsonOffer, creditsSingular, creditsPlural, creditImgUrl);

                if (offer.getType() == WeltarenAdType.APP_INSTALL) {
                    Logger.logMessage("APP_INSTALL", 0);
                    Intent showOfferIntent;
                    if (isIncentivised) {
                        showOfferIntent = new Intent(parentActivity, OfferIncentiveAppDescrptionPopupActivity.class);
                    } else {
                        showOfferIntent = new Intent(parentActivity, OfferNonIncentiveAppDescrptionPopupActivity.class);
                    }

                    Bundle extras = new Bundle();
                    extras.putParcelable("OFFER_EXTRA", offer);
                    extras.putString("APP_ID_EXTRA", appId);
                    extras.putString("CLIENT_ID_EXTRA", passedClientId);

                    // The layout extra is added only when the key exists; a value that is not a
                    // number becomes -1.
                    boolean jsonHasPreferredImgLayout = jsonOffer.has("preferredImgLayout");
                    if (jsonHasPreferredImgLayout) {
                        int preferredImgLayout = jsonOffer.optInt("preferredImgLayout", -1);
                        extras.putInt("IS_PREFERRED_IMG_LAYOUT_EXTRA", preferredImgLayout);
                    }

                    // Without a configured animation, incentivized popups use the scale animation
                    // and non-incentivized ones the fade-in.
                    if (animation != null) {
                        extras.putParcelable("ANIMATION_EXTRA", animation);
                    } else {
                        if (isIncentivised) {
                            extras.putParcelable("ANIMATION_EXTRA", new WeltarenScaleAnimation(parentActivity));
                        } else {
                            extras.putParcelable("ANIMATION_EXTRA", new WeltarenFadeInAnimation());
                        }
                    }

                    showOfferIntent.putExtras(extras);
                    parentActivity.startActivity(showOfferIntent);
                } else if (offer.getType() == WeltarenAdType.VIDEO) {
                    // Video offers pass the animation as given, possibly null, and send the ad
                    // type's ordinal instead of the enum.
                    OfferPopupActivity.openPopupIntent(
                            parentActivity,
                            animation,
                            appId,
                            passedClientId,
                            offer.getUrl(),
                            offer.getType().ordinal(),
                            offer.getAdId(),
                            offer.getPackageName(),
                            nonIncentVideoRequested);
                }
            } else {
                // An empty offers array releases the UI flag that show() set.
                Logger.logMessage("No Offers !!!!", 0);
                if (Weltaren.getEventListener() != null) {
                    Weltaren.getEventListener().onError(WeltarenError.API_ERROR_NO_OFFERS);
                }
                GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }
        } catch (Exception e) {
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
            }
            Logger.logException(e, 0);
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        }
    }

    /**
     * Fires the stored win URL once; the field is cleared after success or failure, so a later
     * call only logs.
     */
    private void fireWinUrl() {
        if (TextUtils.isEmpty(winUrl)) {
            Logger.logMessage("RTB Win url | Trying to fire empty url string.", 0);
            return;
        }
        NetworkHelper.fetchStringAsync(activity, winUrl, new NetworkHelper.StringResultListener() {
            @Override
            public void onSuccess(String response) {
                Logger.logMessage("RTB Win url | Win url fired. Response: " + response, 0);
                winUrl = null;
            }

            @Override
            public void onError(Exception e) {
                Logger.logMessage("RTB Win url | Win url failed firing. exception: " + e.getLocalizedMessage(), 0);
                winUrl = null;
            }
        });
    }

    /**
     * Clears the expired flag and drops any pending timer, so get()'s reset followed by
     * startExpirationTimer leaves exactly one pending expiry.
     */
    private void resetExpirationState() {
        expired = false;
        cancelExpirationTimer();
    }

    /**
     * Maps the three handled animation types to new instances; null and any other value give null.
     */
    private WeltarenAnimation createAnimation(Activity parentActivity, AnimationType animation) {
        if (animation == null) {
            return null;
        }

        WeltarenAnimation actualAnimation;
        switch (animation) {
            case SLIDE:
                actualAnimation = new WeltarenSideSlideAnimation(parentActivity);
                break;
            case ROTATE:
                actualAnimation = new WeltarenRotateAnimation(parentActivity);
                break;
            case SCALE:
                actualAnimation = new WeltarenScaleAnimation(parentActivity);
                break;
            default:
                actualAnimation = null;
                break;
        }
        return actualAnimation;
    }

    private void startExpirationTimer() {
        // 1,800,000 ms is 30 × 60 × 1000, the 30 minutes after which show() reports the ad as
        // expired.
        handler.postDelayed(expirationRunnable, 1800000);
    }

    private void cancelExpirationTimer() {
        try {
            // Wrapped so a failure is logged instead of stopping get(), show() or getAndShow(),
            // which all reset the expiry through here.
            handler.removeCallbacks(expirationRunnable);
        } catch (Exception e) {
            Logger.logMessage("VideoExpirationHandler.removeCallbacks | error: " + e.getMessage(), 0);
        }
    }



    /**************** Setter Methods ****************/

    /**
     * Allows you to update your App ID during runtime.
     *
     * @param appId the App ID.
     * @return the popup itself for further function chaining.
     */

    public WeltarenPopupAd setAppId(String appId) {
        // Stored as given, without the normalization the constructor applies.
        this.appId = appId;
        return this;
    }

    /**
     * Allows you to update your Client ID.
     *
     * @param clientId the Client ID
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setClientId(String clientId) {
        // requestOffer overwrites this with what ClientPrefs.getClientId returns for it, so the
        // stored value may change on each load.
        this.clientId = clientId;
        return this;
    }

    /**
     * Allows you to update your custom params.
     *
     * @param customParams the reference for a JSON object that defines your custom params.
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setCustomParams(JSONObject customParams) {
        // Only the RTB request body reads these params.
        this.customParams = customParams;
        return this;
    }

    /**
     * Sets the given user status for this popup.
     *
     * @param usrStat the user's current status in the app.
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setUsrStat(String usrStat) {
        this.usrStat = usrStat;
        return this;
    }

    /**
     * Sets the given user level for this popup.
     *
     * @param level the user's current level in the app.
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setLevel(String level) {
        this.level = level;
        return this;
    }

    /**
     * Only APP_INSTALL changes popupType; other types leave it as it was, so switching back from
     * APP_INSTALL keeps the app-install placement.
     */
    protected WeltarenPopupAd setAdType(WeltarenAdType weltarenAdType) {
        this.adType = weltarenAdType;

        if (adType == WeltarenAdType.APP_INSTALL) {
            this.popupType = AdPlacement.POPUP_APP_INSTALL;
        }
        return this;
    }

    public WeltarenPopupAd setWeltarenAdType(WeltarenAdType weltarenAdType) {
        // Public alias of setAdType.
        return setAdType(weltarenAdType);
    }

    public WeltarenPopupAd setIsIncentivized(boolean isIncentivized) {
        // Read both at request time and when the popup opens, so changing it between get() and
        // show() can pick a popup activity that differs from the endpoint and precache routine
        // used for the load.
        this.isIncentivized = isIncentivized;
        return this;
    }

    /**
     * Sets the type of animation that the popup should use.
     *
     * @param animationType the type of animation.
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setAnimationType(AnimationType animationType) {
        // Turned into an animation object only inside show().
        this.animationType = animationType;
        return this;
    }

    /**
     * Sets the get points listener for this popup.
     *
     * @param getPointsListener the listener to notify you of the user's points and other events.
     * @param secretKey         the secret key to retrieve the user's points from our servers with.
     */
    public WeltarenPopupAd setGetPointsListener(WeltarenGetPointsListener getPointsListener, String secretKey) {
        // Both values are handed to GetPointsManager at the start of every load.
        this.getPointsListener = getPointsListener;
        this.secretKey = secretKey;
        return this;
    }

    /**
     * Sets the {@link com.weltaren.model.WeltarenCacheListener} that is notified through
     * {@code onReady()} when this popup is ready to play.
     *
     * @param weltarenCacheListener the listener to notify when the ad assets are loaded
     * @return the popup itself for further function chaining.
     */
    public WeltarenPopupAd setWeltarenCacheListener(WeltarenCacheListener weltarenCacheListener) {
        // Notified after image precaching ends or, for VAST offers, when the video controller
        // reports ready.
        this.cacheListener = weltarenCacheListener;
        return this;
    }

    /**
     * Method that enable the user to know what age the api got set
     *
     * @return the age.
     */
    public Integer getUserAge() {
        return userAge;
    }

    /**
     * Method that enable the user to set his age.
     *
     * @param userAge the age.
     * @return the popup itself.
     */
    public WeltarenPopupAd setUserAge(int userAge) {
        // Stored boxed; once an age is set, these setters offer no way to clear it back to null.
        this.userAge = userAge;
        return this;
    }

    /**
     * Method that enable the user to get what gender as set already
     *
     * @return the gender.
     */
    public String getUserGender() {
        return userGender;
    }

    /**
     * Method that enable the user to set a gender.
     *
     * @param userGender the user's gender
     * @return the popup itself.
     */
    public WeltarenPopupAd setUserGender(String userGender) {
        // Sent with the single-offer request only.
        this.userGender = userGender;
        return this;
    }


    /**************** Helper Methods ****************/

    static void precacheIncentivized(final Activity activity, final JSONObject jsonOffer,
                                     final WeltarenCacheListener cacheListener,
                                     final CompletionCallback internalGetCacheListener) {
        // A null offer ends with a no-offers error and no ready callbacks; handleOffers itself
        // never passes null.
        if (jsonOffer == null) {
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.API_ERROR_NO_OFFERS);
            }
            Logger.logMessage("Weltaren Popup Ad: No offers.", 0);
            ProgressDialogHelper.dismiss();
            return;
        }

        Logger.logMessage("Precaching incentivized ad..", 0);
        // The preferred layout decides which artwork is cached along with the square icon; an
        // invalid ordinal skips all image caching.
        final int preferredImageType = jsonOffer.optInt("preferredImgLayout");
        final String iconImageUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkSqr"));

        Logger.logMessage("Precaching " + preferredImageType, 0);
        Logger.logMessage("Precaching " + iconImageUrl, 0);

        if (ImageLayout.isValidOrdinal(preferredImageType)) {
            final ImageLayout imageLayout = ImageLayout.fromOrdinal(preferredImageType);
            String preferredImageFormatUrl = null;
            switch (imageLayout) {
                case LONG:
                    preferredImageFormatUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkLong"));
                    break;
                case WIDE:
                    preferredImageFormatUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkWide"));
                    break;
                case SQUARE:
                    preferredImageFormatUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkSqrNotIcon"));
                    break;
                default:
                    break;
            }

            // A layout with no matching artwork URL is reported ready without caching the icon
            // either.
            if (TextUtils.isEmpty(preferredImageFormatUrl)) {
                notifyCacheReady(cacheListener, internalGetCacheListener);
                return;
            }

            // The preferred image is cached first and the icon second; readiness is reported after
            // both attempts, whether they succeed or fail.
            AssetCache.getAndCacheTempBitmap(activity, preferredImageFormatUrl, NetworkUtils.getLastPathSegment(preferredImageFormatUrl), new BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap responseBitmap) {
                    Logger.logMessage("Precaching: preferredImageType success", 0);

                    AssetCache.getAndCacheTempBitmap(activity, iconImageUrl, NetworkUtils.getLastPathSegment(iconImageUrl), new BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap responseBitmap) {
                            Logger.logMessage("Precaching: iconImageUrl success", 0);

                            notifyCacheReady(cacheListener, internalGetCacheListener);
                        }

                        @Override
                        public void onBitmapError() {
                            Logger.logMessage("Precaching: iconImageUrl fail", 0);
                            notifyCacheReady(cacheListener, internalGetCacheListener);
                        }
                    }, null);
                }

                @Override
                public void onBitmapError() {
                    Logger.logMessage("Precaching: preferredImageType fail", 0);

                    notifyCacheReady(cacheListener, internalGetCacheListener);
                }
            }, null);
        } else {
            notifyCacheReady(cacheListener, internalGetCacheListener);
        }
    }

    /**
     * The public listener hears first, then the internal callback, which from getAndShow() calls
     * show(), and the dialog is dismissed last.
     */
    private static void notifyCacheReady(WeltarenCacheListener cacheListener, CompletionCallback internalGetCacheListener) {
        if (cacheListener != null) {
            cacheListener.onReady();
        }

        if (internalGetCacheListener != null) {
            internalGetCacheListener.onComplete();
        }

        ProgressDialogHelper.dismiss();
    }

    /**
     * Caches the icon first, then the large square artwork; the large image is attempted even when
     * the icon fails.
     */
    void precacheNonIncentivized(
            final Activity activity,
            final JSONObject jsonOffer,
            final WeltarenCacheListener weltarenCacheListener,
            final CompletionCallback internalGetCacheListener) {
        if (jsonOffer == null) {
            if (Weltaren.getEventListener() != null) {
                Weltaren.getEventListener().onError(WeltarenError.API_ERROR_NO_OFFERS);
            }
            Logger.logMessage("Weltaren Popup Ad: No offers.", 0);
            ProgressDialogHelper.dismiss();
            return;
        }

        Logger.logMessage("Precaching non incentivized ad..", 0);
        String largeImageUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkSqrNotIcon"));
        final String iconImageUrl = NetworkUtils.applyUrlPrefixIfNeeded(jsonOffer.optString("artworkSqr"));

        if (!largeImageUrl.contains("https:") && !largeImageUrl.contains("http:")) {
            largeImageUrl = "https:" + largeImageUrl;
        }
        final String finalLargeImageUrl = largeImageUrl;

        Logger.logMessage("Precaching " + iconImageUrl, 0);
        Logger.logMessage("Precaching " + finalLargeImageUrl, 0);

        // Any .gif in the URL, including in a query string, sends the large image through the file
        // cache instead of the bitmap cache.
        final boolean isGifOffer = finalLargeImageUrl.contains(".gif");
        AssetCache.getAndCacheTempBitmap(activity, iconImageUrl, NetworkUtils.getLastPathSegment(iconImageUrl), new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                precacheLargeImage(isGifOffer, activity, weltarenCacheListener, internalGetCacheListener, finalLargeImageUrl);
            }

            @Override
            public void onBitmapError() {
                Logger.logMessage("Precaching: iconImageUrl fail", 0);
                precacheLargeImage(isGifOffer, activity, weltarenCacheListener, internalGetCacheListener, finalLargeImageUrl);
            }
        }, null);
    }

    /**
     * Each outcome of either cache call, success or failure, marks the ad ready the same way
     * notifyCacheReady does.
     */
    void precacheLargeImage(boolean isGifOffer, Activity activity, final WeltarenCacheListener weltarenCacheListener, final CompletionCallback internalGetCacheListener, final String finalLargeImageUrl) {
        if (isGifOffer) {
            AssetCache.getAndCacheTempFile(activity, finalLargeImageUrl, NetworkUtils.getLastPathSegment(finalLargeImageUrl), new ResponseHandler() {
                @Override
                public void onStreamReceived(InputStream is) {
                    Logger.logMessage("Precaching: finalLargeImageUrl success", 0);

                    if (weltarenCacheListener != null) {
                        weltarenCacheListener.onReady();
                    }

                    if (internalGetCacheListener != null) {
                        internalGetCacheListener.onComplete();
                    }

                    ProgressDialogHelper.dismiss();
                }

                @Override
                public void onStringReceived(String error) {
                    Logger.logMessage("Precaching: finalLargeImageUrl fail", 0);

                    if (weltarenCacheListener != null) {
                        weltarenCacheListener.onReady();
                    }

                    if (internalGetCacheListener != null) {
                        internalGetCacheListener.onComplete();
                    }

                    ProgressDialogHelper.dismiss();
                }
            });
        } else {
            // This branch caches with the popup's own activity rather than the activity argument;
            // the shown caller passes that same activity.
            AssetCache.getAndCacheTempBitmap(WeltarenPopupAd.this.activity, finalLargeImageUrl, NetworkUtils.getLastPathSegment(finalLargeImageUrl), new BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap responseBitmap) {
                    Logger.logMessage("Precaching: finalLargeImageUrl success", 0);

                    if (weltarenCacheListener != null) {
                        weltarenCacheListener.onReady();
                    }

                    if (internalGetCacheListener != null) {
                        internalGetCacheListener.onComplete();
                    }

                    ProgressDialogHelper.dismiss();
                }

                @Override
                public void onBitmapError() {
                    Logger.logMessage("Precaching: finalLargeImageUrl fail", 0);

                    if (weltarenCacheListener != null) {
                        weltarenCacheListener.onReady();
                    }

                    if (internalGetCacheListener != null) {
                        internalGetCacheListener.onComplete();
                    }

                    ProgressDialogHelper.dismiss();
                }
            }, null);
        }
    }


    public WeltarenPopupAd requestVideoOrientation(VideoOrientation orientation) {
        // Stores the orientation's string value, which the next request on either route sends.
        videoOrientation = orientation.getVal();
        return this;
    }
}
