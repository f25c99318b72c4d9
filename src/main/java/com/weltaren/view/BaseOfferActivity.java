package com.weltaren.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.weltaren.GetPointsManager;
import com.weltaren.GlobalState;
import com.weltaren.Logger;
import com.weltaren.model.ImageLayout;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.AppInfo;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenFadeInAnimation;
import com.weltaren.view.animations.WeltarenRotateAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;
import com.weltaren.view.animations.WeltarenSideSlideAnimation;

/**
 * Abstract class that operates as a superclass that builds the popup layout, depending on the
 * preferred image layout of the offer.
 */
abstract class BaseOfferActivity extends Activity {

    public static final String APP_ID_EXTRA = "APP_ID_EXTRA";
    public static final String CLIENT_ID_EXTRA = "CLIENT_ID_EXTRA";

    /**
     * Spacings start as these values and may be scaled by density in onCreate.
     */
    protected int smallSpacing = 10;
    protected int mediumSpacing = 14;
    protected int largeSpacing = 22;

    protected FrameLayout rootLayout;
    protected BorderFrameLayout borderLayout;
    protected ImageButton closeButton;
    protected LinearLayout contentLayout;
    protected Button actionButton;

    protected WeltarenOffer offer;
    protected WeltarenAnimation animation;

    protected String appId;
    protected String clientId;

    protected int imgLayoutIndex;

    protected long startTimeMillis;

    /**
     * Subclasses supply one builder per layout, and selectLayout calls exactly one of them per
     * build.
     */
    abstract void buildDefaultLayout(Context context);

    abstract void buildPortraitLayout(Context context);

    abstract void buildLongLayout(Context context);

    abstract void buildWideLayout(Context context);

    abstract void buildSquareLayout(Context context);

    abstract void buildContent(Context context);

    abstract void applyImgLayout(ImageLayout imgLayout);

    /**
     * Called when the activity is starting. This is where most initialization should go: create the
     * user interface, bind data to lists, and so on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // Without a successful SDK init, the popup closes at once.
        if (GlobalState.sInitState != GlobalState.InitState.SUCCESSFUL) {
            finish();
            return;
        }

        // Let touches outside the window pass through to the windows behind it
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // Request full screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ScreenUtils.updateDensity(this);
        ScreenUtils.updateActionBarHeight(this);
        ScreenUtils.updateDisplayMetrics(this);

        Intent intent = getIntent();
        // The intent keeps its extras when the activity is recreated, so they are read every time.
        if (intent != null && intent.getExtras() != null) {
            readExtras(intent.getExtras());
        }

        // Only at density 1.0 or below are the medium and large spacings scaled. The compound
        // assignment truncates, so at 0.75, 14 becomes 10 and 22 becomes 16.
        if (ScreenUtils.density <= 1.0f) {
            mediumSpacing *= ScreenUtils.density;
            largeSpacing *= ScreenUtils.density;
        }

        buildLayout();

        // Marks when the popup finished building.
        startTimeMillis = System.currentTimeMillis();

        // The layout animation is chosen by the concrete type of the parcelled animation. Any
        // other subclass gets no animation.
        if (animation != null) {
            if (animation instanceof WeltarenScaleAnimation) {
                LayoutAnimationController controller = new LayoutAnimationController(WeltarenScaleAnimation.scaleAnimation(((WeltarenScaleAnimation) animation).getScreenCoords()), 0);
                rootLayout.setLayoutAnimation(controller);
            }
            else if (animation instanceof WeltarenRotateAnimation) {
                LayoutAnimationController controller = new LayoutAnimationController(WeltarenRotateAnimation.rotateAnimation(((WeltarenRotateAnimation) animation).getScreenCoords()), 0);
                rootLayout.setLayoutAnimation(controller);
            }
            else if (animation instanceof WeltarenSideSlideAnimation) {
                LayoutAnimationController controller = new LayoutAnimationController(WeltarenSideSlideAnimation.slideAnimation(((WeltarenSideSlideAnimation) animation).getScreenCoords()), 0);
                rootLayout.setLayoutAnimation(controller);
            }
            else if (animation instanceof WeltarenFadeInAnimation) {
                LayoutAnimationController controller = new LayoutAnimationController(((WeltarenFadeInAnimation) animation).fadeInAnimation(), 0);
                rootLayout.setLayoutAnimation(controller);
            }
        }
    }

    /**
     * Called as part of the activity lifecycle when the user no longer actively interacts with the
     * activity.
     */
    @Override
    protected void onPause() {
        // Leaving the popup always clears the ad-showing state.
        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        super.onPause();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        // Points are fetched only when AppInfo reports that the user is returning to the host app.
        boolean isGoingBackToHostApp = AppInfo.isGoingBackToHostApp(this);
        Logger.logMessage("AbstractOfferAppDescriptionPopupActivity | isGoingBackToHostApp() = " + isGoingBackToHostApp, 0);
        if (isGoingBackToHostApp) {
            GetPointsManager.getInstance().getPoints(this, false);
        }

        super.onStop();
    }

