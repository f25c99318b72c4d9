/*
 * Hosts the offer wall in a SlidingPaneLayout: a menu fragment on the left at half the display
 * width, and the offers fragment on the right. The right fragment is swapped for support, terms or
 * privacy fragments as menu items are picked through MenuListener and openMenuItem. Offer taps
 * enter offerWallItemClicked, which plays a VAST video, opens OfferActivity under request code 20,
 * or opens OfferDescriptionActivity under request code 10. onActivityResult then reloads offers or
 * starts a returned intent. GlobalState.sUIState is set to SHOWING_AD while a video loads and
 * reset on each video callback and on pause.
 */
package com.weltaren.view;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.weltaren.GetPointsManager;
import com.weltaren.GlobalState;
import com.weltaren.Logger;
import com.weltaren.Weltaren;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.sourcekit.vast.VastVideoController;
import com.weltaren.util.AppInfo;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.animations.WeltarenScaleAnimation;

public class WeltarenBoardActivity extends FragmentActivity implements MenuFragment.MenuListener {

    /**
     * Root content view; its two children are leftPane and rightPane.
     */
    private SlidingPaneLayout slidingPane;

    private FrameLayout leftPane;
    private FrameLayout rightPane;

    /**
     * Generated by ClientPrefs.nextId() in onCreate. They are the containers for every fragment
     * transaction and let updateLeftPaneWidth find the left pane again.
     */
    private int leftPaneId;
    private int rightPaneId;

    /**
     * Read from the launch intent's extras and passed unchanged to OfferwallFragment.newInstance,
     * with appId and clientId also going to AppWebFragment. Each is null if its extra is missing,
     * except userAge, which defaults to -1.
     */
    private String appId;
    private String clientId;
    private String advertiserId;
    private String customParams;
    private String userStat;
    private String level;
    private int userAge;
    private String userGender;

    /**
     * Created lazily and kept, so switching between menu items puts the same instances back in the
     * right pane.
     */
    private MenuFragment menuFragment;
    private AppWebFragment supportFragment;
    private OfferwallFragment offersFragment;
    private WebFragment termsFragment;
    private WebViewFragment privacyFragment;

    /**
     * Last fragment attached, as seen by onAttachFragment; onBackPressed reads it to decide
     * between returning to the offers and leaving.
     */
    private Fragment currentFragment;

    /**
     * True while the pane is at rest. The slide listener uses it to run checkVisibleAds once per
     * drag rather than on every slide frame.
     */
    private boolean offersPanelClosed = true;

    private VastVideoController vastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	  // Passing null instead of savedInstanceState means the framework restores no fragments
    	  // after recreation, and showFragments adds fresh ones each time.
    	  super.onCreate(null);


        // When initialization has not succeeded, the activity closes at once and the UI state is
        // reset to NOT_SHOWING_AD.
        if (GlobalState.sInitState != GlobalState.InitState.SUCCESSFUL) {
            finish();
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            return;
        }

        ScreenUtils.updateDensity(this);
        ScreenUtils.updateActionBarHeight(this);
        ScreenUtils.updateDisplayMetrics(this);

        Intent intent = getIntent();
        // The intent keeps its extras when the activity is recreated, so they are read every time.
        if (null != intent && null != intent.getExtras()) {
            readExtras(intent.getExtras());
        }

