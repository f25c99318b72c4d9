/*
 * Shows an app offer as a popup covering 90% of the screen. The popup has the offer picture, icon,
 * title, rating stars, two logos and an accept button, laid out side by side in buildDefaultLayout
 * or stacked in buildPortraitLayout. The overridden hooks share the view fields and need a fixed
 * order. buildContent creates the shared views and the padding sizes. A layout builder then
 * measures and attaches those views and creates the rest. applyImgLayout then sets the texts and
 * click handlers and starts every image load through buildLayout. The close button and the back
 * key both record how long the popup was open and then finish the activity.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.BitmapListener;
import com.weltaren.Logger;
import com.weltaren.LocalisationManager;
import com.weltaren.ResponseHandler;
import com.weltaren.model.ImageLayout;
import com.weltaren.util.AssetCache;
import com.weltaren.util.ImageDrawables;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.ScreenUtils;

import java.io.InputStream;
import java.text.DecimalFormat;

public class OfferNonIncentiveAppDescrptionPopupActivity extends BaseOfferActivity {

    private ImageView offerImageView;
    private ImageView iconImageView;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView googlePlayLogoView;
    private StarsView starRatingView;
    private ImageView weltarenLogoView;
    private TextView poweredByView;

    /**
     * Kept so onDestroy can detach and recycle them; each stays null until its network load
     * reports success.
     */
    private Bitmap offerBitmap;
    private Bitmap iconBitmap;

    /**
     * Both stay zero until buildContent sets them from 12 dp and 25 dp. Every size calculation in
     * the two layout builders subtracts them, so buildContent has to run before either builder.
     */
    private int edgePaddingPx = 0;
    private int closeButtonSizePx = 0;
    /**
     * Created in buildContent for every offer but attached to the layout only for GIF offers.
     * onPause and onResume call it either way.
     */
    private GifView gifPlayerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    void buildContent(Context context) {
        edgePaddingPx = (int)ScreenUtils.dpToPx(this, 12);
        closeButtonSizePx = (int)ScreenUtils.dpToPx(this, 25);

        // These views are reused by whichever layout builder runs. starRatingView,
        // googlePlayLogoView, weltarenLogoView and poweredByView are created inside the builders
        // instead, so they exist only after one builder has run.
        offerImageView = new ImageView(context);

        iconImageView = new ImageView(context);

        titleView = new TextView(context);

        descriptionView = new TextView(context);

        // actionButton and closeButton are inherited fields; only actionButton is created here,
        // and closeButton is styled later in setupCloseButton.
        actionButton = new Button(context);
        gifPlayerView = new GifView(this);

    }

    @Override
    protected void applyImgLayout(ImageLayout weltarenImgLayout) {
        // buildLayout sets images on the two logo views, and the next lines use starRatingView and
        // poweredByView. All four are created only by a layout builder, so this method must run
        // after buildDefaultLayout or buildPortraitLayout.
        buildLayout();
        titleView.setText(offer.getTitle());
        descriptionView.setText(offer.getDescription());
        starRatingView.setRanking(offer.getRanking());
        poweredByView.setText("Powered By");
        Logger.logMessage("offer.getDescription() " + offer.getDescription(), 0);
        Logger.logMessage("offer.getCurrencyImageUrl() " + offer.getCurrencyImageUrl(), 0);

        DecimalFormat format = new DecimalFormat();
        format.setDecimalSeparatorAlwaysShown(false);
        // The value looked up with getString for the same key is passed as the fallback to
        // getStringOrDefault.
        actionButton.setText(LocalisationManager.getStringOrDefault("NON_INCENT_ACCEPT_BUTTON", LocalisationManager.getString("NON_INCENT_ACCEPT_BUTTON")));

        // Tapping accept hands the current offer to the inherited openOffer; this handler itself
        // records no close event.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOffer(offer);

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reported duration is the time since the inherited startTimeMillis. For
                // example, a start at 10000 and a close at 13500 report 3500 ms. Tracking is sent
                // before finish so it is not skipped when the activity ends.
                OfferFeeds.trackClosedOffer(getApplicationContext(), appId, clientId, (System.currentTimeMillis() - startTimeMillis));

                OfferNonIncentiveAppDescrptionPopupActivity.this.finish();
            }
        });
    }

    // Whether the offer's large image is an animated GIF
    private boolean isGifOffer() {
        return offer.isGifOffer();
    }

    /**
     * Starts all image loads: the icon and the offer picture come from the network, and the two
     * logos and nothing else come from bundled assets. Results arrive in callbacks that set images
     * on existing views, so those views must be created before this runs.
     */
    private void buildLayout() {
        // The icon uses the square image URL and the large picture uses the square-not-icon URL.
        // Each request passes the URL's last path segment along with the URL itself.
        String sqrImgUrl = offer.getSquareImageUrl();
        String largeImageUrl = offer.getSquareNotIconImageUrl();
        Logger.logMessage("sqrImgUrl " + sqrImgUrl, 0);

        // A loading placeholder goes in first. The error callbacks below do nothing, so after a
        // failed load the placeholder stays in place.
        ImageDrawables.setLoadingPlaceholder(this,iconImageView);
        AssetCache.getAndCacheTempBitmap(this, sqrImgUrl, NetworkUtils.getLastPathSegment(sqrImgUrl), new BitmapListener() {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                iconBitmap = responseBitmap;
                iconImageView.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
            }
        }, null);

        ImageDrawables.setLoadingPlaceholder(this,offerImageView);
        Logger.logMessage("largeImageUrl " + largeImageUrl, 0);
        // This check must agree with the one in the layout builders, which attach either
        // gifPlayerView or offerImageView. A GIF offer fills the player; any other offer fills the
        // plain image view.
        if (isGifOffer()){
            // The progress dialog covers only the GIF download. It is dismissed in both callbacks,
            // whether a string or a stream comes back.
            ProgressDialogHelper.show(this);
            AssetCache.getAndCacheTempFile(this, largeImageUrl, NetworkUtils.getLastPathSegment(largeImageUrl), new ResponseHandler() {
                @Override
                public void onStringReceived(String response) {
                    ProgressDialogHelper.dismiss();
                }
                @Override
                public void onStreamReceived(InputStream stream) {
                    ProgressDialogHelper.dismiss();
                    // The stream goes straight to the player without being decoded to a Bitmap, so
                    // offerBitmap stays null for GIF offers.
                    gifPlayerView.setGifStream(stream);
                }
            });

        }else {
            AssetCache.getAndCacheTempBitmap(this, largeImageUrl, NetworkUtils.getLastPathSegment(largeImageUrl), new BitmapListener() {
                @Override
                public void onBitmapLoaded(Bitmap responseBitmap) {
                    offerBitmap = responseBitmap;
                    offerImageView.setImageBitmap(responseBitmap);
                }
                @Override
                public void onBitmapError() {
                }
            }, null);
        }

        // These come from com.weltaren.AssetCache, a different class from the util AssetCache used
        // above for network images.
        com.weltaren.AssetCache.loadAsset(this,"google_play_logo.png",new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                googlePlayLogoView.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
            }
        });
        com.weltaren.AssetCache.loadAsset(this,"carousel_logo.png",new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                weltarenLogoView.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
            }
        });
    }

    /**
     * Pins the close button to the top-right corner as a transparent 25 dp square with 12 dp
     * margins at the top and sides, with its image stretched to fit. The button starts GONE and a
     * task posted to the main looper shows it 1200 ms later, so it cannot be tapped at first.
     */
    private void setupCloseButton() {
        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSizePx, closeButtonSizePx, Gravity.RIGHT | Gravity.TOP);
        closeButtonLayoutParams.setMargins(edgePaddingPx, edgePaddingPx, edgePaddingPx, 0);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setVisibility(View.GONE);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task is never removed, so it can run after the popup has finished;
                // the null check only guards the field.
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }
        }, 1200);

        // Until this asset arrives the button has no image, though it is still clickable once
        // visible.
        com.weltaren.AssetCache.loadAsset(this,"ic_close_button.png",new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                closeButton.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
            }
        });
    }

    @Override
    protected void buildDefaultLayout(Context context) {
        // getWidth and getHeight give the display size in pixels. For a 1000 x 600 display the
        // margins are 100 and 60, so the popup frame is 900 x 540, inset 50 and 30 on each side.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int marginWidth = (int) (width - (width * .9));
        int marginHeight = (int) (height - (height * .9));

        int frameWidth = width - marginWidth;
        int frameHeight = height - marginHeight;

        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        setupCloseButton();

        FrameLayout.LayoutParams popupFrameLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);
        popupFrameLayoutParams.setMargins(marginWidth / 2, marginHeight / 2, marginWidth / 2, marginHeight / 2);
        borderLayout.setLayoutParams(popupFrameLayoutParams);

        // The values passed to the constructor are replaced on the next two lines, so the content
        // exactly fills the popup frame.
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(-3, -3);
        contentLayoutParams.width = width - marginWidth;
        contentLayoutParams.height = height - marginHeight;

        contentLayout.setLayoutParams(contentLayoutParams);
        contentLayout.setBackgroundColor(Color.WHITE);
        // Landscape places the image column and the info column next to each other in one row.
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The image column keeps a 300:250 width-to-height ratio against the content height. With
        // 540 px of height it is 648 px wide, leaving 900 - 648 = 252 px for the info column.
        int imageLayoutWidth = (contentLayoutParams.height * 300) / 250;

        LinearLayout imageLayout = new LinearLayout(context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageLayoutWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        imageLayout.setLayoutParams(imageLayoutParams);

        LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
        offerImageView.setLayoutParams(offerImageViewNormalLayoutParams);
        offerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams gifPlayerLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        gifPlayerLPs.gravity = Gravity.CENTER;
        gifPlayerView.setLayoutParams(gifPlayerLPs);


        int infoLayoutWidth = contentLayoutParams.width - imageLayoutWidth;

        LinearLayout infoLayout = new LinearLayout(context);
        LinearLayout.LayoutParams infoLayoutLPs = new LinearLayout.LayoutParams(infoLayoutWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        infoLayout.setLayoutParams(infoLayoutLPs);
        infoLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        infoLayout.setOrientation(LinearLayout.VERTICAL);

        int iconPadding = (int) ScreenUtils.dpToPx(context, 5);

        // The icon width leaves room for two edge paddings and the close button. With 12 px
        // padding and a 25 px button in a 252 px column, that is 252 - 49 = 203 px.
        int iconImageWidth = (infoLayoutWidth-(edgePaddingPx*2 + closeButtonSizePx));
        // Height 0 plus a weight lets the vertical column split its height by weight. The weights
        // are icon 2, title 2, googlePlayLogoView 0.6, stars 1, button 1.1 and logo row 0.7, so
        // the icon gets 2 / 7.4 of the height.
        LinearLayout.LayoutParams offerIconImageViewLPs = new LinearLayout.LayoutParams(iconImageWidth, 0);
        offerIconImageViewLPs.setMargins(edgePaddingPx+iconPadding, edgePaddingPx+closeButtonSizePx+iconPadding,edgePaddingPx+iconPadding,edgePaddingPx+iconPadding);
        offerIconImageViewLPs.gravity = Gravity.CENTER_HORIZONTAL;
        offerIconImageViewLPs.weight = 2;
        iconImageView.setLayoutParams(offerIconImageViewLPs);
        iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout.LayoutParams offerTitleTextViewLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        offerTitleTextViewLPs.gravity = Gravity.CENTER_HORIZONTAL;
        offerTitleTextViewLPs.weight = 2;
        titleView.setLayoutParams(offerTitleTextViewLPs);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));
        titleView.setTextColor(0xFF101010);
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleView.setMinLines(3);
        titleView.setMaxLines(3);
        titleView.setPadding(edgePaddingPx,0,edgePaddingPx,0);
        // setTextAlignment exists only from API level 17, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        // For the 252 px column in the example, after truncation: googlePlayLogoView is (252 - 25)
        // * 0.85 = 192 px wide, the stars are (252 - 24) * 0.75 = 171 px, and the button is (252 -
        // 24) * 1.1 = 250 px.
        int googlePlayWidth = (int) ((float) (infoLayoutWidth-closeButtonSizePx) * .85);

        googlePlayLogoView = new ImageView(context);
        LinearLayout.LayoutParams googlePlayIVLPs = new LinearLayout.LayoutParams(googlePlayWidth, 0);
        googlePlayIVLPs.setMargins(edgePaddingPx, 0,edgePaddingPx,0);
        googlePlayIVLPs.weight = .6f;
        googlePlayLogoView.setLayoutParams(googlePlayIVLPs);


        int starsWidth = (int) ((float) (infoLayoutWidth-(2 * edgePaddingPx)) * .75);
        starRatingView = new StarsView(getApplicationContext());
        LinearLayout.LayoutParams starsViewLPs = new LinearLayout.LayoutParams(starsWidth, 0);
        starsViewLPs.setMargins(edgePaddingPx, 0,edgePaddingPx,0);
        starsViewLPs.weight = 1f;
        starRatingView.setLayoutParams(starsViewLPs);

        int actionButtonWidth = (int) ((float) (infoLayoutWidth-(2 * edgePaddingPx)) * 1.1);
        LinearLayout.LayoutParams actionButtonLayoutParams = new LinearLayout.LayoutParams(actionButtonWidth, 0);
        actionButtonLayoutParams.gravity = Gravity.CENTER;
        actionButtonLayoutParams.weight = 1.1f;
        actionButton.setLayoutParams(actionButtonLayoutParams);
        actionButton.setBackgroundDrawable(ImageDrawables.createRoundedLayerDrawable(Color.TRANSPARENT, Color.TRANSPARENT, 0xFF517C20, 15));
        actionButton.setTypeface(Typeface.SANS_SERIF);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.0525f));
        actionButton.setTextColor(0xFFFDFDFD);

        int weltarenLogoMargin = (int) ScreenUtils.dpToPx(context, 2);

        LinearLayout logoLayout = new LinearLayout(context);
        // The logo row spans the column width. Inside it the label has weight 3 and the logo
        // weight 1, so the label takes three quarters of the row's inner width.
        LinearLayout.LayoutParams logoLayoutLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        logoLayoutLPs.setMargins(0,weltarenLogoMargin, weltarenLogoMargin, weltarenLogoMargin);
        logoLayoutLPs.gravity = Gravity.RIGHT;
        logoLayoutLPs.weight = .7f;
        logoLayout.setLayoutParams(logoLayoutLPs);
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setPadding(0,0, weltarenLogoMargin, weltarenLogoMargin);


        weltarenLogoView = new ImageView(context);
        LinearLayout.LayoutParams weltarenLogoImageViewLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        weltarenLogoImageViewLPs.weight = 1;
        weltarenLogoView.setLayoutParams(weltarenLogoImageViewLPs);
        weltarenLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        weltarenLogoView.setPadding(weltarenLogoMargin,0,0,0);

        poweredByView = new TextView(context);
        LinearLayout.LayoutParams poweredByTVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        poweredByTVLPs.weight = 3;
        poweredByView.setLayoutParams(poweredByTVLPs);
        poweredByView.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
        poweredByView.setTextColor(Color.BLACK);
        poweredByView.setTypeface(Typeface.SANS_SERIF);
        poweredByView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.025f));

        // The image column is added before the info column, so it comes first in the horizontal
        // row.
        contentLayout.addView(imageLayout);

        // Only one of the two image views is attached, so the one that buildLayout fills must match
        // this choice.
        if (isGifOffer())
            imageLayout.addView(gifPlayerView);
        else
            imageLayout.addView(offerImageView);


        contentLayout.addView(infoLayout);


        // The add order is the top-to-bottom order of the info column. descriptionView is not
        // added here, so the landscape popup shows no description.
        infoLayout.addView(iconImageView);
        infoLayout.addView(titleView);
        infoLayout.addView(googlePlayLogoView);
        infoLayout.addView(starRatingView);
        infoLayout.addView(actionButton);
        infoLayout.addView(logoLayout);


        logoLayout.addView(poweredByView);
        logoLayout.addView(weltarenLogoView);

        animateLandscapeEntrance(width, height);

    }

    /**
     * Runs a staggered entrance using the start offsets passed as the last argument. The offer
     * picture and the logo row start at 500 ms, the icon and title at 900 ms, and
     * googlePlayLogoView, the stars and the button at 1200 ms. The button's repeating pulse starts
     * at 1400 ms, when those 200 ms slides end.
     */
    private void animateLandscapeEntrance(int width, int height) {
        final int ANIMATION_SEQUENCE_START_DELAY_MILLIS = 500;
        AnimationHelper.startSlide(offerImageView, 400, -width, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(weltarenLogoView, 400, width/4, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(poweredByView, 400, width/4, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(iconImageView, 300, width/4, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS+400);
        AnimationHelper.startSlide(titleView, 300, 0, width, ANIMATION_SEQUENCE_START_DELAY_MILLIS+400);
        AnimationHelper.startSlide(googlePlayLogoView, 200, 0, width/4, ANIMATION_SEQUENCE_START_DELAY_MILLIS+700);
        AnimationHelper.startSlide(starRatingView, 200, 0, width/4, ANIMATION_SEQUENCE_START_DELAY_MILLIS+700);
        AnimationHelper.startSlide(actionButton, 200, 0, width/4, ANIMATION_SEQUENCE_START_DELAY_MILLIS+700);
        AnimationHelper.startPulse(actionButton, AnimationHelper.IntensityLevel.WEAK, true, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS + 900);
    }

    @Override
    void buildLongLayout(Context context) { }
    @Override
    void buildWideLayout(Context context) { }
    @Override
    void buildSquareLayout(Context context) { }
    @Override
    void buildPortraitLayout(Context context) {
        // Same 90% frame calculation as buildDefaultLayout. For a 600 x 1000 display the content
        // is 540 x 900, inset 30 and 50.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        int marginWidth = (int) (width - (width * .9));
        int marginHeight = (int) (height - (height * .9));

        int frameWidth = width - marginWidth;
        int frameHeight = height - marginHeight;

        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        setupCloseButton();

        FrameLayout.LayoutParams popupFrameLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);
        popupFrameLayoutParams.setMargins(marginWidth / 2, marginHeight / 2, marginWidth / 2, marginHeight / 2);
        borderLayout.setLayoutParams(popupFrameLayoutParams);

        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(-3, -3);
        contentLayoutParams.width = width - marginWidth;
        contentLayoutParams.height = height - marginHeight;

        contentLayout.setLayoutParams(contentLayoutParams);

        contentLayout.setBackgroundColor(Color.WHITE);
        // Portrait stacks the info, image and action sections vertically, in the add order at the
        // end of this method.
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        float offerInfoHeightPart = .55f;
        float actionLayoutHeightPart = .45f;
        // The image keeps the 300:250 ratio against the content width, so a 540 px width gives 450
        // px of height. The remaining 450 px splits 55/45 into 247 px for info and 202 px for
        // actions, with one pixel lost to truncation.
        int imageLayoutHeight = (contentLayoutParams.width * 250) / 300;
        int offerInfoLayoutHeight = (int) (((float) (contentLayoutParams.height - imageLayoutHeight)) * offerInfoHeightPart);
        int actionLayoutHeight = (int) (((float) (contentLayoutParams.height - imageLayoutHeight)) * actionLayoutHeightPart);


        LinearLayout imageLayout = new LinearLayout(context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageLayoutHeight);
        imageLayout.setLayoutParams(imageLayoutParams);

        LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
        offerImageView.setLayoutParams(offerImageViewNormalLayoutParams);
        offerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        LinearLayout.LayoutParams gifPlayerLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        gifPlayerLPs.gravity = Gravity.CENTER;
        gifPlayerView.setLayoutParams(gifPlayerLPs);


        RelativeLayout infoLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams infoLayoutLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, offerInfoLayoutHeight);
        // The extra right padding equal to the close button size keeps the info content clear of
        // the button's width.
        infoLayout.setPadding(edgePaddingPx, edgePaddingPx, edgePaddingPx + closeButtonSizePx, edgePaddingPx);
        infoLayout.setId(4);
        infoLayout.setLayoutParams(infoLayoutLPs);


        // The icon is a square as tall as the info section minus top and bottom padding: 247 - 24
        // = 223 px in the example. The stars reuse that width, and googlePlayLogoView is 1.1 times
        // it, 245 px.
        int iconImageWidth = offerInfoLayoutHeight-(edgePaddingPx*2);
        RelativeLayout.LayoutParams offerIconImageViewLayoutParams = new RelativeLayout.LayoutParams(iconImageWidth,iconImageWidth);
        offerIconImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconImageView.setLayoutParams(offerIconImageViewLayoutParams);
        // The numeric ids drive the RelativeLayout rules. The title, description, stars and
        // googlePlayLogoView sit right of id 1, the icon. The description and googlePlayLogoView
        // sit below id 2, the title, and googlePlayLogoView also sits above id 7, the stars.
        // Changing an id means changing every rule that names it.
        iconImageView.setId(1);

        RelativeLayout.LayoutParams offerTitleTextViewLPs = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        offerTitleTextViewLPs.addRule(RelativeLayout.RIGHT_OF, 1);
        // A left margin of one twenty-fourth of the content width, 22 px for 540, separates each
        // element in the text column from the icon.
        offerTitleTextViewLPs.setMargins(contentLayoutParams.width/24,0,0,0);
        titleView.setLayoutParams(offerTitleTextViewLPs);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.045f));
        titleView.setTextColor(0xFF101010);
        titleView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleView.setMaxLines(2);
        titleView.setId(2);

        RelativeLayout.LayoutParams offerDescriptionTextViewLPs = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        offerDescriptionTextViewLPs.addRule(RelativeLayout.BELOW, 2);
        offerDescriptionTextViewLPs.addRule(RelativeLayout.RIGHT_OF, 1);
        offerDescriptionTextViewLPs.setMargins(contentLayoutParams.width/24,0,0,0);
        descriptionView.setLayoutParams(offerDescriptionTextViewLPs);
        descriptionView.setTextColor(0xFF101010);
        descriptionView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.03f));
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionView.setId(5);
        descriptionView.setMaxLines(3);
        descriptionView.setMinLines(3);


        int starsWidth = iconImageWidth;
        starRatingView = new StarsView(getApplicationContext());
        RelativeLayout.LayoutParams starsViewLPs = new RelativeLayout.LayoutParams(starsWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        starsViewLPs.addRule(RelativeLayout.RIGHT_OF, 1);
        starsViewLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        starsViewLPs.setMargins(contentLayoutParams.width/24,0,0,0);
        starRatingView.setLayoutParams(starsViewLPs);
        starRatingView.setId(7);


        int googlePlayWidth = (int) ((float) (iconImageWidth) * 1.1f);
        googlePlayLogoView = new ImageView(context);
        RelativeLayout.LayoutParams googlePlayIVLPs = new RelativeLayout.LayoutParams(googlePlayWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        googlePlayIVLPs.addRule(RelativeLayout.RIGHT_OF, 1);
        googlePlayIVLPs.addRule(RelativeLayout.ABOVE, 7);
        googlePlayIVLPs.addRule(RelativeLayout.BELOW, 2);
        googlePlayIVLPs.setMargins(contentLayoutParams.width/24,0,0,0);
        googlePlayLogoView.setLayoutParams(googlePlayIVLPs);

        int actionButtonPadding = (int) ScreenUtils.dpToPx(context, 12);

        RelativeLayout actionLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams actionLayoutLPs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, actionLayoutHeight);
        actionLayout.setLayoutParams(actionLayoutLPs);

        // The accept button is 55% of the content width, 297 px for 540, centred in the action
        // section. Its height comes from the text plus 12 dp of padding above and below.
        RelativeLayout.LayoutParams actionButtonLayoutParams = new  RelativeLayout.LayoutParams((int) (contentLayoutParams.width*.55), RelativeLayout.LayoutParams.WRAP_CONTENT);
        actionButtonLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        actionButton.setLayoutParams(actionButtonLayoutParams);
        actionButton.setBackgroundDrawable(ImageDrawables.createRoundedLayerDrawable(Color.TRANSPARENT, Color.TRANSPARENT, 0xFF517C20, 15));
        actionButton.setTypeface(Typeface.SANS_SERIF);
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.065f));
        actionButton.setTextColor(0xFFFDFDFD);
        actionButton.setPadding(0, actionButtonPadding, 0, actionButtonPadding);

        LinearLayout logoLayout = new LinearLayout(context);
        // The logo row is as wide as the icon and a fifth of the action section's height, 40 px
        // for 202, pinned to the bottom-right corner.
        RelativeLayout.LayoutParams logoLayoutLPs = new RelativeLayout.LayoutParams(iconImageWidth, (int) (actionLayoutHeight * .2));
        logoLayoutLPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoLayoutLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoLayout.setLayoutParams(logoLayoutLPs);
        logoLayout.setPadding((int) ScreenUtils.dpToPx(context, 2), 0, (int) ScreenUtils.dpToPx(context, 2), (int) ScreenUtils.dpToPx(context, 2));
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);

        weltarenLogoView = new ImageView(context);
        LinearLayout.LayoutParams weltarenLogoImageViewLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        weltarenLogoImageViewLPs.weight = 1;
        weltarenLogoView.setLayoutParams(weltarenLogoImageViewLPs);
        weltarenLogoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        weltarenLogoView.setMaxWidth(iconImageWidth);

        poweredByView = new TextView(context);
        LinearLayout.LayoutParams poweredByTVLPs = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        poweredByTVLPs.weight = 3;
        poweredByView.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
        poweredByView.setLayoutParams(poweredByTVLPs);
        poweredByView.setTextColor(Color.BLACK);
        poweredByView.setTypeface(Typeface.SANS_SERIF);
        poweredByView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.025f));

        infoLayout.addView(iconImageView);
        infoLayout.addView(titleView);
        infoLayout.addView(googlePlayLogoView);
        infoLayout.addView(starRatingView);
        infoLayout.addView(descriptionView);

        if (isGifOffer())
            imageLayout.addView(gifPlayerView);
        else
            imageLayout.addView(offerImageView);
        logoLayout.addView(poweredByView);
        logoLayout.addView(weltarenLogoView);
        actionLayout.addView(actionButton);
        actionLayout.addView(logoLayout);

        // Adding in this order puts the info section on top, the picture in the middle and the
        // accept button at the bottom.
        contentLayout.addView(infoLayout);
        contentLayout.addView(imageLayout);
        contentLayout.addView(actionLayout);

        animatePortraitEntrance(width, height);

    }

    /**
     * The portrait entrance starts at 250 ms, when the logo row and the icon slide for 600 ms. The
     * title and googlePlayLogoView start at 850 ms, and the stars and button at 1350 ms. The
     * strong pulse starts at 1750 ms, after those 400 ms slides. The offer picture is not animated
     * here.
     */
    private void animatePortraitEntrance(int width, int height) {
        final int ANIMATION_SEQUENCE_START_DELAY_MILLIS = 250;
        AnimationHelper.startSlide(weltarenLogoView, 600, width, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(poweredByView, 600, width, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(iconImageView, 600, -width, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS);
        AnimationHelper.startSlide(titleView, 500, 0, -height, (ANIMATION_SEQUENCE_START_DELAY_MILLIS+600));
        AnimationHelper.startSlide(googlePlayLogoView, 500, width, 0, (ANIMATION_SEQUENCE_START_DELAY_MILLIS+600));
        AnimationHelper.startSlide(starRatingView, 400, width, 0, (ANIMATION_SEQUENCE_START_DELAY_MILLIS+1100));
        AnimationHelper.startSlide(actionButton, 400, 0,height/3, (ANIMATION_SEQUENCE_START_DELAY_MILLIS+1100));
        AnimationHelper.startPulse(actionButton, AnimationHelper.IntensityLevel.STRONG, true, 0, ANIMATION_SEQUENCE_START_DELAY_MILLIS + 1100 + 400);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // gifPlayerView exists from buildContent even when it was never attached, so this call is
        // made for every offer type.
        gifPlayerView.pause();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the default back handling, performClick runs the close listener set in
        // applyImgLayout. Leaving by back therefore records the same close event as tapping the
        // button.
        if(closeButton!=null)
            closeButton.performClick();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the playback that onPause stopped; as there, it runs for every offer type.
        gifPlayerView.play();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The views are cleared before their bitmaps are recycled so they no longer draw them. Any
        // exception is caught and ignored, and the steps after it are skipped. For example,
        // offerBitmap is still null for a GIF offer or after a failed load.
        try {
            offerImageView.setImageBitmap(null);
            iconImageView.setImageBitmap(null);
            offerBitmap.recycle();
            iconBitmap.recycle();
        } catch (Exception e) { }
    }
}