    /**
     * Handle extras saved in a given Bundle.
     *
     * @param bundle the Bundle that contains some key/values
     */
    private void readExtras(Bundle bundle) {
        offer = bundle.getParcelable("OFFER_EXTRA");
        animation = bundle.getParcelable("ANIMATION_EXTRA");
        appId = bundle.getString(APP_ID_EXTRA);
        clientId = bundle.getString(CLIENT_ID_EXTRA);
        // -1 when the extra is absent.
        imgLayoutIndex = bundle.getInt("IS_PREFERRED_IMG_LAYOUT_EXTRA", -1);
    }


    /**
     * Create popup elements.
     *
     * @param context of the popup
     */
    private void createViews(Context context) {
        rootLayout = new FrameLayout(context);
        // The alpha byte 0xFF makes the border fully opaque. It is drawn with a 2 px stroke.
        borderLayout = new BorderFrameLayout(context, 0xFF00FFC6, 2);
        closeButton = new ImageButton(context);
        contentLayout = new LinearLayout(context);
        // buildContent runs after the containers exist, so subclasses can fill contentLayout.
        buildContent(context);
    }

    /**
     * Open the given offer in OfferActivity.
     *
     * @param offer the offer to be opened
     */
    protected void openOffer(WeltarenOffer offer) {
        Intent intent = new Intent(this, OfferActivity.class);
        Logger.logMessage("openOffer", 0);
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

        // On a successful open, any returned Intent is started and the popup finishes. Other
        // results keep the popup open.
        if (requestCode == 20) {
            if (resultCode == RESULT_OK) {
                Logger.logMessage("OPEN_OFFER_REQUEST_CODE", 0);
                if (data != null) {
                    startActivity(data);
                }
                finish();
            }
        }
    }

    /**
     * Called by the system when the device configuration changes while your activity is running.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuild the layout only when no preferred image layout is set
        if (getWeltarenImgLayout() == null) {
            // buildLayout creates new views and reassigns the view fields, so any references held
            // from the old layout become stale.
            buildLayout();
        }
    }


    /**
     * Builds the popup layout matching the given image layout, or one for the current orientation.
     */
    private void selectLayout(ImageLayout imgLayout) {
        // LONG, WIDE and SQUARE return after building. A null or any other value falls through to
        // the orientation-based choice.
        if (imgLayout != null) {
            switch (imgLayout) {
                case LONG:
                    Logger.logMessage("Square Popup: LONG LAYOUT", 0);
                    buildLongLayout(this);
                    return;
                case WIDE:
                    Logger.logMessage("Square Popup: WIDE LAYOUT", 0);
                    buildWideLayout(this);
                    return;
                case SQUARE:
                    Logger.logMessage("Square Popup: SQUARE LAYOUT", 0);
                    buildSquareLayout(this);
                    return;
                default:
                    break;
            }
        }

        // No image layout: choose by orientation
        if (Configuration.ORIENTATION_LANDSCAPE == ScreenUtils.getOrientation(this)) {
            buildDefaultLayout(this);
        }
        else {
            buildPortraitLayout(this);
        }
    }

    /**
     * Returns null when imgLayoutIndex is not a valid ImageLayout ordinal.
     */
    public ImageLayout getWeltarenImgLayout() {
        if (ImageLayout.isValidOrdinal(imgLayoutIndex)) {
            return ImageLayout.fromOrdinal(imgLayoutIndex);
        }

        return null;
    }

    /**
     * Add all the popup elements to the popup layout.
     */
    private void assembleViews() {
        borderLayout.addView(contentLayout);
        borderLayout.addView(closeButton);

        rootLayout.addView(borderLayout);
        // A semi-transparent black backdrop; alpha 0xAA is 170 of 255.
        rootLayout.setBackgroundColor(0xAA000000);
    }

    /**
     * Initialize layout of the popup.
     */
    private void buildLayout() {
        // The layout is read first, and the views are created and assembled before the builders
        // and applyImgLayout use them. setContentView comes last.
        ImageLayout imgLayout = getWeltarenImgLayout();
        createViews(this);
        assembleViews();
        selectLayout(imgLayout);
        applyImgLayout(imgLayout);
        setContentView(rootLayout);
    }
}
