/*
 * Shows a sponsored reward offer as a dialog card built entirely in code, centered over a
 * full-screen backdrop. onCreate reads the launch extras, and loadExtras then creates the views,
 * sizes them from the display's shorter edge and fills their text from the sponsor object. After
 * that, applyViewProperties overrides fonts and colours with properties loaded from preferences.
 * The card has a title band, a content band (brand image, scrollable description, accept button)
 * and a band holding the reject button, plus an optional circular X. Accept either starts a VAST
 * video or runs the static show runnable, and onPause resets the global UI state to NOT_SHOWING_AD
 * whenever the dialog leaves the foreground.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.GlobalState;
import com.weltaren.model.SponsoredByViewProperties;
import com.weltaren.model.TypefaceStyle;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenProObj;
import com.weltaren.sourcekit.vast.VastVideoController;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenRotateAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;

import java.text.DecimalFormat;

public class WeltarenProDialogActivity extends Activity {

  /**
   * Static, so it is shared by every instance and outlives them; only whether it is non-null is
   * read here, as a gate for the accept and card clicks.
   */
  private static Activity publisherActivity;

  public static final String APP_ID_EXTRA = "APP_ID_EXTRA";
  public static final String CLIENT_ID_EXTRA = "CLIENT_ID_EXTRA";

  /**
   * Component arrays are read in alpha, red, green, blue order when passed to Color.argb.
   */
  private static final int[] shadowArgb = { 0x87, 0, 0, 0 };
  private static final int[] acceptBtnUnpressedArgb = { 0xff, 50, 211, 92 };
  private static final int[] acceptBtnPressedArgb = { 0xff, 30, 191, 72 };
  private static final int[] transparentArgb = { 0, 0, 0, 0 };
  private static final int[] clearArgb = { 0, 0, 0, 0 };

  /**
   * The {tokenName} placeholder is filled by replaceTokens, and populateContent prefixes "Install
   * " or "Watch " to the result.
   */
  private static String defaultAcceptTextSuffix = "To Collect Your {tokenName} Now! ";
  /**
   * Holds no placeholders, so replaceTokens returns it unchanged.
   */
  private static String defaultRejectText = "I don't want this reward.";

  private RelativeLayout rootLayout;

  private RoundedLinearLayout titlePortion;
  private RoundedLinearLayout contentPortion;
  private LinearLayout rejectPortion;
  private LinearLayout contentLayout;
  private ImageView brandImage;
  private TextView descriptionText;
  private TextView titleText;
  private RelativeLayout buttonContainer;
  private Button rejectButton;
  private int rejectPressedColor;
  private int rejectUnpressedColor;
  private Button acceptButton;
  /**
   * Public and read by the accept button's touch listener; populateContent sets both from the
   * default arrays and applyViewProperties replaces both when an OK button colour is configured.
   */
  public int mAcceptBtnPressedColor;
  public int mAcceptBtnUnpressedColor;
  private int defaultBgColor = 0xc80ea0ff;
  private TextView acceptButtonText;
  private TextView rejectButtonText;
  private CircleButton closeCircleView;
  private TextView closeLabel;
  private FrameLayout closeButtonFrame;
  private FrameLayout rejectButtonFrame;

  /**
   * Set in onCreate and used by onBackPressed to report how long the dialog was shown.
   */
  private long startTimeMillis;

  private WeltarenAnimation animation;
  private String appId;
  private String clientId;
  private String customParams;
  private String userStat;
  private String level;
  private WeltarenProObj sponsorObj;

  /**
   * Null when preferences held no saved properties, in which case applyViewProperties leaves the
   * built-in styling untouched.
   */
  private SponsoredByViewProperties viewProperties;

  private Bitmap brandBitmap;

  /**
   * Chooses the accept path: true plays the VAST video, false runs the show runnable.
   */
  private boolean isVastSponsor;

  private String vastTitle;
  private boolean nonIncentVideoRequested;
  /**
   * Passed unchanged to the VAST controller on accept; both default to 0.0 when the extra is
   * absent.
   */
  private double credits;
  private double currencyAmount;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window flags and the no-title feature are set before super.onCreate and before any content
    // view, since requestWindowFeature must run before content is set. NOT_TOUCH_MODAL lets
    // touches outside this window's bounds go to the windows behind it.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    super.onCreate(savedInstanceState);

    // Screen metrics are refreshed before loadExtras, whose layout code converts dp and sizes text
    // through ScreenUtils.
    ScreenUtils.updateDensity(this);
    ScreenUtils.updateActionBarHeight(this);
    ScreenUtils.updateDisplayMetrics(this);

    viewProperties = loadViewPropertiesIfAvailable(this);

    final Intent intent = getIntent();
    // Extras are read on every launch, a recreation included. loadExtras is also what creates and
    // lays out every view, so rootLayout below exists only after it has run.
    if(intent != null && intent.getExtras() != null){
      loadExtras(intent.getExtras());
    }

    startTimeMillis = System.currentTimeMillis();

    // Only the scale and rotate animation types are recognised; each is built from its stored
    // screen coordinates and applied as a layout animation with zero delay between children, and
    // any other type or a missing extra leaves the dialog unanimated.
    if (animation != null) {
      if (animation instanceof WeltarenScaleAnimation) {
        final LayoutAnimationController controller = new LayoutAnimationController(
            WeltarenScaleAnimation.scaleAnimation(((WeltarenScaleAnimation) animation).getScreenCoords()), 0.0f);
        rootLayout.setLayoutAnimation(controller);
      } else if (animation instanceof WeltarenRotateAnimation) {
        final LayoutAnimationController controller = new LayoutAnimationController(
            WeltarenRotateAnimation.rotateAnimation(((WeltarenRotateAnimation) animation).getScreenCoords()), 0.0f);
        rootLayout.setLayoutAnimation(controller);
      }
    }

    // A tap on the backdrop outside the card is routed through the reject button, so it dismisses
    // exactly as reject does.
    rootLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rejectButton.performClick();
      }
    });

    ProgressDialogHelper.dismiss();
    setContentView(rootLayout);
  }

  @Override
  public void onBackPressed() {
    // Elapsed time is measured from onCreate; for example a dialog created at 10,000 ms and backed
    // out of at 13,500 ms reports 3,500. The report is sent before super finishes the activity.
    OfferFeeds.trackClosedOffer(getApplicationContext(), appId, clientId, System.currentTimeMillis() - startTimeMillis);
    super.onBackPressed();
  }

  private void loadExtras(final Bundle extras) {
    // Each value falls back to the Bundle default when absent: null for strings and parcelables,
    // false for booleans, and the explicit 0.0 for the two doubles.
    animation = extras.getParcelable("ANIMATION_EXTRA");
    appId = extras.getString(APP_ID_EXTRA);
    clientId = extras.getString(CLIENT_ID_EXTRA);
    customParams = extras.getString("CUSTOM_PARAMS_EXTRA");
    userStat = extras.getString("USR_STAT_EXTRA");
    level = extras.getString("LEVEL_EXTRA");

    sponsorObj = extras.getParcelable("SPONSORED_BY_OBJ_EXTRA");
    brandBitmap = extras.getParcelable("SPONSORED_BY_BRAND_IMG_EXTRA");
    isVastSponsor = extras.getBoolean("SPONSORED_BY_OBJ_IS_VAST_EXTRA");
    vastTitle = extras.getString("SPONSORED_BY_OBJ_VAST_TITLE_EXTRA");
    nonIncentVideoRequested = extras.getBoolean("extra_key_non_incent_video_requested");
    credits = extras.getDouble("credits", 0.0);
    currencyAmount = extras.getDouble("currencyAmount", 0.0);

    // applyViewProperties must come last so its overrides replace, rather than get replaced by,
    // the text sizes and colours set during layout.
    createViews(this);
    buildLayout(this);
    applyViewProperties();
  }

  /**
   * Every call allocates a new set of views and drops the old references, which is what lets
   * onConfigurationChanged rebuild the whole tree from scratch.
   */
  private void createViews(Context c) {
    rootLayout = new RelativeLayout(c);
    contentLayout = new LinearLayout(c);
    titlePortion = new RoundedLinearLayout(c, Color.parseColor("#2b94d6"), 0x03, (int) ScreenUtils.dpToPx(c, 15));
    contentPortion = new RoundedLinearLayout(c, Color.WHITE, 0x0c, (int) ScreenUtils.dpToPx(c, 15));
    rejectPortion = new LinearLayout(c);
    brandImage = new ImageView(c);
    descriptionText = new TextView(c);
    titleText = new TextView(c);
    buttonContainer = new RelativeLayout(c);
    rejectButton = new Button(c);
    // The accept button draws its own rounded background; its icon and label are a separate row
    // stacked on top of it in populateContent.
    acceptButton = new RoundedButton(c, Color.parseColor("#3cbc5b"), (int) ScreenUtils.dpToPx(c, 5), true,
        (int) ScreenUtils.dpToPx(c, 2));
  }

  protected void buildLayout(Context c) {
    // Sizes derive from the shorter display edge so the card fits in either orientation. Example
    // on a 1080 x 1920 display: contentEdge = (int)(1080 * 0.85) = 918 and the card width is
    // (int)(918 * 0.85) = 780, so the card is 780 wide by 918 tall.
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    int shortestScreenEdge = width <= height ? width : height;
    int contentEdge = (int) (shortestScreenEdge * .85f);
    int contentViewWidth = (int) (contentEdge * .85);

    LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(contentViewWidth, contentEdge);
    contentLayoutParams.setMargins(0, 0, 0, 0);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setLayoutParams(contentLayoutParams);
    // A tap on the card outside its buttons takes the non-video accept path: it runs the show
    // runnable and finishes, but only once a publisher activity has been set; otherwise the tap
    // does nothing.
    contentLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if ((publisherActivity != null)) {
          GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
          if (showRunnable != null) {
            showRunnable.run();
          }
          WeltarenProDialogActivity.this.finish();
        }
      }
    });

    // The three bands take 24, 62 and 14 percent of contentEdge, which add up to the whole card
    // height; with contentEdge 918 they come to 220, 569 and 128 pixels after truncation.
    LinearLayout.LayoutParams titlePortionLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (contentEdge * .24f));
    titlePortion.setLayoutParams(titlePortionLPs);
    titlePortion.setOrientation(LinearLayout.VERTICAL);
    titlePortion.setGravity(Gravity.CENTER);

    LinearLayout.LayoutParams contentPortionLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (contentEdge * .62f));
    contentPortion.setLayoutParams(contentPortionLPs);
    contentPortion.setOrientation(LinearLayout.VERTICAL);
    contentPortion.setGravity(Gravity.CENTER);
    // Padding is 3 percent of contentEdge on every side, 27 pixels when contentEdge is 918.
    int contentPortionPadding = (int) (contentEdge * .03);
    contentPortion.setPadding(contentPortionPadding, contentPortionPadding, contentPortionPadding, contentPortionPadding);

    LinearLayout.LayoutParams rejectPortionLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        (int) (contentEdge * .14f));
    rejectPortion.setLayoutParams(rejectPortionLPs);
    rejectPortion.setBackgroundColor(Color.TRANSPARENT);
    rejectPortion.setOrientation(LinearLayout.VERTICAL);
    rejectPortion.setGravity(Gravity.CENTER);

    int dialogCloseButtonEdgeSize = (int) ScreenUtils.dpToPx(c, 20);
    int dialogCloseButtonXSize = (int) ScreenUtils.dpToPx(c, 4);
    // A square of 20 dp, hidden until applyViewProperties shows it. leftMargin is set on the same
    // params object after setLayoutParams, so it still applies at the next layout pass, shifting
    // the frame right by its own width.
    FrameLayout.LayoutParams closeButtonFrameLayoutLPs = new FrameLayout.LayoutParams(dialogCloseButtonEdgeSize, dialogCloseButtonEdgeSize);
    closeButtonFrame = new FrameLayout(c);
    closeButtonFrame.setVisibility(View.GONE);
    closeButtonFrame.setLayoutParams(closeButtonFrameLayoutLPs);
    closeButtonFrameLayoutLPs.leftMargin = dialogCloseButtonEdgeSize;

    LinearLayout.LayoutParams dialogCloseButtonLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);

    closeCircleView = new CircleButton(c, 1, 1, 20, Color.BLACK, 5, Color.WHITE);
    closeCircleView.setLayoutParams(dialogCloseButtonLPs);
    // The circle forwards to the reject button, so the X dismisses the same way as reject.
    closeCircleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        rejectButton.performClick();
      }
    });

    LinearLayout dialogCloseButtonX = new LinearLayout(c);
    dialogCloseButtonX.setLayoutParams(dialogCloseButtonLPs);
    dialogCloseButtonX.setGravity(Gravity.CENTER);

    closeLabel = new TextView(c);
    closeLabel.setGravity(Gravity.CENTER);
    closeLabel.setText("X");
    closeLabel.setTextColor(Color.BLACK);
    // The 4 dp value is converted to pixels and that pixel count is passed to the one-argument
    // setTextSize, which reads it as sp.
    closeLabel.setTextSize(dialogCloseButtonXSize);

    // The X label sits in a centered layout stacked above the circle in the same frame.
    closeButtonFrame.addView(closeCircleView);
    closeButtonFrame.addView(dialogCloseButtonX);
    dialogCloseButtonX.addView(closeLabel);

    FrameLayout megaFrameLayout = new FrameLayout(c);
    // The outer frame is contentEdge wide and 5 percent taller than that, 918 x 963 in the
    // example.
    FrameLayout.LayoutParams megaFrameLayoutLPs = new FrameLayout.LayoutParams(contentEdge, (int) (contentEdge * 1.05));
    megaFrameLayout.setLayoutParams(megaFrameLayoutLPs);

    RelativeLayout megaRelativeLayout = new RelativeLayout(c);
    // The inner layout is the card plus one close-button edge in each dimension, centered in the
    // outer frame; the close frame is added to the outer frame after it, so it is drawn above the
    // card.
    FrameLayout.LayoutParams megaRelativeLayoutLPs = new FrameLayout.LayoutParams(contentViewWidth
        + dialogCloseButtonEdgeSize, contentEdge + dialogCloseButtonEdgeSize);
    megaRelativeLayoutLPs.gravity = Gravity.CENTER;
    megaRelativeLayout.setLayoutParams(megaRelativeLayoutLPs);
    megaRelativeLayout.setGravity(Gravity.CENTER);
    megaRelativeLayout.setBackgroundColor(Color.TRANSPARENT);

    contentLayout.addView(titlePortion); //0
    contentLayout.addView(contentPortion); //1
    contentLayout.addView(rejectPortion); //2

    megaRelativeLayout.addView(contentLayout); //0
    megaFrameLayout.addView(megaRelativeLayout); //0
    megaFrameLayout.addView(closeButtonFrame); //1
    rootLayout.addView(megaFrameLayout); //0
    rootLayout.setGravity(Gravity.CENTER);
    // The backdrop colour fills the whole window; applyViewProperties replaces it when a window
    // colour is configured.
    rootLayout.setBackgroundColor(0xaa000000);

    // Content is filled only after the bands exist, since populateContent adds views into them and
    // sizes them from the same contentEdge.
    populateContent(c, contentEdge);
  }

  /**
   * Fills the three bands and builds both button composites. Sizes here treat contentEdge as the
   * content band's width rather than the narrower card width, so image and button widths are
   * fractions of the full edge. The title, custom description and both button labels pass through
   * replaceTokens.
   */
  @SuppressLint("NewApi")
  private void populateContent(final Context context, int contentEdge) {
    LinearLayout.LayoutParams titleTVLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleText.setLayoutParams(titleTVLayoutParams);
    final String customTitleText = sponsorObj.getDialogTitle();
    titleText.setTextColor(Color.WHITE);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.06f));
    // An empty or null custom title falls back to "Get More {tokenName}", which still goes through
    // placeholder replacement.
    if (!TextUtils.isEmpty(customTitleText)) {
      titleText.setText(replaceTokens(customTitleText));
    } else {
      titleText.setText(replaceTokens("Get More {tokenName}"));
    }

    int postInflateContentPortionHeight = (int) (contentEdge * .62f);
    int postInflateContentPortionWidth = contentEdge;
    // With contentEdge 918 the band height is 569, so the image box is (int)(918 * 0.35) = 321 by
    // (int)(569 * 0.3) = 170 pixels, and FIT_CENTER scales the bitmap inside it without cropping.
    LinearLayout.LayoutParams brandIVLayoutParams = new LinearLayout.LayoutParams((int) (postInflateContentPortionWidth * .35),
        (int) (postInflateContentPortionHeight * .3f));
    brandIVLayoutParams.gravity = Gravity.CENTER;
    // Hardware layers exist only from Honeycomb onward, hence the version check and the NewApi
    // suppression.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      brandImage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    brandImage.setScaleType(ScaleType.FIT_CENTER);
    brandImage.setLayoutParams(brandIVLayoutParams);
    brandImage.setImageBitmap(brandBitmap);

    // The description scrolls inside a box 35 percent of the band height, 199 pixels in the
    // example, so a long text stays within that box.
    RelativeLayout.LayoutParams descriptionTVScrollViewLPs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (postInflateContentPortionHeight * .35f));
    ScrollView descriptionTVScrollView = new ScrollView(context);
    descriptionTVScrollView.setLayoutParams(descriptionTVScrollViewLPs);
    descriptionTVScrollView.setBackgroundColor(Color.TRANSPARENT);

    RelativeLayout.LayoutParams descriptionTextLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    descriptionText.setLayoutParams(descriptionTextLayoutParams);
    descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
    descriptionText.setTextColor(Color.parseColor("#5d5d5d"));
    descriptionText.setGravity(Gravity.CENTER);
    final String customDescriptionText = sponsorObj.getDialogDescription();
    // Without a custom text the default is composed from the sponsor fields directly; for example
    // brand B, amount 2.5 and token Coins give "B Has Rewarded You With An Additional 2.5 Coins".
    if (!TextUtils.isEmpty(customDescriptionText)) {
      String formatedCustomDescriptionText = replaceTokens(customDescriptionText);
      descriptionText.setText(formatedCustomDescriptionText);
    } else {
      double originalTokenAmount = sponsorObj.getTokenAmount();
      String formattedTokenAmount = formatTokenAmount(originalTokenAmount);
      String defaultText = String.format("%s Has Rewarded You With An Additional %s %s", sponsorObj.getBrandName(),
          formattedTokenAmount, sponsorObj.getTokenName());
      descriptionText.setText(defaultText);
    }

    // These defaults come from the argb arrays; applyViewProperties may replace both after this
    // method returns.
    mAcceptBtnPressedColor = Color.argb(acceptBtnPressedArgb[0], acceptBtnPressedArgb[1], acceptBtnPressedArgb[2],
        acceptBtnPressedArgb[3]);
    mAcceptBtnUnpressedColor = Color.argb(acceptBtnUnpressedArgb[0], acceptBtnUnpressedArgb[1], acceptBtnUnpressedArgb[2],
        acceptBtnUnpressedArgb[3]);

    String customAcceptButtonText = sponsorObj.getDialogAcceptBtnText();
    // The size is 75 percent of contentEdge by 20 percent of the band height, 688 x 113 in the
    // example. The same params object is given to the button, its label row and the frame holding
    // them, so all three share one size.
    RelativeLayout.LayoutParams acceptBtnLayoutParams = new RelativeLayout.LayoutParams((int) (contentEdge * .75),
        (int) (postInflateContentPortionHeight * .2f));
    acceptButton.setLayoutParams(acceptBtnLayoutParams);
    acceptButton.setBackgroundColor(mAcceptBtnUnpressedColor);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Both paths require a publisher activity; without one the click is ignored and the dialog
        // stays. The VAST path hands the title, the non-incentivised flag, credits and currency
        // amount to the video controller and finishes without running the show runnable.
        if ((publisherActivity != null)) {
          if (isVastSponsor) {
            VastVideoController.getInstance().playFullScreen(vastTitle, nonIncentVideoRequested, credits, currencyAmount);
            WeltarenProDialogActivity.this.finish();
          } else {
            GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            if (showRunnable != null) {
              showRunnable.run();
            }
            WeltarenProDialogActivity.this.finish();
          }
        }

      }
    });
    // Swaps the background on down and up only, and returns false so the click listener still
    // receives the tap.
    acceptButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent m) {
        if (m.getAction() == MotionEvent.ACTION_DOWN) {
          acceptButton.setBackgroundColor(mAcceptBtnPressedColor);
        } else if (m.getAction() == MotionEvent.ACTION_UP) {
          acceptButton.setBackgroundColor(mAcceptBtnUnpressedColor);
        }
        return false;
      }
    });

    LinearLayout.LayoutParams acceptButtonIVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    acceptButtonIVLPs.weight = 1f;
    final ImageView acceptButtonIV = new ImageView(context);
    acceptButtonIV.setLayoutParams(acceptButtonIVLPs);
    int acceptButtonIVPadding = (int) (contentEdge * .03);
    acceptButtonIV.setPadding(acceptButtonIVPadding, acceptButtonIVPadding, acceptButtonIVPadding, acceptButtonIVPadding);

    // The icon follows the sub-offer's type, with VIDEO giving the play icon and any other type
    // the download icon, while the default label text below checks getAdType instead.
    final WeltarenAdType type = sponsorObj.getWeltarenSubOffer().getType();
    final boolean isAdVideo = type.equals(WeltarenAdType.VIDEO);
    final String acceptButtonIVAssetFileName = isAdVideo ? "play_icon.png" : "download_icon.png";

    // The bitmap is set when the listener receives it; on error the icon view keeps no image and
    // the label still shows.
    AssetCache.loadAsset(context, acceptButtonIVAssetFileName, new BitmapListener() {
      @Override
      public void onBitmapLoaded(Bitmap responseBitmap) {
        acceptButtonIV.setImageBitmap(responseBitmap);
      }

      @Override
      public void onBitmapError() {
      }
    });

    LinearLayout.LayoutParams acceptButtonTVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    // Icon and text share the row in a 1 to 4.5 ratio with a weight sum of 5.5, so the icon gets
    // about 18 percent of the width, roughly 125 of 688 pixels.
    acceptButtonTVLPs.weight = 4.5f;
    acceptButtonText = new TextView(context);
    acceptButtonText.setLayoutParams(acceptButtonTVLPs);
    if (!TextUtils.isEmpty(customAcceptButtonText)) {
      String formatedAcceptBtnText = replaceTokens(customAcceptButtonText);
      acceptButtonText.setText(formatedAcceptBtnText);
    } else {
      // Example with token name Coins: an APP_INSTALL ad reads "Install To Collect Your Coins Now!
      // " and any other ad type reads "Watch To Collect Your Coins Now! ", with the trailing space
      // kept.
      String formatedAcceptBtnDefaultTextSuffix = replaceTokens(defaultAcceptTextSuffix);
      String acceptButtonDefaultText = sponsorObj.getAdType() == WeltarenAdType.APP_INSTALL ? "Install "
          + formatedAcceptBtnDefaultTextSuffix : "Watch " + formatedAcceptBtnDefaultTextSuffix;
      acceptButtonText.setText(acceptButtonDefaultText);
    }
    acceptButtonText.setTextColor(Color.WHITE);
    acceptButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.042f));
    acceptButtonText.setGravity(Gravity.CENTER);
    LinearLayout acceptButtonDescritiveLayout = new LinearLayout(context);
    acceptButtonDescritiveLayout.setWeightSum(acceptButtonIVLPs.weight + acceptButtonTVLPs.weight);
    acceptButtonDescritiveLayout.setLayoutParams(acceptBtnLayoutParams);
    acceptButtonDescritiveLayout.setOrientation(LinearLayout.HORIZONTAL);

    // The frame stacks the button underneath and the icon-and-text row on top; the row's views are
    // not clickable, so taps pass through to the button.
    FrameLayout acceptButtonFrameLayout = new FrameLayout(context);
    acceptButtonFrameLayout.setLayoutParams(acceptBtnLayoutParams);

    RelativeLayout.LayoutParams rejectBtnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    rejectBtnLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    rejectPressedColor = Color.argb(clearArgb[0], clearArgb[1], clearArgb[2], clearArgb[3]);
    rejectUnpressedColor = Color.argb(transparentArgb[0], transparentArgb[1], transparentArgb[2], transparentArgb[3]);
    rejectButton.setBackgroundColor(rejectUnpressedColor);
    // Finishes first and then resets the UI state; the rest of the handler still runs because
    // finish only schedules the activity's teardown. The backdrop tap and the X both reach this
    // handler through performClick.
    rejectButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
      }
    });
    // Returns false so the click listener still fires.
    rejectButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        rejectButton.setBackgroundColor(Color.TRANSPARENT);
        return false;
      }
    });
    // Same 75 by 20 percent size as the accept button, centered in the reject band.
    RelativeLayout.LayoutParams rejectBtnFrameLayoutParams = new RelativeLayout.LayoutParams((int) (contentEdge * .75),
        (int) (postInflateContentPortionHeight * .2f));
    rejectBtnFrameLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    rejectButtonFrame = new FrameLayout(context);
    rejectButtonFrame.setLayoutParams(rejectBtnFrameLayoutParams);

    // Mirrors the accept row: an empty 1-weight view stands where the accept icon sits, so the
    // reject text lines up with the accept text.
    LinearLayout rejectButtonDescritiveLayout = new LinearLayout(context);
    LinearLayout.LayoutParams rejectButtonTVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    rejectButtonTVLPs.weight = 4.5f;
    rejectButtonText = new TextView(context);
    rejectButtonText.setLayoutParams(rejectButtonTVLPs);
    String customRejectButtonText = sponsorObj.getDialogRejectBtnText();
    if (!TextUtils.isEmpty(customRejectButtonText)) {
      String formatedRejectBtnText = replaceTokens(customRejectButtonText);
      rejectButtonText.setText(formatedRejectBtnText);
    } else {
      String formatedRejectBtnDefaultText = replaceTokens(defaultRejectText);
      rejectButtonText.setText(formatedRejectBtnDefaultText);
    }
    rejectButtonText.setTextColor(Color.WHITE);
    rejectButtonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.03f));
    rejectButtonText.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams rejectButtonEVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
    rejectButtonEVLPs.weight = 1f;
    View rejectButtonEV = new View(context);
    rejectButtonEV.setBackgroundColor(Color.TRANSPARENT);
    rejectButtonEV.setLayoutParams(rejectButtonEVLPs);
    rejectButtonDescritiveLayout.setWeightSum(rejectButtonEVLPs.weight + rejectButtonTVLPs.weight);
    rejectButtonDescritiveLayout.setLayoutParams(rejectBtnLayoutParams);
    rejectButtonDescritiveLayout.setOrientation(LinearLayout.HORIZONTAL);

    // Final nesting: the title goes in the title band; the image, scrolling description and accept
    // frame go in the content band; the reject frame sits alone in the reject band.
    titlePortion.addView(titleText); //0
    contentPortion.addView(brandImage); //0
    contentPortion.addView(descriptionTVScrollView); //1
    descriptionTVScrollView.addView(descriptionText); //0
    acceptButtonDescritiveLayout.addView(acceptButtonIV); //0
    acceptButtonDescritiveLayout.addView(acceptButtonText); //1
    acceptButtonFrameLayout.addView(acceptButton); //0
    acceptButtonFrameLayout.addView(acceptButtonDescritiveLayout); //1
    rejectButtonDescritiveLayout.addView(rejectButtonEV); //0
    rejectButtonDescritiveLayout.addView(rejectButtonText); //1
    rejectButtonFrame.addView(rejectButton); //0
    rejectButtonFrame.addView(rejectButtonDescritiveLayout); //1
    contentPortion.addView(acceptButtonFrameLayout); //2
    rejectPortion.addView(rejectButtonFrame); //0
  }

  /**
   * Uses the default locale's number format, rounding to at most three fraction digits and
   * dropping the separator for whole values; in a US locale 1234.5678 gives "1,234.568" and 10.0
   * gives "10".
   */
  private String formatTokenAmount(double originalTokenAmount) {
    DecimalFormat format = new DecimalFormat();
    format.setMaximumFractionDigits(3);
    format.setDecimalSeparatorAlwaysShown(false);
    return format.format(originalTokenAmount);
  }

  /**
   * Replaces every occurrence of each placeholder, in the order brand name, token amount, token
   * name; text without placeholders comes back unchanged. Example: "Earn {tokenAmount}
   * {tokenName}" with amount 50 and name Gems becomes "Earn 50 Gems". Because the brand name goes
   * in first, any placeholder text inside it is replaced by the later steps.
   */
  private String replaceTokens(final String customDescriptionText) {
    String result = customDescriptionText;

    if (result.contains("{brandName}")) {
      result = result.replace("{brandName}", sponsorObj.getBrandName());
    }

    if (result.contains("{tokenAmount}")) {
      double originalTokenAmount = sponsorObj.getTokenAmount();
      String formattedTokenAmount = formatTokenAmount(originalTokenAmount);
      result = result.replace("{tokenAmount}", formattedTokenAmount);
    }

    if (result.contains("{tokenName}")) {
      result = result.replace("{tokenName}", sponsorObj.getTokenName());
    }

    return result;
  }

  /**
   * Overrides only the properties that are set: Integer.MIN_VALUE marks an unset font size and an
   * empty string an unset colour. Font sizes given here are in sp and replace the pixel sizes from
   * populateContent. Colour strings go through Color.parseColor, which throws
   * IllegalArgumentException on a string it cannot parse.
   */
  private void applyViewProperties() {
    if (viewProperties != null) {
      int fontSizeTitle = viewProperties.getTitleFontSize();
      if (fontSizeTitle != Integer.MIN_VALUE) {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeTitle);
      }

      int fontSizeDesc = viewProperties.getDescFontSize();
      if (fontSizeDesc != Integer.MIN_VALUE) {
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeDesc);
      }

      int fontSizeOk = viewProperties.getOkFontSize();
      if (fontSizeOk != Integer.MIN_VALUE) {
        acceptButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeOk);
      }

      int fontSizeCancel = viewProperties.getCancelFontSize();
      if (fontSizeCancel != Integer.MIN_VALUE) {
        rejectButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeCancel);
      }

      String textColorTitle = viewProperties.getTitleTextColor();
      if (!textColorTitle.equals("")) {
        final int finalTextColorTitle = Color.parseColor(textColorTitle);
        titleText.setTextColor(finalTextColorTitle);
      }

      String textColorDesc = viewProperties.getDescTextColor();
      if (!textColorDesc.equals("")) {
        final int finalTextColorDesc = Color.parseColor(textColorDesc);
        descriptionText.setTextColor(finalTextColorDesc);
      }

      // The first background colour also tints the close circle's outer ring and the X label, so
      // the close button matches the title band.
      String bgColor = viewProperties.getBgColor();
      if (!bgColor.equals("")) {
        final int finalBgColor = Color.parseColor(bgColor);
        titlePortion.setCustomColorAndRequestSetBackground(finalBgColor);
        closeCircleView.setOuterCircleColor(finalBgColor);
        closeLabel.setTextColor(finalBgColor);
      }

      String bgColor2 = viewProperties.getBgColor2();
      if (!bgColor2.equals("")) {
        final int finalBgColor2 = Color.parseColor(bgColor2);
        contentPortion.setCustomColorAndRequestSetBackground(finalBgColor2);
      }

      String cancelBtnColor = viewProperties.getCancelBtnColor();
      if (!cancelBtnColor.equals("")) {
        rejectButton.setBackgroundColor(Color.parseColor(cancelBtnColor));
      }

      String cancelBtnTextColor = viewProperties.getCancelBtnTextColor();
      if (!cancelBtnTextColor.equals("")) {
        rejectButtonText.setTextColor(Color.parseColor(cancelBtnTextColor));
      }

      String okBtnTextColor = viewProperties.getOkBtnTextColor();
      if (!okBtnTextColor.equals("")) {
        acceptButtonText.setTextColor(Color.parseColor(okBtnTextColor));
      }

      // A configured OK colour replaces both touch colours: the unpressed one is the colour itself
      // and the pressed one a darker variant from darkenColor.
      String okBtnColor = viewProperties.getOkBtnColor();
      if (!okBtnColor.equals("")) {
        final int finalOkBtnColor = Color.parseColor(okBtnColor);
        acceptButton.setBackgroundColor(finalOkBtnColor);
        mAcceptBtnUnpressedColor = finalOkBtnColor;
        mAcceptBtnPressedColor = darkenColor(finalOkBtnColor);
      }

      int typeFaceIntVal = viewProperties.getTypefaceValue();
      boolean isFontBold = viewProperties.isFontBold();
      boolean isFontItalic = viewProperties.isFontItalic();

      // The typeface choice applies to the description only. The bold and italic flags go to the
      // description and to both button labels.
      Typeface finalRequestedTypeFace = resolveTypeface(typeFaceIntVal);
      descriptionText.setTypeface(finalRequestedTypeFace);

      // The four branches cover every bold and italic combination; each restyles the typeface a
      // view already has, so the description keeps the face chosen above while the button labels
      // keep their own.
      if (isFontBold && !isFontItalic) {
        descriptionText.setTypeface(descriptionText.getTypeface(), Typeface.BOLD);
        rejectButtonText.setTypeface(rejectButtonText.getTypeface(), Typeface.BOLD);
        acceptButtonText.setTypeface(acceptButtonText.getTypeface(), Typeface.BOLD);
      } else if (!isFontBold && isFontItalic) {
        descriptionText.setTypeface(descriptionText.getTypeface(), Typeface.ITALIC);
        rejectButtonText.setTypeface(rejectButtonText.getTypeface(), Typeface.ITALIC);
        acceptButtonText.setTypeface(acceptButtonText.getTypeface(), Typeface.ITALIC);
      } else if (isFontBold && isFontItalic) {
        descriptionText.setTypeface(descriptionText.getTypeface(), Typeface.BOLD_ITALIC);
        rejectButtonText.setTypeface(rejectButtonText.getTypeface(), Typeface.BOLD_ITALIC);
        acceptButtonText.setTypeface(acceptButtonText.getTypeface(), Typeface.BOLD_ITALIC);
      } else {
        descriptionText.setTypeface(descriptionText.getTypeface(), Typeface.NORMAL);
        rejectButtonText.setTypeface(rejectButtonText.getTypeface(), Typeface.NORMAL);
        acceptButtonText.setTypeface(acceptButtonText.getTypeface(), Typeface.NORMAL);
      }

      // With the X shown, the reject frame in the bottom band is hidden, so declining goes through
      // the X or a tap on the backdrop.
      if (viewProperties.isDisplayX()) {
        closeButtonFrame.setVisibility(View.VISIBLE);
        rejectButtonFrame.setVisibility(View.GONE);
      } else {
        closeButtonFrame.setVisibility(View.GONE);
        rejectButton.setVisibility(View.VISIBLE);
      }

      String windowColor = viewProperties.getWindowColor();
      if (!windowColor.equals("")) {
        rootLayout.setBackgroundColor(Color.parseColor(windowColor));
      }
    }
  }

  /**
   * Keeps the alpha and hue and scales the HSV value to 80 percent. Example: opaque pure green
   * with value 1.0 becomes value 0.8, giving red 0, green 204, blue 0.
   */
  private int darkenColor(int originalColor) {
    final int BRIGHTNESS_VALUE_POS_IN_HSV_ARR = 2;
    final float DARKEN_BY_PERCENT = 0.8f;

    int originalAlpha = Color.alpha(originalColor);
    float[] hsvVariant = new float[3];
    Color.colorToHSV(originalColor, hsvVariant);
    hsvVariant[BRIGHTNESS_VALUE_POS_IN_HSV_ARR] = (float) (hsvVariant[BRIGHTNESS_VALUE_POS_IN_HSV_ARR] * 0.8);
    return Color.HSVToColor(originalAlpha, hsvVariant);
  }

  /**
   * Maps the stored ordinal through TypefaceStyle; MONOSPACE, SANS_SERIF and SERIF give the
   * matching platform faces and every other constant gives Typeface.DEFAULT.
   */
  private Typeface resolveTypeface(int typeFaceIntVal) {
    TypefaceStyle choice = TypefaceStyle.fromOrdinal(typeFaceIntVal);
    switch (choice) {
      case MONOSPACE:
        return Typeface.MONOSPACE;
      case SANS_SERIF:
        return Typeface.SANS_SERIF;
      case SERIF:
        return Typeface.SERIF;
      default:
        return Typeface.DEFAULT;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    createViews(this);
    buildLayout(this);
    applyViewProperties();
    setContentView(rootLayout);
  }

  @Override
  protected void onPause() {
    // Runs on every pause, including the one that follows each finish, so the global state is
    // reset however the dialog is left.
    GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
    super.onPause();
  }

  /**
   * Only the first non-null activity is stored; later calls are ignored while one is held, and
   * nothing here clears it.
   */
  public static void setPublisherActivity(Activity activity) {
    if ((publisherActivity == null)) {
      publisherActivity = activity;
    }
  }

  /**
   * Static and replaced on every set call; null is allowed, and the click handlers skip running it
   * then.
   */
  private static Runnable showRunnable;

  public static void setShowRunnable(Runnable showRunnable) {
    WeltarenProDialogActivity.showRunnable = showRunnable;
  }

  /**
   * Builds properties from preferences and returns them only when loadFromPreferences reports
   * success, otherwise null.
   */
  public static SponsoredByViewProperties loadViewPropertiesIfAvailable(final Activity activity) {
    SponsoredByViewProperties tmpViewProperties = new SponsoredByViewProperties();
    boolean success = tmpViewProperties.loadFromPreferences(activity);
    return (success) ? tmpViewProperties : null;
  }
}
