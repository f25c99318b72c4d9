package com.weltaren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltaren.util.ClientPrefs;
import com.weltaren.view.ProgressDialogHelper;
import com.weltaren.view.carousel.CarouselActivity;

/**
 * Carousel ad request. getAndShow loads the ad first, then opens CarouselActivity with the values
 * set through the chained setters below.
 */
public class WeltarenCarouselAd {
    private String customParams;
    private String usrStat;
    private String level;
    private Integer userAge;
    private String userGender;

    private String appId;
    private String clientId;
    private WeltarenGetPointsListener getPointsListener;
    private String secretKey;

    private Activity activity;

    /**
     * appId may be replaced later through setAppId; the activity hosts the loading dialog and
     * starts the carousel.
     */
    public WeltarenCarouselAd(Activity parentActivity, String appId) {
        activity = parentActivity;
        this.appId = appId;
    }

    public void getAndShow() {
        // A second request while an ad is showing resets the state and reports an error
        if (GlobalState.sUIState == GlobalState.UiState.SHOWING_AD) {
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            if (Weltaren.eventListener != null) {
                Weltaren.eventListener.onError(WeltarenError.API_ERRROR_ALREADY_SHOWING_OFFER);
            }
            return;
        }
        // Set before the asynchronous load, so another call made while loading also hits the guard
        // above. Only the failure callback here resets it.
        GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;

        ProgressDialogHelper.show(activity);
        // The resolved id is used for loading, the points request and the carousel extras.
        final String finalAppId = ClientPrefs.normalizeAppId(appId);

        VerificationManager.verify(
                activity,
                finalAppId,
                new SimpleCallback() {
                    @Override
                    public void onMessage(String advertiserId) {
                        // Resolved once, so the points request and the carousel both get the same
                        // client id.
                        final String passedClientId = ClientPrefs.getClientId(activity, clientId);

                        // Points are requested only when a listener was set; the secret key is the
                        // one given with that listener.
                        if (getPointsListener != null) {
                            GetPointsManager.getInstance().setParameters(getPointsListener,
                                    finalAppId,
                                    passedClientId,
                                    advertiserId,
                                    secretKey);
                        }

                        // The dialog is hidden before the carousel activity is started.
                        ProgressDialogHelper.dismiss();

                        launchCarouselActivity(finalAppId, passedClientId, advertiserId);
                    }

                    @Override
                    public void onDone() {
                        ProgressDialogHelper.dismiss();
                        // Resetting the status lets the next getAndShow proceed; no listener is
                        // notified of this failure.
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
                    }
                });
    }

    private void launchCarouselActivity(String finalAppId, String passedClientId, String advertiserId) {
        Intent intent = new Intent(activity, CarouselActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("APP_ID_EXTRA", finalAppId);
        bundle.putString("CLIENT_ID_EXTRA", passedClientId);
        bundle.putString("ADVERTISER_ID_EXTRA", advertiserId);
        bundle.putString("CUSTOM_PARAMS_EXTRA", customParams);
        bundle.putString("USR_STAT_EXTRA", usrStat);
        bundle.putString("LEVEL_EXTRA", level);
        bundle.putString("USER_GENDER_EXTRA", userGender);
        // Age is put only when set, so the receiver sees it as absent rather than as a default
        // number. Null strings above are stored as null extras.
        if (userAge != null) {
            bundle.putInt("USER_AGE_EXTRA", userAge);
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     *
     * @param appId application id (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     *
     * @param clientId client id used to track the user's actions (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    /**
     *
     * @param customParams additional custom parameters (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setCustomParams(String customParams) {
        this.customParams = customParams;
        return this;
    }

    /**
     *
     * @param usrStat an additional variable called "usrStat" (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setUsrStat(String usrStat) {
        this.usrStat = usrStat;
        return this;
    }

    /**
     *
     * @param level the user's current level (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setLevel(String level) {
        this.level = level;
        return this;
    }

    /**
     *
     * @param getPointsListener Custom implemented {@link WeltarenGetPointsListener} to be notified about points (not required)
     * @param secretKey Weltaren secretKey
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setGetPointsListener(WeltarenGetPointsListener getPointsListener, String secretKey) {
        // Listener and secret key are always replaced together.
        this.getPointsListener = getPointsListener;
        this.secretKey = secretKey;
        return this;
    }

    /**
     *
     * @param userAge user's age (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setUserAge(Integer userAge) {
        this.userAge = userAge;
        return this;
    }

    /**
     *
     * @param userGender user's gender (not required)
     * @return {@link WeltarenCarouselAd}
     */
    public WeltarenCarouselAd setUserGender(String userGender) {
        this.userGender = userGender;
        return this;
    }
}