        // The title feature must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        slidingPane = new SlidingPaneLayout(this);
        FrameLayout.LayoutParams contentViewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        slidingPane.setLayoutParams(contentViewLayoutParams);
        slidingPane.setPanelSlideListener(new SlidingPaneLayout.PanelSlideListener() {

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Looks up the offers fragment by the same tag used when it was added, so the
                // check runs only while that fragment is visible.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(offersFragment.getLogTag());
                // Only the first slide callback after the pane settles triggers checkVisibleAds;
                // later callbacks in the same drag see the flag false.
                if (offersPanelClosed) {
                    if (null != fragment && fragment.isVisible()) {
                        offersFragment.checkVisibleAds();
                    }
                    offersPanelClosed = false;
                }
            }

            @Override
            public void onPanelClosed(View panel) {
                offersPanelClosed = true;
            }

            @Override
            public void onPanelOpened(View panel) {
                // Both closing and opening re-arm the flag, so the next drag checks the visible
                // ads again.
                offersPanelClosed = true;
            }
        });

        setContentView(slidingPane);

        rightPaneId = ClientPrefs.nextId();
        leftPaneId = ClientPrefs.nextId();

        leftPane = new FrameLayout(this);
        // The menu pane takes half the display width, for example 540 px on a 1080 px wide screen.
        // The right pane wraps its content.
        SlidingPaneLayout.LayoutParams leftPaneLayoutParams = new SlidingPaneLayout.LayoutParams(ScreenUtils.getDisplayWidth() / 2, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
        leftPane.setBackgroundColor(Color.parseColor("#CCCCCC"));
        leftPane.setLayoutParams(leftPaneLayoutParams);
        leftPane.setId(leftPaneId);

        rightPane = new FrameLayout(this);
        SlidingPaneLayout.LayoutParams rightPaneLayoutParams = new SlidingPaneLayout.LayoutParams(SlidingPaneLayout.LayoutParams.WRAP_CONTENT, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
        rightPane.setBackgroundColor(Color.parseColor("#FFFFFF"));
        rightPane.setLayoutParams(rightPaneLayoutParams);
        rightPane.setId(rightPaneId);

        // Add order sets the roles: SlidingPaneLayout treats the first child as the pane
        // underneath and the second as the panel sliding over it.
        slidingPane.addView(leftPane);
        slidingPane.addView(rightPane);

        // Runs after the panes are in the content view, since the transactions target their ids.
        showFragments();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Recomputes the menu pane's width as half of ScreenUtils.getDisplayWidth() and applies it to
     * the view found by leftPaneId.
     */
    private void updateLeftPaneWidth() {
        SlidingPaneLayout.LayoutParams leftPaneLayoutParams = new SlidingPaneLayout.LayoutParams(ScreenUtils.getDisplayWidth() / 2, SlidingPaneLayout.LayoutParams.MATCH_PARENT);
        findViewById(leftPaneId).setLayoutParams(leftPaneLayoutParams);
    }

    private void readExtras(Bundle extras) {
        this.appId = extras.getString("APP_ID_EXTRA");
        this.clientId = extras.getString("CLIENT_ID_EXTRA");
        this.advertiserId = extras.getString("ADVERTISER_ID_EXTRA");
        this.customParams = extras.getString("CUSTOM_PARAMS_EXTRA");
        this.userStat = extras.getString("USR_STAT_EXTRA");
        this.level = extras.getString("LEVEL_EXTRA");
        this.userAge = extras.getInt("USER_AGE_EXTRA", -1);
        this.userGender = extras.getString("USER_GENDER_EXTRA");
    }


    /**
     * Puts the menu in the left pane and the offers in the right pane. The offers fragment is
     * tagged with its log tag so findFragmentByTag can find it. commitAllowingStateLoss lets the
     * commits go through even after state was saved.
     */
    private void showFragments() {
        if (null == menuFragment) {
            menuFragment = new MenuFragment();
        }

        if (null == offersFragment) {
            offersFragment = OfferwallFragment.newInstance(appId, clientId, advertiserId, customParams, userStat, level, userAge, userGender);
        }

        getSupportFragmentManager().beginTransaction().add(leftPane.getId(), menuFragment).commitAllowingStateLoss();
        getSupportFragmentManager().beginTransaction().add(rightPane.getId(), offersFragment, offersFragment.getLogTag()).commitAllowingStateLoss();
    }

    @Override
    public void onClickedMenuItem(String identifier) {
        openMenuItem(identifier);
    }

    /**
     * Each add or replace in this class attaches a fragment, so this field follows whichever
     * fragment went in last.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        currentFragment = fragment;
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        // From any other fragment, back returns to the offers instead of leaving; only from the
        // offer wall does back close the activity.
        if (!(currentFragment instanceof OfferwallFragment)) {
            openMenuItem("OW_MENU_OFFERS");
        }
        else {
            if (Weltaren.getEventListener() != null) {
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClickedMenuIcon() {
        if (slidingPane.isOpen()) {
            slidingPane.closePane();
        }
        else {
            slidingPane.openPane();
        }
    }

    /**
     * Identifiers match case-insensitively. An unknown identifier changes no fragment but still
     * closes the pane.
     */
    private void openMenuItem(String identifier) {
        Logger.logMessage("itemName: " + identifier, 0);

        if (identifier.equalsIgnoreCase("OW_MENU_OFFERS")) {
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(rightPane.getId(), offersFragment, offersFragment.getLogTag()).commitAllowingStateLoss();
        }
        else if (identifier.equalsIgnoreCase("OW_MENU_SUPPORT")) {
            if (null == supportFragment) {
                supportFragment = AppWebFragment.newInstance(appId, clientId);
            }
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(rightPane.getId(), supportFragment).commitAllowingStateLoss();
        }
        else if (identifier.equalsIgnoreCase("OW_MENU_TERMS")) {
            if (null == termsFragment) {
                termsFragment = WebFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(rightPane.getId(), termsFragment).commitAllowingStateLoss();
        }
        else if (identifier.equalsIgnoreCase("OW_MENU_PRIVACY")) {
            if (null == privacyFragment) {
                privacyFragment = WebViewFragment.newInstance();
            }
            getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(rightPane.getId(), privacyFragment).commitAllowingStateLoss();
        }

        // Closing the pane after the switch reveals the newly chosen content.
        slidingPane.closePane();

    }

    /**
     * VIDEO offers with the VAST flag are loaded and played here, and other VIDEO offers go to
     * OfferActivity. All other types open the description popup, animated from buttonLocation.
     */
    public void offerWallItemClicked(final WeltarenOffer offer, int[] buttonLocation) {
        if (offer.getType() == WeltarenAdType.VIDEO) {
            // Marks an ad as showing while the video loads; each video callback resets it.
            GlobalState.sUIState = GlobalState.UiState.SHOWING_AD;

            if (offer.getIsVast()) {

                vastManager = VastVideoController.getInstance();
                vastManager.setContext(this);
                vastManager.setListener(new VastVideoController.VastVideoListener() {

                    @Override
                    public void onVideoReady() {
                        String vastTitle = offer.getVastTitle();
                        boolean nonIncentVideoRequested = false;
                        double videoPoints = offer.getVideoPointsReward();
                        double videoCurrency = offer.getVideoCurrencyReward();

                        // A null or empty title is replaced with an empty string before playback.
                        if (TextUtils.isEmpty(vastTitle)) {
                            vastTitle = "";
                        }

                        // Plays with nonIncentVideoRequested false, passing the offer's points and
                        // currency rewards.
                        vastManager.playFullScreen(vastTitle, nonIncentVideoRequested, videoPoints, videoCurrency);
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;

                        ProgressDialogHelper.dismiss();
                    }

                    @Override
                    public void onVideoStarted() {
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;

                        ProgressDialogHelper.dismiss();
                    }

                    @Override
                    public void onVideoCompleted() {
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;

                        ProgressDialogHelper.dismiss();
                    }

                    @Override
                    public void onVideoError(int reason) {
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;

                        ProgressDialogHelper.dismiss();
                    }

                    @Override
                    public void onVideoClosed() {
                        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;

                        ProgressDialogHelper.dismiss();
                    }
                });

                // Loading starts here; onVideoReady above runs once the video is available.
                vastManager.getVideoFromUrl(offer.getVastUrl(), null);
            }
            else {
                openOffer(offer);
            }
        }
        else {
            openOfferDescription(offer, buttonLocation);
        }
    }


    private void openOfferDescription(WeltarenOffer offer, int[] buttonLocation) {
        // buttonLocation must hold at least two entries, the x and y that the scale animation
        // starts from.
        Logger.logMessage("touch point: (" + buttonLocation[0] + "," + buttonLocation[1] + ")",
                0);
        Intent i = new Intent(this, OfferDescriptionActivity.class);
        i.putExtra("OFFER_EXTRA", offer);
        i.putExtra("ANIMATION_EXTRA", new WeltarenScaleAnimation(buttonLocation));
        // Request code 10 routes the result to the reload branch in onActivityResult.
        i.putExtra("REQUEST_CODE_EXTRA", 10);
        startActivityForResult(i, 10);
    }

    /**
     * Request code 20 must match the branch in onActivityResult. conversionType is sent as an
     * ordinal, so the receiver depends on the WeltarenAdType order.
     */
    private void openOffer(WeltarenOffer offer) {
        Intent intent = new Intent(WeltarenBoardActivity.this, OfferActivity.class);
        Logger.logMessage("openOffer", 1);
        intent.putExtra("clickURL", offer.getUrl());
        intent.putExtra("conversionType", offer.getType().ordinal());
        intent.putExtra("adId", offer.getAdId());
        intent.putExtra("appId", offer.getPackageName());
        intent.putExtra("isWebApk", offer.isWebApkOffer());
        startActivityForResult(intent, 20);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the description popup returns, offers reload whatever its result code.
        if (requestCode == 10) {
            Logger.logMessage("WeltarenBoardActivity | refreshing..", 1);
            offersFragment.reloadOffers();
        }
        else if (requestCode == 20) {
            // Only RESULT_OK is handled. A returned intent is started as is; with no intent,
            // offers reload if the offer wall is visible.
            if (resultCode == RESULT_OK) {
                Logger.logMessage("OPEN_OFFER_REQUEST_CODE", 0);
                if (data != null) {
                    startActivity(data);
                } else if (null != offersFragment && offersFragment.isVisible()) {
                    Logger.logMessage("refreshing offers", 0);
                    offersFragment.reloadOffers();
                }
            }
        }
    }


    @Override
    public void onPause() {
        Logger.logMessage("super.onPause();", 0);

        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // When the user is heading back to the host app, points are fetched before stopping.
        boolean isGoingBackToHostApp = AppInfo.isGoingBackToHostApp(this);
        Logger.logMessage("AbstractOfferAppDescriptionPopupActivity | isGoingBackToHostApp() = " + isGoingBackToHostApp, 0);
        if (isGoingBackToHostApp) {
            GetPointsManager.getInstance().getPoints(this, false);
        }

        super.onStop();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the half-width rule to the menu pane when the configuration changes.
        updateLeftPaneWidth();
    }
}
