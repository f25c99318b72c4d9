/*
 * Shows an incentive offer as a popup activity: an ad image, an app icon, a title, a description,
 * a price with a type icon, a credits reward and a control that opens the offer. buildContent
 * creates the shared views. One of the build…Layout methods (default, portrait, long, wide or
 * square) then sizes them and nests them in the rootLayout, borderLayout and contentLayout
 * containers inherited from BaseOfferActivity. applyImgLayout fills them from offer and starts the
 * image downloads for the given ImageLayout. The long, wide and square builders size everything
 * from the square edge that assembleViews returns, while the default and portrait builders use 90%
 * of the screen. Accepting goes to openOffer through actionButton or a touch strip; closing goes
 * through closeButton, which reports time on screen and finishes, and back presses (and, in the
 * square-frame layouts, taps outside the popup) are routed to it.
 */
package com.weltaren.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.images.ImageLoader;
import com.weltaren.model.ImageLayout;
import com.weltaren.util.ImageDrawables;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.ScreenUtils;

import java.text.DecimalFormat;

/**
 * Subclass of BaseOfferActivity; offer, actionButton, closeButton, rootLayout, borderLayout,
 * contentLayout, appId, clientId and startTimeMillis all come from there and are not declared in
 * this class.
 */
public class OfferIncentiveAppDescrptionPopupActivity extends BaseOfferActivity{
	/**
	 * Created in buildContent. The default, portrait, wide and square builders replace
	 * priceTermImageView with a new instance, so callbacks read the field when they run rather
	 * than holding an earlier reference.
	 */
	private ImageView adImageView, iconImageView, priceTermImageView;
	/**
	 * creditsTextView is never assigned in buildContent, only inside the build…Layout methods, so
	 * anything that writes to it (applyImgLayout does) needs one of those builders to have run
	 * first.
	 */
	private TextView titleTextView, descriptionTextView, priceTextView, creditsTextView;
	/**
	 * Held only so onDestroy can recycle them; each stays null until its download succeeds, and a
	 * later successful download overwrites the previous reference.
	 */
	private Bitmap adImageBitmap, iconBitmap;
	
	/**
	 * Adds nothing to BaseOfferActivity's creation; all view work happens in the overridden build
	 * hooks and applyImgLayout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	/**
	 * Creates the views every layout variant reuses. It sets no layout params and builds no
	 * hierarchy, so the same instances can be sized and nested by whichever build…Layout method
	 * runs afterwards.
	 */
	@Override
	void buildContent(Context context) {
        //ads image
		adImageView = new ImageView(context);

        //icon
		iconImageView = new ImageView(context);

        //ad title
		titleTextView = new TextView(context);
         
        //descrption text
		descriptionTextView = new TextView(context);
         
        // Only the long layout keeps these two instances; the default, portrait, wide and square
        // builders each replace priceTermImageView and priceTextView with fresh views before
        // adding them.
        priceTermImageView = new ImageView(context);

        priceTextView = new TextView(context);

        // actionButton is added to the hierarchy only by the default and portrait builders; the
        // long, wide and square ones put a touch-highlighted strip in its place.
        actionButton = new Button(context);
	}

	/**
	 * Fills already-built views with the offer's data. It starts the image downloads for the
	 * chosen layout first, then sets title, description, price and a credits text whose
	 * localisation key depends on the layout, and finally attaches the accept and close listeners.
	 * A null layout falls to the final else branch and also gets no main ad image.
	 */
	@Override
	protected void applyImgLayout(ImageLayout weltarenImgLayout) {
		selectLayout(weltarenImgLayout);
		
		titleTextView.setText(offer.getTitle());
		// Concatenating with an empty string hands setText a String whatever getDescription
		// returns; a null description is shown as the text null.
		descriptionTextView.setText("" + offer.getDescription());
		
		Logger.logMessage("offer.getCurrencyImageUrl() " + offer.getCurrencyImageUrl(), 0);
		
		// Formats credits in the default locale with at most three fraction digits and no trailing
		// separator: 100.0 becomes 100, 12.5 stays 12.5, 1.23456 rounds to 1.235, and with an
		// English locale's grouping 1234.5 shows as 1,234.5.
		DecimalFormat format = new DecimalFormat();
		format.setMaximumFractionDigits(3);
		format.setDecimalSeparatorAlwaysShown(false);
		
		Logger.logMessage("credits text: " + offer.getCredits() + "\n" + offer.getCreditsName(), 0);
		double credits = offer.getCredits();
		String creditsString = format.format(credits);
		
		Logger.logMessage("creditsString = " + creditsString + ", creditsName = " + offer.getCreditsName(), 0);
		
		// The price-type icon is chosen by offer type, not by layout. The bitmap goes into
		// whatever view the priceTermImageView field holds when it arrives, and a failed load
		// leaves that view empty.
		AssetCache.loadAdTypeIcon(this, offer.getType(), new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				priceTermImageView.setImageBitmap(responseBitmap);
			}

			@Override
			public void onBitmapError() {

			}
		});
		 
		// The price string is shown as supplied by offer; the square and wide builders only change
		// its colour and weight when the price term is free.
		priceTextView.setText(offer.getPrice());
		
		// Each image layout reads its own localisation key, passed as the key and, via getString,
		// as the template to format, with creditsString and the credits name as the values. For
		// example, credits 250.0 named coins gives the arguments 250 and coins.
		if(weltarenImgLayout != null && weltarenImgLayout == ImageLayout.LONG){
			creditsTextView.setText(
                    LocalisationManager.formatString("INCENT_SQUARE_AD_LONG_LAYOUT_REWARD_TEXT"
                            , LocalisationManager.getString("INCENT_SQUARE_AD_LONG_LAYOUT_REWARD_TEXT")
                            , creditsString
                            , offer.getCreditsName())
            );
		}else if(weltarenImgLayout != null && weltarenImgLayout == ImageLayout.WIDE){
			creditsTextView.setText(
                    LocalisationManager.formatString("INCENT_SQUARE_AD_WIDE_LAYOUT_ACCEPT_BUTTON"
                            , LocalisationManager.getString("INCENT_SQUARE_AD_WIDE_LAYOUT_ACCEPT_BUTTON")
                            , creditsString
                            , offer.getCreditsName())
            );
		}else if(weltarenImgLayout != null && weltarenImgLayout == ImageLayout.SQUARE){
            creditsTextView.setText(
                    LocalisationManager.formatString("INCENT_SQUARE_AD_SQUARE_LAYOUT_ACCEPT_BUTTON"
                            , LocalisationManager.getString("INCENT_SQUARE_AD_SQUARE_LAYOUT_ACCEPT_BUTTON")
                            , creditsString
                            , offer.getCreditsName())
            );
		}else{
			// With no image layout the credits show on two lines, amount above name (for example
			// 250 then coins), matching the two fixed lines of the default and portrait credits
			// view. This is the only branch that sets actionButton's text.
			creditsTextView.setText(creditsString + "\n" + offer.getCreditsName());
			actionButton.setText(
                    LocalisationManager.getStringOrDefault("INCENT_ACCEPT_BUTTON"
                                                        , LocalisationManager.getString("INCENT_ACCEPT_BUTTON"))
                );
		}
		
		// Attached in every layout, even those where actionButton is never on screen; there the
		// touch strips from createTouchHighlightListener call openOffer instead.
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				openOffer(offer);
			}
        });
         
        // Closing reports the time on screen as the current clock minus startTimeMillis, so a
        // popup shown for twelve seconds reports about 12000 ms, then finishes. Back presses and
        // outside taps call performClick on this button, so they take the same path.
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				OfferFeeds.trackClosedOffer(
						OfferIncentiveAppDescrptionPopupActivity.this.getApplicationContext(),
						appId, clientId, System.currentTimeMillis() - startTimeMillis);
				OfferIncentiveAppDescrptionPopupActivity.this.finish();
			}
        });
	}
	
	/**
	 * Starts the downloads for the icon and the main ad image. Every layout except SQUARE, null
	 * included, loads the icon from the square image URL. The switch then picks the long, wide or
	 * non-icon square URL for adImageView, so a null layout gets an icon but no ad image. Each
	 * download is cached under the URL's last path segment.
	 */
	private void selectLayout(ImageLayout weltarenImgLayout){
		String sqrImgUrl = offer.getSquareImageUrl(),
				longImageUrl = offer.getLongImageUrl(),
				wideImageUrl = offer.getWideImageUrl(),
				squareNonIconImageUrl = offer.getSquareNotIconImageUrl();
		
		// Read once here; the orientation only feeds the padding values each case computes.
		int screenOrientation = ScreenUtils.getOrientation(this);
		
		if (ImageLayout.SQUARE != weltarenImgLayout){
			
			Logger.logMessage("sqrImgUrl " + sqrImgUrl, 0);

			int iconDefaultImgPadding =	ScreenUtils.displayWidth / 25;
			// The placeholder shows until the listener replaces it with the downloaded bitmap,
			// which is also stored in iconBitmap so onDestroy can recycle it.
			ImageDrawables.setLoadingPlaceholder(this, iconImageView);

			// Fully qualified because the imported AssetCache is com.weltaren.AssetCache; these
			// downloads go through com.weltaren.util.AssetCache instead.
			com.weltaren.util.AssetCache.getAndCacheTempBitmap(
                    this
                    , sqrImgUrl
                    , NetworkUtils.getLastPathSegment(sqrImgUrl)
                    , new BitmapListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap responseBitmap){
                            iconBitmap = responseBitmap;
                            iconImageView.setImageBitmap(responseBitmap);
                        }

                        // A failed download leaves the placeholder showing; nothing is retried and
                        // iconBitmap stays as it was.
                        @Override
                        public void onBitmapError(){

                        }
                    }
                    , null
            );
		}

		// Switching on a null enum throws NullPointerException, so the null check is what lets a
		// null layout through without an ad image.
		if (weltarenImgLayout != null){
			switch (weltarenImgLayout){
				case LONG:
					Logger.logMessage("Square Popup: getting Long Drawable", 0);
					int leftRightPadding, topBottomPadding;
					
					if (Configuration.ORIENTATION_PORTRAIT == screenOrientation){
						leftRightPadding = ScreenUtils.displayWidth /15;
						topBottomPadding = (int)(ScreenUtils.displayWidth/3.5);
					}
					else{
						leftRightPadding = ScreenUtils.displayWidth /20;
						topBottomPadding = ScreenUtils.displayWidth/5;
					}

					
					// Same pattern as the icon: placeholder first, then the long image cached
					// under its last path segment, with the result kept in adImageBitmap for
					// recycling.
					ImageDrawables.setLoadingPlaceholder(this, adImageView);
					com.weltaren.util.AssetCache.getAndCacheTempBitmap(
							this
							, longImageUrl
							, NetworkUtils.getLastPathSegment(longImageUrl)
							, new BitmapListener() {
								@Override
								public void onBitmapLoaded(Bitmap responseBitmap){
									adImageBitmap = responseBitmap;
									adImageView.setImageBitmap(responseBitmap);
								}
			
								@Override
								public void onBitmapError(){
			
								}
							}
							, null
					);

					break;
				case WIDE:
					Logger.logMessage("Square Popup: getting Wide Drawable", 0);
					
					if (Configuration.ORIENTATION_PORTRAIT == screenOrientation){
						leftRightPadding = (int)(ScreenUtils.displayWidth/3.5);
						topBottomPadding = ScreenUtils.displayWidth/15;
					}
					else{
						leftRightPadding = ScreenUtils.displayWidth/5;
						topBottomPadding = ScreenUtils.displayWidth /20;
					}

					
					ImageDrawables.setLoadingPlaceholder(this, adImageView);
					// The wide image follows the same placeholder, cache and adImageBitmap pattern
					// as the long one.
					com.weltaren.util.AssetCache.getAndCacheTempBitmap(
							this
							, wideImageUrl
							, NetworkUtils.getLastPathSegment(wideImageUrl)
							, new BitmapListener() {
								@Override
								public void onBitmapLoaded(Bitmap responseBitmap){
									adImageBitmap = responseBitmap;
									adImageView.setImageBitmap(responseBitmap);
								}
			
								@Override
								public void onBitmapError(){
			
								}
							}
							, null
					);

					break;
				case SQUARE:
					Logger.logMessage("Square Popup: getting Square Drawable", 0);
					
					if (Configuration.ORIENTATION_PORTRAIT == screenOrientation){
						leftRightPadding = ScreenUtils.displayWidth /9;
						topBottomPadding = ScreenUtils.displayWidth/15;
					}
					else{
						leftRightPadding = ScreenUtils.displayWidth /10;
						topBottomPadding = ScreenUtils.displayWidth/16;

					}

					
					ImageDrawables.setLoadingPlaceholder(this, adImageView);
					// SQUARE takes the non-icon square URL; for this layout it is the only
					// download started, because the icon block above skips SQUARE.
					com.weltaren.util.AssetCache.getAndCacheTempBitmap(
							this
							, squareNonIconImageUrl
							, NetworkUtils.getLastPathSegment(squareNonIconImageUrl)
							, new BitmapListener() {
								@Override
								public void onBitmapLoaded(Bitmap responseBitmap){
									adImageBitmap = responseBitmap;
									adImageView.setImageBitmap(responseBitmap);
								}
			
								@Override
								public void onBitmapError(){
			
								}
							}
							, null
					);

					break;
			}
		}
	}
	
	/**
	 * Lays the popup out as a white panel covering 90% of the screen each way, with the ad image
	 * on the top half and a gradient info row on the bottom half. The info row is split into a
	 * left group (icon, title, credits, price) and a right group (description and accept button).
	 * Views are configured first, all layout params are attached in one block, and the tree is
	 * assembled last.
	 */
	@Override
	protected void buildDefaultLayout(Context context){
		//Get screen attrs (display)
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		
		//Calculate relation of popup to screen
		int marginWidth = (int)(width - width*0.9);
		int marginHeight = (int)(height - height*0.9);
		// The margin is the 10% left over: a width of 1080 gives 1080 - 972 = 108, so the frame is
		// 972 wide.
		int frameWidth = width - marginWidth;
		int frameHeight = height - marginHeight;
		
		//PopupFrame layout attributes
		FrameLayout.LayoutParams popupFrameLayoutParams =
			new FrameLayout.LayoutParams(frameWidth, frameHeight);
		// Half of each margin on either side centres the frame: a 1920-pixel height gives
		// marginHeight 192, so 96 pixels go above and 96 below.
		popupFrameLayoutParams.setMargins(marginWidth/2, marginHeight/2,
				marginWidth/2, marginHeight/2);
		
		//Popup content layout attributes
		FrameLayout.LayoutParams contentLayoutParams =
			new FrameLayout.LayoutParams(-3, -3);
		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// The constructor sizes are replaced here by the frame size, for example 972 by 1728 on a
		// 1080 by 1920 screen; height/24, 72 pixels there, is the spacing unit used throughout
		// this layout.
		contentLayoutParams.width = width - marginWidth;
		contentLayoutParams.height = height - marginHeight;
		
		//View around ad image
		LinearLayout imageLayout = new LinearLayout(context);
		// Height 0 with weight 1 for both imageLayout and offerInfoLayout splits the content
		// column into two equal halves whatever the image size.
		LinearLayout.LayoutParams imageLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					0);
		imageLayoutParams.weight = 1;
		
		//Ad image
		LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
		// CENTER_CROP fills the whole top half and trims whichever side of the image overflows,
		// keeping its aspect ratio.
		adImageView.setScaleType(ScaleType.CENTER_CROP);
		offerImageViewNormalLayoutParams.setMargins(2, 2, 2, 2);
		
		//requires at least 2 colours
		int[] colors = new int[2];
		colors[0] = 0xFF295476;
		colors[1] = 0xFF608593;
		
		// Offer info layout attributes
		LinearLayout offerInfoLayout = new LinearLayout(context);
		LinearLayout.LayoutParams offerInfoLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		// Same zero height and weight 1 as imageLayout, so the info row always gets the lower
		// half.
		offerInfoLayoutParams.weight = 1;
		offerInfoLayoutParams.setMargins(2, 2, 2, 2);
		offerInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		//Gradient
		Drawable[] layers = new Drawable[2];
		// LayerDrawable paints layers in array order, so backgroundBottom, the right-to-left
		// gradient, is drawn over the left-to-right one.
		GradientDrawable backgroundTop = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
		backgroundTop.setSize(offerInfoLayout.getWidth()/2, offerInfoLayout.getHeight()/2);
		GradientDrawable backgroundBottom = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
		backgroundTop.setSize(offerInfoLayout.getWidth()/2, offerInfoLayout.getHeight()/2);
		layers[0] = backgroundTop;
		layers[1] = backgroundBottom;
		LayerDrawable layerList = new LayerDrawable(layers);
		offerInfoLayout.setBackgroundDrawable(layerList);
		
		//Left grouping of icons, titles and buttons
		RelativeLayout infoLeftLayout = new RelativeLayout(context);
		// Both info groups start at half the content width with weight 1, so any space left over
		// in the row is shared equally between them.
		LinearLayout.LayoutParams infoLeftLayoutLayoutParams = new LinearLayout.LayoutParams(
				contentLayoutParams.width/2, LayoutParams.WRAP_CONTENT);
		infoLeftLayoutLayoutParams.weight = 1;
		infoLeftLayoutLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		
		//icon image
		int iconImageWidth = (int)(height*0.3);
		infoLeftLayoutLayoutParams.setMargins(contentLayoutParams.height/24, 0, 0, 0);
		// The icon is a square 30% of the screen height, for example 324 pixels on a
		// 1080-pixel-high screen.
		RelativeLayout.LayoutParams offerIconImageViewLayoutParams = new RelativeLayout.LayoutParams(
				iconImageWidth, iconImageWidth);
		iconImageView.setLayoutParams(offerIconImageViewLayoutParams);
		// IDs 1, 2 and 3 let the RelativeLayout rules put the title right of the icon, the credits
		// below the title and the price row below the credits. descriptionTextView also gets ID 1,
		// but it lives in infoRightLayout and rules resolve only among siblings, so the two do not
		// clash.
		iconImageView.setId(1);
		
		//ad title (text)
		titleTextView.setTextColor(0xFF101010);
		titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		RelativeLayout.LayoutParams offerTitleTextViewLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// RIGHT_OF 1 anchors the title to iconImageView's ID, so the icon must keep that ID within
		// infoLeftLayout.
		offerTitleTextViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		offerTitleTextViewLayoutParams.setMargins(contentLayoutParams.height/24, 0, 0, 0);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		titleTextView.setId(2);
		titleTextView.setMaxLines(3);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);

		//Credits grouping layout (parent of price term grouping)
		LinearLayout creditsLayout = new LinearLayout(context);
		// RIGHT_OF the icon and BELOW the title (ID 2); creditsLayout's own ID 3 is what the price
		// row below refers to.
		RelativeLayout.LayoutParams creditsLayoutLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		creditsLayoutLayoutParams.setMargins(contentLayoutParams.height/24, 0, 0, 0);
		creditsLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		creditsLayoutLayoutParams.addRule(RelativeLayout.BELOW, 2);
		creditsLayout.setId(3);
		creditsLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		//offer credit text
		creditsTextView = new TextView(context);
		// creditsTextView is first created in this method, which is why applyImgLayout can only
		// write to it after a builder has run.
		creditsTextView.setTextColor(0xFF101010);
		// Exactly two lines fit the amount-then-name text from applyImgLayout's fallback branch;
		// anything longer is cut with an ellipsis at the end.
		creditsTextView.setMinLines(2);
		creditsTextView.setMaxLines(2);
		creditsTextView.setEllipsize(TextUtils.TruncateAt.END);
		creditsTextView.setTypeface(Typeface.SANS_SERIF);
		creditsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		LinearLayout.LayoutParams offerCreditTextViewLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
		
		//Price term grouping (price and price type)
		LinearLayout priceTermLayout = new LinearLayout(context);
		// The price row is another child of infoLeftLayout, placed with the same left margin as
		// the title and credits so the three line up.
		RelativeLayout.LayoutParams priceTermLayoutLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		priceTermLayoutLayoutParams.setMargins(contentLayoutParams.height/24, 0, 0, 0);
		priceTermLayout.setOrientation(LinearLayout.HORIZONTAL);
		priceTermLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		// BELOW 3 points at creditsLayout, so the price row always follows the credits text
		// whatever its height.
		priceTermLayoutLayoutParams.addRule(RelativeLayout.BELOW, 3);
		
		//price type icon
		priceTermImageView = new ImageView(context);
		// A square price-type icon of width/24, 40 pixels for a 972-wide panel; CENTER_INSIDE
		// shrinks larger bitmaps to fit without cropping.
		LinearLayout.LayoutParams offerPriceTermImageViewLayoutParams =
			new LinearLayout.LayoutParams(contentLayoutParams.width/24, contentLayoutParams.width/24);
		priceTermImageView.setScaleType(ScaleType.CENTER_INSIDE);
		
		//price
		LinearLayout.LayoutParams offerPriceTextViewLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					contentLayoutParams.width/24);
		// The left margin uses the height-based unit (72 pixels for 1728) while the row height
		// uses width/24, so the text sits level with the icon.
		offerPriceTextViewLayoutParams.leftMargin = contentLayoutParams.height/24;
		// A fresh priceTextView replaces the one from buildContent; applyImgLayout writes the
		// price into this instance.
		priceTextView = new TextView(context);
		priceTextView.setTextColor(0xFF101010);
		priceTextView.setTypeface(Typeface.SANS_SERIF);
		priceTextView.setSingleLine(true);
		priceTextView.setEllipsize(TextUtils.TruncateAt.END);
		priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		// BOTTOM gravity pushes the single-line price text to the foot of its fixed-height row.
		priceTextView.setGravity(Gravity.BOTTOM);

		//Right grouping of icons, titles and buttons
		RelativeLayout infoRightLayout = new RelativeLayout(context);
		// Mirrors the left group: half the width, weight 1, centred vertically, with the margin on
		// the right edge instead of the left.
		LinearLayout.LayoutParams infoRightLayoutLayoutParams = new LinearLayout.LayoutParams(
				contentLayoutParams.width/2, LayoutParams.WRAP_CONTENT);
		infoRightLayoutLayoutParams.setMargins(0, 0, contentLayoutParams.height/24, 0);
		infoRightLayoutLayoutParams.weight = 1;
		infoRightLayoutLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		
		//Ad description
		descriptionTextView.setTextColor(0xFF101010);
		// Exactly three lines at a negative extra spacing keep the description box a fixed height
		// in the right group.
		descriptionTextView.setTypeface(Typeface.SANS_SERIF);
		descriptionTextView.setMinLines(3);
		descriptionTextView.setMaxLines(3);
		descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		descriptionTextView.setId(1);
		// setLineSpacing adds -3 pixels to each line with multiplier 1, pulling lines slightly
		// closer than the font's default.
		descriptionTextView.setLineSpacing(-3.0f, 1);
		RelativeLayout.LayoutParams offerDescriptionTextViewLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// ALIGN_PARENT_RIGHT pins the description to the right edge of infoRightLayout; the button
		// is then placed below it.
		offerDescriptionTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		//Ad button (accept offer)
		actionButton.setTypeface(Typeface.SANS_SERIF);
		RelativeLayout.LayoutParams actionButtonLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Rounded background from ImageDrawables replaces the platform button look; the text
		// colour is set below.
		actionButton.setBackgroundDrawable(ImageDrawables.createRoundedLayerDrawable(0, 0,
				0xFF517C20, 5));
		// Horizontal padding of width/6 each side (162 pixels for a 972-wide panel) and vertical
		// padding of height/24 set the button's size, since its params wrap content.
		actionButton.setPadding(
		        contentLayoutParams.width/6,
                contentLayoutParams.height/24,
                contentLayoutParams.width/6,
                contentLayoutParams.height/24
        );
		actionButton.setTextSize(
		        TypedValue.COMPLEX_UNIT_PX,
                ScreenUtils.scaleToPixels(0.05f)
        );
		actionButton.setTextColor(0xFF000000);		
		actionButtonLayoutParams.topMargin= contentLayoutParams.height/24;
		// getId() is read when the rule is added, so this must stay after
		// descriptionTextView.setId(1); moved earlier, the rule would point at whatever ID the
		// view had before.
		actionButtonLayoutParams.addRule(RelativeLayout.BELOW, descriptionTextView.getId());
		actionButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// The root fills the screen so the frame margins computed above are measured from the
		// screen edges.
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		//Close button top right
		AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap){
				closeButton.setImageBitmap(bitmap);
			}

			@Override
			public void onBitmapError(){
			}
		});
		// Top-right placement; the close bitmap is loaded asynchronously above and appears when
		// the listener sets it.
		placeCloseButton(Gravity.RIGHT);

		//Set the layout params after collecting them above
		borderLayout.setLayoutParams(popupFrameLayoutParams);
		// The params built above are only attached here; each layout helper value was already
		// derived from contentLayoutParams by this point.
		contentLayout.setLayoutParams(contentLayoutParams);
		offerInfoLayout.setLayoutParams(offerInfoLayoutParams);
		imageLayout.setLayoutParams(imageLayoutParams);
		adImageView.setLayoutParams(offerImageViewNormalLayoutParams);
		infoLeftLayout.setLayoutParams(infoLeftLayoutLayoutParams);
		infoRightLayout.setLayoutParams(infoRightLayoutLayoutParams);
		creditsTextView.setLayoutParams(offerCreditTextViewLayoutParams);		
		priceTermImageView.setLayoutParams(offerPriceTermImageViewLayoutParams);
		priceTextView.setLayoutParams(offerPriceTextViewLayoutParams);
		creditsLayout.setLayoutParams(creditsLayoutLayoutParams);
		priceTermLayout.setLayoutParams(priceTermLayoutLayoutParams);
		titleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
		descriptionTextView.setLayoutParams(offerDescriptionTextViewLayoutParams);
		actionButton.setLayoutParams(actionButtonLayoutParams);

        /**
         * Create parent views from the bottom up and add them all together
         */
		//add ad image to layout
		imageLayout.addView(adImageView);
		
		// LinearLayout children appear in add order, so the left group precedes the right group
		// and imageLayout sits above offerInfoLayout; inside the RelativeLayouts position comes
		// from the ID rules, not the order.
		offerInfoLayout.addView(infoLeftLayout);
		offerInfoLayout.addView(infoRightLayout);
		infoLeftLayout.addView(iconImageView);
		infoLeftLayout.addView(titleTextView);
		infoLeftLayout.addView(creditsLayout);
		infoLeftLayout.addView(priceTermLayout);
		priceTermLayout.addView(priceTermImageView);
		priceTermLayout.addView(priceTextView);
		creditsLayout.addView(creditsTextView);
		infoRightLayout.addView(descriptionTextView);
		infoRightLayout.addView(actionButton);
		// Adding imageLayout before offerInfoLayout is what puts the picture on the top half of
		// the vertical content column.
		contentLayout.addView(imageLayout);
		contentLayout.addView(offerInfoLayout);
	}
	
	/**
	 * Gives closeButton a 25 dp square with 12 dp margins, anchored at the top on the given side,
	 * no padding and a transparent background so FIT_XY stretches the bitmap across the whole
	 * view. On a density of 2 that is 50 by 50 pixels with 24-pixel margins. It sets FrameLayout
	 * params, so the button's parent has to be a FrameLayout for them to apply.
	 */
	private void placeCloseButton(int leftRightGravity){
			// Set the button to the top, on the given side
		int closeButtonSize = (int) ScreenUtils.dpToPx(this, 25);
			// Both sizes go through dpToPx so the button keeps the same physical size on every
			// screen density.
			int closeButtonMargins = (int) ScreenUtils.dpToPx(this, 12);

			// add some margins
			FrameLayout.LayoutParams closeButtonLayoutParams =
				new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize,
						Gravity.TOP | leftRightGravity);
			closeButtonLayoutParams.setMargins(closeButtonMargins, closeButtonMargins,
					closeButtonMargins, closeButtonMargins);

			// Remove padding and background color
		closeButton.setPadding(0, 0, 0, 0);
		// FIT_XY stretches the bitmap to the square without keeping its aspect ratio, so the
		// loaded image always fills the button.
		closeButton.setScaleType(ScaleType.FIT_XY);
		closeButton.setLayoutParams(closeButtonLayoutParams);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * Uses the same 90% frame and equal image and info halves as buildDefaultLayout, but the info
	 * area is a RelativeLayout in which the left group (icon, title, credits, price) is stacked
	 * above the right group (description and button) instead of sitting beside it. Layout params
	 * are attached as each view is configured rather than in one block.
	 */
	@Override
	protected void buildPortraitLayout(Context context){
	    /**
	     * Portrait variant of the default layout
	     */
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();  // deprecated
		int height = display.getHeight();  // deprecated
		// Same 10% margin rule as the default layout: 1080 by 1920 gives a 972 by 1728 frame.
		int marginWidth = (int)(width - width*0.9);
		int marginHeight = (int)(height - height*0.9);
		int frameWidth = width - marginWidth;
		int frameHeight = height - marginHeight;
	    
		// add a gradient for the bottom info
		 int[] colors = new int[2];
        colors[0] = 0xFF295476;
        colors[1] = 0xFF608593;
		
		// Half of each margin on either side centres the frame on the screen.
		FrameLayout.LayoutParams popupFrameLayoutParams =
				new FrameLayout.LayoutParams(frameWidth, frameHeight);
		popupFrameLayoutParams.setMargins(marginWidth/2, marginHeight/2, marginWidth/2, marginHeight/2);
		borderLayout.setLayoutParams(popupFrameLayoutParams);

		FrameLayout.LayoutParams contentLayoutParams =
				new FrameLayout.LayoutParams(-3, -3);
		contentLayoutParams.width = width - marginWidth;
		contentLayoutParams.height = height - marginHeight;
		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setLayoutParams(contentLayoutParams);

		// set margin layout attributes
		LinearLayout imageLayout = new LinearLayout(context);
		// Zero height with weight 1 gives the image half of the column, as in the default layout.
		LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		imageLayoutParams.weight = 1;
		imageLayout.setLayoutParams(imageLayoutParams);

		// set the ad image view
		LinearLayout.LayoutParams offerImageViewNormalLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		offerImageViewNormalLayoutParams.gravity = Gravity.CENTER;
		offerImageViewNormalLayoutParams.setMargins(2, 2, 2, 2);
		adImageView.setLayoutParams(offerImageViewNormalLayoutParams);
		adImageView.setScaleType(ScaleType.CENTER_CROP);

		// set the offer info layout
		RelativeLayout offerInfoLayout = new RelativeLayout(context);
		// The info area shares the column equally with imageLayout; its params are attached only
		// at the end, after the children are configured.
		LinearLayout.LayoutParams offerInfoLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		offerInfoLayoutParams.setMargins(2, 2, 2, 2);		
		offerInfoLayoutParams.weight = 1;
		
		// Gradient
		Drawable[] layers = new Drawable[2];
		// Same stacked pair of opposite gradients as the default layout, with the right-to-left
		// layer drawn on top.
		GradientDrawable backgroundTop = new GradientDrawable(Orientation.LEFT_RIGHT, colors);
		backgroundTop.setSize(offerInfoLayout.getWidth()/2, offerInfoLayout.getHeight()/2);
		GradientDrawable backgroundBottom = new GradientDrawable(Orientation.RIGHT_LEFT, colors);
		backgroundTop.setSize(offerInfoLayout.getWidth()/2, offerInfoLayout.getHeight()/2);
		layers[0] = backgroundTop;
		layers[1] = backgroundBottom;
		LayerDrawable layerList = new LayerDrawable(layers);
		offerInfoLayout.setBackgroundDrawable(layerList);
		
		// Left grouping of icons, titles and buttons
		RelativeLayout infoLeftLayout = new RelativeLayout(context);
		// Full width so the icon, title, credits and price can spread across the panel in
		// portrait.
		RelativeLayout.LayoutParams infoLeftLayoutLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		infoLeftLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		infoLeftLayout.setLayoutParams(infoLeftLayoutLayoutParams);
		// ID 4 is what infoRightLayout's BELOW rule points at, stacking the description and button
		// under this group.
		infoLeftLayout.setId(4);
		
		// icon image
		int iconImageWidth = (int)(height*0.15);
		// These margins go into a params object already attached above; the view holds that same
		// instance and has not been laid out, so the change still applies.
		infoLeftLayoutLayoutParams.setMargins(contentLayoutParams.width/24, contentLayoutParams.width/24, contentLayoutParams.width/24, 0);
		RelativeLayout.LayoutParams offerIconImageViewLayoutParams = new RelativeLayout.LayoutParams(
				iconImageWidth, iconImageWidth);
		// The icon, 15% of screen height (288 pixels for 1920), is centred vertically in the
		// group, and title, credits and price are placed to its right.
		offerIconImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		iconImageView.setLayoutParams(offerIconImageViewLayoutParams);
		iconImageView.setId(1);
		
		// ad title
		RelativeLayout.LayoutParams offerTitleTextViewLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The title sits right of ID 1, the icon; the width-based margin keeps a gap of width/24
		// (40 pixels for 972).
		offerTitleTextViewLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		offerTitleTextViewLayoutParams.leftMargin = contentLayoutParams.width/24;
		titleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
		titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		titleTextView.setTextColor(0xFF101010);
		titleTextView.setId(2);
		titleTextView.setEllipsize(TextUtils.TruncateAt.END);
		// setSingleLine comes first; setMaxLines(2) is applied after it.
		titleTextView.setSingleLine();
		titleTextView.setMaxLines(2);
		
		// Credits grouping layout (parent of price term grouping)
		LinearLayout creditsLayout = new LinearLayout(context);
		// BELOW 2 puts the credits under the title and RIGHT_OF 1 keeps them beside the icon.
		RelativeLayout.LayoutParams creditsLayoutLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		creditsLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		creditsLayoutLayoutParams.addRule(RelativeLayout.BELOW, 2);
		creditsLayoutLayoutParams.leftMargin = contentLayoutParams.width/24;
		creditsLayout.setLayoutParams(creditsLayoutLayoutParams);
		creditsLayout.setId(3);
		creditsLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// offer credit text
		creditsTextView = new TextView(context);
		// creditsTextView is created here for this layout; applyImgLayout later fills it.
		LinearLayout.LayoutParams offerCreditTextViewLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
		creditsTextView.setLayoutParams(offerCreditTextViewLayoutParams);
		creditsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		creditsTextView.setEllipsize(TextUtils.TruncateAt.END);
		creditsTextView.setTextColor(0xFF101010);
		creditsTextView.setTypeface(Typeface.SANS_SERIF);
		// Two fixed lines, matching the amount-then-name credits text of applyImgLayout's fallback
		// branch.
		creditsTextView.setMinLines(2);
		creditsTextView.setMaxLines(2);
		
		// Price term grouping
		LinearLayout priceTermLayout = new LinearLayout(context);
		// BELOW 3, creditsLayout, so the price row follows the credits.
		RelativeLayout.LayoutParams priceTermLayoutLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		priceTermLayoutLayoutParams.addRule(RelativeLayout.RIGHT_OF, 1);
		priceTermLayoutLayoutParams.addRule(RelativeLayout.BELOW, 3);
		priceTermLayoutLayoutParams.leftMargin = contentLayoutParams.width/24;
		priceTermLayout.setLayoutParams(priceTermLayoutLayoutParams);
		priceTermLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// price type icon
		priceTermImageView = new ImageView(context);
		// A square price icon of height/24, 72 pixels for a 1728-pixel panel.
		LinearLayout.LayoutParams offerPriceTermImageViewLayoutParams =
			new LinearLayout.LayoutParams(contentLayoutParams.height/24, contentLayoutParams.height/24);
		priceTermImageView.setLayoutParams(offerPriceTermImageViewLayoutParams);
		priceTermImageView.setScaleType(ScaleType.CENTER_INSIDE);
		
		// price
		priceTextView = new TextView(context);
		// Row height matches the icon, so price text and icon line up; BOTTOM gravity below aligns
		// the text to the row's foot.
		LinearLayout.LayoutParams offerPriceTextViewLayoutParams =
			new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, contentLayoutParams.height/24);
		offerPriceTextViewLayoutParams.leftMargin = contentLayoutParams.width/24;
		priceTextView.setLayoutParams(offerPriceTextViewLayoutParams);
		priceTextView.setTextColor(0xFF101010);
		priceTextView.setTypeface(Typeface.SANS_SERIF);
		priceTextView.setSingleLine(true);
		priceTextView.setEllipsize(TextUtils.TruncateAt.END);
		priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		priceTextView.setGravity(Gravity.BOTTOM);
		
		// Right grouping of icons, titles and buttons
		RelativeLayout infoRightLayout = new RelativeLayout(context);
		// BELOW the left group's ID 4 and centred, so in portrait the description and button sit
		// under the icon block.
		RelativeLayout.LayoutParams infoRightLayoutLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// infoLeftLayout.getId() is read here and is already 4, since setId ran above.
		infoRightLayoutLayoutParams.addRule(RelativeLayout.BELOW, infoLeftLayout.getId());
		infoRightLayoutLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		infoRightLayout.setLayoutParams(infoRightLayoutLayoutParams);
		
		// Ad description text
		RelativeLayout.LayoutParams offerDescriptionTextViewLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The description is centred with width/24 side margins, 40 pixels each for a 972-wide
		// panel.
		offerDescriptionTextViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		offerDescriptionTextViewLayoutParams.setMargins(
				contentLayoutParams.width/24,
				0, 
				contentLayoutParams.width/24,
				0);
		descriptionTextView.setLayoutParams(offerDescriptionTextViewLayoutParams);
		descriptionTextView.setTextColor(0xFF101010);
		descriptionTextView.setTypeface(Typeface.SANS_SERIF);
		descriptionTextView.setMinLines(3);
		descriptionTextView.setMaxLines(3);
		descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.04f));
		// ID 1 here only matters inside infoRightLayout, where the button's BELOW rule uses it;
		// the icon's ID 1 is in infoLeftLayout.
		descriptionTextView.setId(1);
		descriptionTextView.setLineSpacing(-3.0f, 1);

		// ad button (accept offer)
		RelativeLayout.LayoutParams actionButtonLayoutParams =
			new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button goes below the description, read through getId after setId(1).
		actionButtonLayoutParams.addRule(RelativeLayout.BELOW, descriptionTextView.getId());
		actionButtonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Top and bottom margins of width/24 keep the button off the description and the panel
		// edge.
		actionButtonLayoutParams.topMargin = contentLayoutParams.width/24;
		actionButtonLayoutParams.bottomMargin = contentLayoutParams.width/24;
		actionButton.setLayoutParams(actionButtonLayoutParams);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.05f));
		actionButton.setBackgroundDrawable(ImageDrawables.createRoundedLayerDrawable(0, 0,
				0xFF517C20, 5));
		actionButton.setTypeface(Typeface.SANS_SERIF);
		actionButton.setTextColor(0xFF000000);
		
		// On screens with density of 1 or less the button gets no vertical padding; on denser ones
		// width/48 each way (20 pixels for 972) adds height, while the horizontal padding is
		// width/4 in both cases.
		if (ScreenUtils.density <= 1.0f){
			actionButton.setPadding(contentLayoutParams.width/4, 
					0, 
					contentLayoutParams.width/4, 
					0);
		}
		else{
			actionButton.setPadding(contentLayoutParams.width/4, 
					contentLayoutParams.width/48, 
					contentLayoutParams.width/4, 
					contentLayoutParams.width/48);
		}
		
		// Remove background color
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		
		// The close bitmap is loaded asynchronously and appears whenever the listener fires.
		AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap){
				closeButton.setImageBitmap(bitmap);
			}

			@Override
			public void onBitmapError(){
			}
		});
		// Top-right placement, as in the default layout.
		placeCloseButton(Gravity.RIGHT);

		//Layout assembly
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));
		// Attached last; its values were fixed when the params were created above.
		offerInfoLayout.setLayoutParams(offerInfoLayoutParams);
		
		// imageLayout gets the ad image and is added to contentLayout before the info area, so the
		// picture stays on top.
		imageLayout.addView(adImageView);
		// Both groups go into one RelativeLayout; infoRightLayout's BELOW 4 rule is what stacks it
		// under infoLeftLayout.
		offerInfoLayout.addView(infoLeftLayout);
		offerInfoLayout.addView(infoRightLayout);
		
		infoLeftLayout.addView(iconImageView);
		infoLeftLayout.addView(titleTextView);
		
		infoLeftLayout.addView(creditsLayout);
		infoLeftLayout.addView(priceTermLayout);
		
		priceTermLayout.addView(priceTermImageView);
		priceTermLayout.addView(priceTextView);
		
		creditsLayout.addView(creditsTextView);
		
		infoRightLayout.addView(descriptionTextView);
		infoRightLayout.addView(actionButton);
		
		contentLayout.addView(imageLayout);
		contentLayout.addView(offerInfoLayout);
	}

    /**
     * Builds the LONG variant inside the square frame: a horizontal row with the ad image on the
     * left half and a vertical info column on the right. A FrameLayout overlay holds the app icon
     * on a rounded background, centred at the top of the frame so it straddles both halves. The
     * info column stacks title, price row, reward bar, description and a touch strip that opens
     * the offer; the close button sits top left.
     */
    @Override
    void buildLongLayout(Context context){
        // assembleViews sizes the square frame and returns its edge; the icon is that edge divided
        // by 4.5, so an edge of 972 gives a 216-pixel icon.
        int popupSquareEdge = assembleViews(),
                iconSize = (int)(popupSquareEdge / 4.5);
        FrameLayout generalAdFrame = new FrameLayout(context);
        FrameLayout.LayoutParams generalAdFrameParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        generalAdFrame.setLayoutParams(generalAdFrameParameters);
        // A zero colour is fully transparent, so the frame adds no background of its own.
        generalAdFrame.setBackgroundColor(0);

        LinearLayout generalAdLayout = new LinearLayout(context);
        LinearLayout.LayoutParams generalAdLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
        // Horizontal orientation places the image and the info column side by side.
        generalAdLayout.setOrientation(LinearLayout.HORIZONTAL);
        generalAdLayout.setLayoutParams(generalAdLayoutParams);

        //The ad image
        LinearLayout.LayoutParams equalWeightLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT
                , 1);
        // One params object with weight 1 is shared by adImageView and infoLayout, so the row
        // splits into equal halves; changing it later changes both views.
        adImageView.setLayoutParams(equalWeightLayoutParams);
        adImageView.setBackgroundColor(Color.BLACK);
        // FIT_XY stretches the ad image to fill its half exactly, without keeping its aspect
        // ratio.
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        //The info layout
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setLayoutParams(equalWeightLayoutParams);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // The column's children take their heights as shares of 3.8: title 0.5, price 0.325,
        // reward bar 0.8, description 1.65 and action strip 0.55.
        infoLayout.setWeightSum(3.8f);

        //Icon overlay
        FrameLayout iconFrame = new FrameLayout(context);
        // The overlay fills the frame so the icon can be positioned against the whole popup rather
        // than one half.
        FrameLayout.LayoutParams iconFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        iconFrame.setLayoutParams(iconFrameParams);
        iconFrame.setBackgroundColor(0);

        //Icon background
        int iconToIconBGdelta = (int)(iconSize * 0.14)
                , finalIconRoundedBGSize = iconSize + iconToIconBGdelta;
        // The rounded background is 14% larger than the icon: for 216 the delta is 30 and the
        // background 246, leaving 15 pixels each side, which is why the icon's top margin is delta
        // / 2.
        FrameLayout.LayoutParams iconBGLayoutParams = new FrameLayout.LayoutParams(
                finalIconRoundedBGSize
                , finalIconRoundedBGSize
        );
        // Top and horizontally centred across the full frame, so half the icon lies over the image
        // and half over the info column.
        iconBGLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        RoundedRectView iconRoundedBackground = new RoundedRectView(context
                , 0.0f
                , 0.0f
                , finalIconRoundedBGSize
                , finalIconRoundedBGSize);
        iconRoundedBackground.setLayoutParams(iconBGLayoutParams);
        //iconImage
        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                iconSize
                , iconSize
        );
        iconLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        iconLayoutParams.topMargin = iconToIconBGdelta / 2;
        iconImageView.setLayoutParams(iconLayoutParams);

        //Title text
        LinearLayout.LayoutParams infoLayoutTitleParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 0.5f
        );
        // A left margin of half the background, 123 pixels for a 246 background, keeps the title
        // clear of the icon's right half, which overlaps the top of this column; the top margin of
        // the full delta drops it slightly.
        infoLayoutTitleParams.setMargins((iconSize + iconToIconBGdelta) / 2, iconToIconBGdelta, 0, 0);

        // Vertical centring keeps a one-line title in the middle of its 0.5 share.
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setLayoutParams(infoLayoutTitleParams);
        titleTextView.setTextColor(Color.parseColor("#5b5b5b"));
        // A half-delta padding, 15 pixels for 216, adds the same gap the icon has inside its
        // background.
        titleTextView.setPadding(iconToIconBGdelta / 2, iconToIconBGdelta / 2, 0, 0);
        titleTextView.setTextSize(
        		TypedValue.COMPLEX_UNIT_PX
        		, ScreenUtils.scaleToPixels(0.04f)
        );
        titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setMaxLines(2);


        //Price term grouping
        LinearLayout infoLayoutPriceTermGrouping = new LinearLayout(context);
        // The price row takes 0.325 of the column's weight, the smallest share.
        LinearLayout.LayoutParams infoLayoutPriceTermGroupingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 0.325f
        );
        // The row starts at half the icon width, 108 for 216, which still clears the overlapping
        // icon at this height.
        infoLayoutPriceTermGroupingParams.setMargins(iconSize / 2, 0, 0, iconToIconBGdelta / 2);
        infoLayoutPriceTermGrouping.setLayoutParams(infoLayoutPriceTermGroupingParams);
        infoLayoutPriceTermGrouping.setOrientation(LinearLayout.HORIZONTAL);
        infoLayoutPriceTermGrouping.setGravity(Gravity.CENTER_VERTICAL);

        // Padding of three quarters of the delta, 22 pixels for a delta of 30, shrinks the
        // price-type icon vertically within the row.
        priceTermImageView.setPadding(0, iconToIconBGdelta * 3 / 4, 0, iconToIconBGdelta * 3 / 4);

        priceTextView.setTextColor(Color.parseColor("#5b5b5b"));
        priceTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.038f)
        );
        // A small bottom padding, a quarter of the delta, lifts the price text to line up with the
        // icon.
        priceTextView.setPadding(0, 0, 0, iconToIconBGdelta / 4);

        // A free price term is shown bold and in a separate colour; the check runs once at build
        // time, so a later price change would not restyle it.
        if (offer.getIsOfferPriceTermFree()){
            priceTextView.setTextColor(Color.parseColor("#438136"));
            priceTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        }

        //Reward bar grouping
        LinearLayout infoLayoutRewardBarGrouping = new LinearLayout(context);
        // The reward bar has 0.8 of the column weight, with the currency image and credits text
        // side by side.
        LinearLayout.LayoutParams infoLayoutRewardBarGroupingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 0.8f
        );
        infoLayoutRewardBarGrouping.setPadding(0, iconToIconBGdelta / 2, 0, 0);
        infoLayoutRewardBarGrouping.setLayoutParams(infoLayoutRewardBarGroupingParams);
        infoLayoutRewardBarGrouping.setOrientation(LinearLayout.HORIZONTAL);
        infoLayoutRewardBarGrouping.setGravity(Gravity.CENTER_VERTICAL);

        //Reward bar image
        ImageView offerCreditImageView = new ImageView(context);
        // The currency image is half the icon background wide, 123 pixels for 246, and as tall as
        // the bar.
        LinearLayout.LayoutParams offerCreditImageViewParams = new LinearLayout.LayoutParams(
                (iconSize + iconToIconBGdelta) / 2
                , LinearLayout.LayoutParams.MATCH_PARENT
        );
        offerCreditImageView.setLayoutParams(offerCreditImageViewParams);
        // Padding of twice the delta, 60 pixels top and bottom for a delta of 30, shrinks the
        // currency image inside the bar.
        offerCreditImageView.setPadding(0, iconToIconBGdelta * 2, 0, iconToIconBGdelta * 2);
        // The currency image is fetched directly from its URL into the view; nothing here tracks
        // success or failure.
        ImageLoader.load(offerCreditImageView, offer.getCurrencyImageUrl(), 0, null, null);

        //Reward bar text
        creditsTextView = new TextView(context);
        // A fresh creditsTextView for this layout; applyImgLayout's LONG branch fills it with the
        // localised reward text.
        LinearLayout.LayoutParams offerCreditTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        creditsTextView.setLayoutParams(offerCreditTextViewParams);
        creditsTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.041f)
        );
        creditsTextView.setTextColor(Color.parseColor("#5b5b5b"));
        creditsTextView.setEllipsize(TextUtils.TruncateAt.END);
        creditsTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // The margins go into params already attached above; the view keeps the same object, so
        // they still apply.
        offerCreditTextViewParams.leftMargin = iconToIconBGdelta / 2;
        offerCreditTextViewParams.rightMargin = iconToIconBGdelta;

        //Ad content description
        LinearLayout.LayoutParams infoLayoutContentDescriptionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 1.65f);
        // The description takes the largest share, 1.65, and is anchored top left with delta
        // margins on both sides.
        infoLayoutContentDescriptionParams.gravity = Gravity.TOP | Gravity.LEFT;
        infoLayoutContentDescriptionParams.leftMargin = iconToIconBGdelta;
        infoLayoutContentDescriptionParams.rightMargin = iconToIconBGdelta;
        descriptionTextView.setLayoutParams(infoLayoutContentDescriptionParams);
        descriptionTextView.setTextColor(Color.parseColor("#5b5b5b"));
        descriptionTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.04f)
        );
        descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);

        //Action button grouping
        LinearLayout infoLayoutActionButtonGrouping = new LinearLayout(context);
        // The action strip gets 0.55 of the column and centres its text.
        LinearLayout.LayoutParams infoLayoutActionButtonGroupingParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 0.55f
        );
        infoLayoutActionButtonGrouping.setLayoutParams(infoLayoutActionButtonGroupingParams);
        infoLayoutActionButtonGrouping.setOrientation(LinearLayout.HORIZONTAL);
        infoLayoutActionButtonGrouping.setGravity(Gravity.CENTER);
        infoLayoutActionButtonGrouping.setBackgroundColor(Color.parseColor("#00ffc6"));
        // A touch listener rather than a click listener: the strip darkens while pressed and opens
        // the offer on release.
        OnTouchListener openOfferOnTouchListener = createTouchHighlightListener(infoLayoutActionButtonGrouping);
        infoLayoutActionButtonGrouping.setOnTouchListener(openOfferOnTouchListener);

        //Action button image, built but not added
        ImageView actionButtonImageView = new ImageView(context);
        LinearLayout.LayoutParams actionButtonImageViewParams = new LinearLayout.LayoutParams(
                (iconSize + iconToIconBGdelta) / 2
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionButtonImageView.setLayoutParams(actionButtonImageViewParams);
        // framework drawable resource id
        Drawable actionButtonDrawable = this.getResources().getDrawable(17301634);
        actionButtonImageView.setImageDrawable(actionButtonDrawable);

        //Action button text
        TextView actionButtonTextView = new TextView(context);
        LinearLayout.LayoutParams actionButtonTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionButtonTextViewParams.leftMargin = iconToIconBGdelta / 2;
        actionButtonTextView.setLayoutParams(actionButtonTextViewParams);
        actionButtonTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.045f)
        );
        actionButtonTextView.setTextColor(Color.parseColor("#5b5b5b"));
        actionButtonTextView.setEllipsize(TextUtils.TruncateAt.END);
        actionButtonTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        // formatString gets only the key and its template here; no values are passed for this
        // label.
        actionButtonTextView.setText(
                LocalisationManager.formatString("INCENT_SQUARE_AD_LONG_LAYOUT_ACCEPT_BUTTON"
                                            , LocalisationManager.getString("INCENT_SQUARE_AD_LONG_LAYOUT_ACCEPT_BUTTON")
                                            )
        );

        //Close button
        placeCloseButton(Gravity.LEFT);

        // Remove background color
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        // Loaded asynchronously; the close button stays empty until the bitmap arrives.
        AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap){
                closeButton.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapError(){

            }
        });

        // contentLayout holds the frame, and inside it generalAdLayout is added before iconFrame,
        // so the icon overlay is drawn above the image and info column.
        contentLayout.addView(generalAdFrame);
        generalAdFrame.addView(generalAdLayout);
        generalAdFrame.addView(iconFrame);
        generalAdLayout.addView(adImageView);
        generalAdLayout.addView(infoLayout);
        iconFrame.addView(iconRoundedBackground);
        iconFrame.addView(iconImageView);
        infoLayout.addView(titleTextView);
        infoLayout.addView(infoLayoutPriceTermGrouping);
        infoLayoutPriceTermGrouping.addView(priceTermImageView);
        infoLayoutPriceTermGrouping.addView(priceTextView);
        infoLayout.addView(infoLayoutRewardBarGrouping);
        infoLayoutRewardBarGrouping.addView(offerCreditImageView);
        infoLayoutRewardBarGrouping.addView(creditsTextView);
        infoLayout.addView(descriptionTextView);
        infoLayout.addView(infoLayoutActionButtonGrouping);
        // Only the text view goes into the action strip, so the strip shows the localised accept
        // label.
        infoLayoutActionButtonGrouping.addView(actionButtonTextView);
    }

    /**
     * Builds the WIDE variant inside the square frame: a vertical split with the ad image on the
     * top half and an info column on the bottom half. An overlay places the icon at the left,
     * centred vertically across the split. The info column stacks a top bar (title left, price
     * right), the description and a touch strip holding the currency image and credits text; the
     * close button sits top left.
     */
    @Override
    void buildWideLayout(Context context){
        // A fifth of the frame edge: for 972 the icon is 194 pixels.
        int popupSquareEdge = assembleViews(),
                iconSize = popupSquareEdge / 5;
        FrameLayout generalAdFrame = new FrameLayout(context);
        FrameLayout.LayoutParams generalAdFrameParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        generalAdFrame.setLayoutParams(generalAdFrameParameters);
        generalAdFrame.setBackgroundColor(0);

        LinearLayout generalAdLayout = new LinearLayout(context);
        LinearLayout.LayoutParams generalAdLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
        // Vertical orientation stacks the image above the info column, each half through the
        // shared weight-1 params below.
        generalAdLayout.setOrientation(LinearLayout.VERTICAL);
        generalAdLayout.setLayoutParams(generalAdLayoutParams);

        //The ad image
        LinearLayout.LayoutParams equalWeightLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT
                , 1);
        // adImageView and infoLayout share one weight-1 params object, so each gets half the frame
        // height.
        adImageView.setLayoutParams(equalWeightLayoutParams);
        adImageView.setBackgroundColor(Color.BLACK);
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        //The info layout
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setLayoutParams(equalWeightLayoutParams);
        infoLayout.setOrientation(LinearLayout.VERTICAL);

        //Icon overlay
        FrameLayout iconFrame = new FrameLayout(context);
        FrameLayout.LayoutParams iconFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT
                , FrameLayout.LayoutParams.MATCH_PARENT);
        iconFrame.setLayoutParams(iconFrameParams);
        iconFrame.setBackgroundColor(0);

        //Icon background
        int largerThanIconMargin = (int)(iconSize * 0.14)
                , finalIconRoundedBGSize = iconSize + largerThanIconMargin;
        // The background is 14% larger than the icon: (int)(194 * 0.14) = 27, so the background is
        // 221 pixels and the icon sits 13 pixels in from its left edge.
        FrameLayout.LayoutParams iconBGLayoutParams = new FrameLayout.LayoutParams(
                finalIconRoundedBGSize
                , finalIconRoundedBGSize
        );
        // Left and vertically centred in the whole frame, so the icon straddles the border between
        // image and info halves.
        iconBGLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        RoundedRectView iconRoundedBackground = new RoundedRectView(context
                , 0.0f
                , 0.0f
                , finalIconRoundedBGSize
                , finalIconRoundedBGSize);
        iconRoundedBackground.setLayoutParams(iconBGLayoutParams);
        //iconImage
        FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(
                iconSize
                , iconSize
        );
        iconLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Half the extra margin centres the icon horizontally inside its background.
        iconLayoutParams.leftMargin = largerThanIconMargin / 2;
        iconImageView.setLayoutParams(iconLayoutParams);

        //Information top grouping
        RelativeLayout infoLayoutTopBar = new RelativeLayout(context);
        // The top bar is half the icon high, 97 pixels for 194, and starts after the icon and its
        // margin, 221 pixels in, so the title clears the overlapping icon.
        LinearLayout.LayoutParams infoLayoutTopBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , iconSize / 2
        );
        // The left margin of icon plus extra margin matches the rounded background's full width.
        infoLayoutTopBarLayoutParams.setMargins(iconSize + largerThanIconMargin, 0, 0, 0);
        infoLayoutTopBar.setLayoutParams(infoLayoutTopBarLayoutParams);

        //Title text
        RelativeLayout.LayoutParams offerTitleTextViewLayoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        offerTitleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // A right margin of a third of the edge, 324 for 972, reserves the space the price group
        // takes at the right of the bar.
        offerTitleTextViewLayoutParams.setMargins(0, 0, popupSquareEdge / 3, 0);
        titleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
        titleTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.0375f)
        );
        titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleTextView.setTextColor(Color.parseColor("#5b5b5b"));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setMaxLines(2);

        //Separator, built but not added
        LinearLayout infoLayoutSeparator = new LinearLayout(context);
        RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(
                3
                , RelativeLayout.LayoutParams.MATCH_PARENT
        );
        separatorLayoutParams.addRule(RelativeLayout.LEFT_OF, 6);
        separatorLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        infoLayoutSeparator.setLayoutParams(separatorLayoutParams);
        int separatorMargin = iconSize / 10;
        separatorLayoutParams.setMargins(0, separatorMargin, 0, separatorMargin);
        separatorLayoutParams.bottomMargin = iconSize / 10;
        infoLayoutSeparator.setBackgroundColor(Color.LTGRAY);


        //Price grouping
        int priceTermLayoutPadding = (int)(largerThanIconMargin * 0.75);
        // Padding of three quarters of the extra margin, (int)(27 * 0.75) = 20, on top, right and
        // bottom of the price group.
        RelativeLayout priceTermGeneralLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams priceTermLayoutParams = new RelativeLayout.LayoutParams(
                popupSquareEdge / 3
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligned and a third of the edge wide, matching the room the title's right margin
        // leaves.
        priceTermLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceTermGeneralLayout.setPadding(0
                , priceTermLayoutPadding
                , priceTermLayoutPadding
                , priceTermLayoutPadding);
        priceTermGeneralLayout.setLayoutParams(priceTermLayoutParams);


        //Price term grouping
        LinearLayout priceTermInnerGroupingLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams priceTermGroupingLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The inner row aligns right within the price group, so short prices hug the right edge.
        priceTermGroupingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceTermInnerGroupingLayout.setLayoutParams(priceTermGroupingLayoutParams);
        priceTermInnerGroupingLayout.setOrientation(LinearLayout.HORIZONTAL);

        //PriceTermImageView
        LinearLayout.LayoutParams priceTermParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        // One params object is shared by the price-type icon and the price text.
        priceTermParams.gravity = Gravity.LEFT;
        priceTermImageView = new ImageView(context);
        priceTermImageView.setLayoutParams(priceTermParams);

        //PriceTextView
        priceTextView = new TextView(context);
        // Fresh price views replace the buildContent ones; applyImgLayout writes into these.
        priceTextView.setLayoutParams(priceTermParams);
        priceTextView.setTextColor(Color.parseColor("#5b5b5b"));
        priceTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.038f)
        );
        priceTextView.setSingleLine(true);
        priceTextView.setEllipsize(TextUtils.TruncateAt.END);

        // Free price terms are restyled bold with a separate colour, once at build time.
        if (offer.getIsOfferPriceTermFree()){
            priceTextView.setTextColor(Color.parseColor("#438136"));
            priceTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        }


        //Wide layout information grouping
        int halfOfRemainingInfoLayoutHeight = (popupSquareEdge / 2 - iconSize / 2) / 2;
        // Half the frame minus the top bar, halved again: (486 - 97) / 2 = 194 for an edge of 972,
        // so bar, description and strip (97 + 194 + 194) fill the 486-pixel info half.
        LinearLayout infoLayoutMainTextLayout = new LinearLayout(context);
        LinearLayout.LayoutParams infoLayoutMainTextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , halfOfRemainingInfoLayoutHeight
        );
        infoLayoutMainTextLayout.setLayoutParams(infoLayoutMainTextLayoutParams);

        //Description
        int descriptionTextViewMargins = largerThanIconMargin / 2;
        // Margins of half the extra margin, 13 pixels for 27, on all four sides of the
        // description.
        LinearLayout.LayoutParams descriptionTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionTextViewParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        descriptionTextViewParams.setMargins(
                descriptionTextViewMargins
                , descriptionTextViewMargins
                , descriptionTextViewMargins
                , descriptionTextViewMargins
        );
        descriptionTextView.setLayoutParams(descriptionTextViewParams);
        // Text is left aligned and vertically centred inside the description's own bounds.
        descriptionTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        descriptionTextView.setTextColor(Color.parseColor("#5b5b5b"));
        descriptionTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.037f)
        );
        descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);

        //Action button grouping
        LinearLayout infoLayoutMainButtonLayout = new LinearLayout(context);
        // The action strip gets the same height as the description block, the other half of the
        // remaining space.
        LinearLayout.LayoutParams infoLayoutMainButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , halfOfRemainingInfoLayoutHeight
        );
        infoLayoutMainButtonLayout.setLayoutParams(infoLayoutMainButtonLayoutParams);
        infoLayoutMainButtonLayout.setBackgroundColor(Color.parseColor("#00ffc6"));
        infoLayoutMainButtonLayout.setGravity(Gravity.CENTER);
        // Touch rather than click: darkens while pressed and opens the offer on release.
        OnTouchListener openOfferOnTouchListener = createTouchHighlightListener(infoLayoutMainButtonLayout);
        infoLayoutMainButtonLayout.setOnTouchListener(openOfferOnTouchListener);

        //Action button contents grouping
        LinearLayout infoLayoutMainButtonContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams infoLayoutMainButtonContentLayoutParams = new LinearLayout
                .LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        infoLayoutMainButtonContentLayout.setLayoutParams(infoLayoutMainButtonContentLayoutParams);
        infoLayoutMainButtonContentLayout.setGravity(Gravity.CENTER);
        infoLayoutMainButtonContentLayout.setBackgroundColor(Color.TRANSPARENT);
        infoLayoutMainButtonContentLayout.setOrientation(LinearLayout.HORIZONTAL);

        //Action button text
        creditsTextView = new TextView(context);
        // creditsTextView lives inside the action strip here, so the reward text from
        // applyImgLayout's WIDE branch acts as the button label.
        LinearLayout.LayoutParams offerCreditTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        creditsTextView.setLayoutParams(offerCreditTextViewParams);
        creditsTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.045f));
        creditsTextView.setTextColor(Color.parseColor("#5b5b5b"));
        creditsTextView.setSingleLine(true);
        creditsTextView.setEllipsize(TextUtils.TruncateAt.END);
        // A tenth of the icon, 19 pixels for 194, separates the credits text from the currency
        // image.
        offerCreditTextViewParams.leftMargin = iconSize / 10;

        ImageView offerCreditImageView = new ImageView(context);
        LinearLayout.LayoutParams offerCreditImageViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The currency image sits to the left of the credits text inside the strip's content row.
        offerCreditImageView.setLayoutParams(offerCreditImageViewParams);
        ImageLoader.load(offerCreditImageView, offer.getCurrencyImageUrl(), 0, null, null);

        //Close button
        placeCloseButton(Gravity.LEFT);

        // Remove background color
        closeButton.setBackgroundColor(Color.TRANSPARENT);

        AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener(){
            @Override
            public void onBitmapLoaded(Bitmap bitmap){
                closeButton.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapError(){

            }
        });

        // generalAdLayout goes into the frame before iconFrame so the icon overlay is drawn on top
        // of both halves.
        contentLayout.addView(generalAdFrame);
        generalAdFrame.addView(generalAdLayout);
        generalAdFrame.addView(iconFrame);
        generalAdLayout.addView(adImageView);
        generalAdLayout.addView(infoLayout);
        iconFrame.addView(iconRoundedBackground);
        iconFrame.addView(iconImageView);
        infoLayout.addView(infoLayoutTopBar);
        infoLayout.addView(infoLayoutMainTextLayout);
        infoLayout.addView(infoLayoutMainButtonLayout);
        infoLayoutTopBar.addView(titleTextView);
        infoLayoutTopBar.addView(priceTermGeneralLayout);
        priceTermGeneralLayout.addView(priceTermInnerGroupingLayout);
        priceTermInnerGroupingLayout.addView(priceTermImageView);
        priceTermInnerGroupingLayout.addView(priceTextView);
        infoLayoutMainTextLayout.addView(descriptionTextView);
        infoLayoutMainButtonLayout.addView(infoLayoutMainButtonContentLayout);
        infoLayoutMainButtonContentLayout.addView(offerCreditImageView);
        infoLayoutMainButtonContentLayout.addView(creditsTextView);
    }

    /**
     * Builds the SQUARE variant: a single vertical column inside the square frame with a top bar
     * (title left, price right), the description, the ad image and a touch strip holding the
     * currency image and credits text. There is no icon overlay, and the close button is moved
     * into place after a delay by scheduleCloseButton.
     */
    @Override
    void buildSquareLayout(Context context){
        // All sizes below are fractions of the frame edge returned here, 972 on a 1080-wide
        // screen.
        int popupSquareEdge = assembleViews();
        LinearLayout generalAdLayout = new LinearLayout(context);
        LinearLayout.LayoutParams generalAdLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , LinearLayout.LayoutParams.MATCH_PARENT);
        generalAdLayout.setOrientation(LinearLayout.VERTICAL);
        generalAdLayout.setLayoutParams(generalAdLayoutParams);
        // The four children's weights, 1 + 1 + 4.55 + 1.3, add up to exactly 7.85, so the image
        // gets 4.55/7.85, about 58%, of the space left after margins.
        generalAdLayout.setWeightSum(7.85f);
        
        // Top bar layout
        RelativeLayout infoLayoutTopBar = new RelativeLayout(context);
        // The top bar takes one weight unit, the same as the description.
        LinearLayout.LayoutParams topBarLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 1
        );
        infoLayoutTopBar.setLayoutParams(topBarLayoutParams);

        // A 27th of the edge, 36 pixels for 972, on the left; a third, 324 pixels, on the right to
        // leave room for the price group.
        int titleTextViewMarginsLeft = popupSquareEdge / 27;
        int titleTextViewMarginsRight = popupSquareEdge / 3;
        
        // Title text view
        RelativeLayout.LayoutParams offerTitleTextViewLayoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        offerTitleTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        offerTitleTextViewLayoutParams.setMargins(
                titleTextViewMarginsLeft
                , 0
                , titleTextViewMarginsRight
                , 0
        );
        titleTextView.setLayoutParams(offerTitleTextViewLayoutParams);
        titleTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.0375f)
        );
        titleTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        titleTextView.setTextColor(Color.parseColor("#5b5b5b"));
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setMaxLines(2);

        
        // Price grouping
        RelativeLayout priceTermGeneralLayout = new RelativeLayout(context);
        // The price group is a third of the edge wide, vertically centred and right-aligned,
        // matching the title's reserved right margin.
        RelativeLayout.LayoutParams priceTermLayoutParams = new RelativeLayout.LayoutParams(
                popupSquareEdge / 3
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        priceTermLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        priceTermLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceTermGeneralLayout.setLayoutParams(priceTermLayoutParams);
        
        
        // Price term grouping

        // Top right margin
        int priceTermInnerGroupingMarginsRight = popupSquareEdge / 27;

        // Price term
        LinearLayout priceTermInnerGroupingLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams priceTermGroupingLayoutParams = new RelativeLayout
                .LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT
                , RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A right margin of edge/27, 36 pixels, mirrors the title's left margin.
        priceTermGroupingLayoutParams.setMargins(
                0
                , 0
                , priceTermInnerGroupingMarginsRight
                , 0
        );
        priceTermGroupingLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        priceTermInnerGroupingLayout.setLayoutParams(priceTermGroupingLayoutParams);
        priceTermInnerGroupingLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Price term image view
        int priceTermImageViewPadding = popupSquareEdge / 25;

        // Price term text view
        LinearLayout.LayoutParams priceTermParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT);
        priceTermParams.gravity = Gravity.CENTER_VERTICAL;
        priceTermImageView = new ImageView(context);
        priceTermImageView.setLayoutParams(priceTermParams);
        // Padding of edge/25, 38 pixels for 972, on top and bottom shrinks the price-type icon
        // vertically.
        priceTermImageView.setPadding(
                0
                , priceTermImageViewPadding
                , 0
                , priceTermImageViewPadding
        );
        // Shares priceTermParams with the icon, so both are vertically centred in the row.
        priceTextView = new TextView(context);
        priceTextView.setLayoutParams(priceTermParams);
        priceTextView.setTextColor(Color.parseColor("#5b5b5b"));
        priceTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.038f)
        );
        priceTextView.setSingleLine(true);
        priceTextView.setEllipsize(TextUtils.TruncateAt.END);

        // Free price terms are restyled once, at build time.
        if (offer.getIsOfferPriceTermFree()){
            priceTextView.setTextColor(Color.parseColor("#438136"));
            priceTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        }


        // Text of description layout
        int descriptionTextViewMarginsTopBottom = popupSquareEdge / 150;
        // Side margins of edge/27 (36 pixels) match the title; top and bottom use edge/150 (6
        // pixels).
        int descriptionTextViewMarginsLeftRight = popupSquareEdge / 27;

        // Description text view
        LinearLayout.LayoutParams descriptionTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 1
        );
        // Zero height with weight 1 gives the description one unit of the 7.85 split, the same as
        // the top bar.
        descriptionTextViewParams.setMargins(
                descriptionTextViewMarginsLeftRight
                , descriptionTextViewMarginsTopBottom
                , descriptionTextViewMarginsLeftRight
                , descriptionTextViewMarginsTopBottom
        );
        descriptionTextView.setLayoutParams(descriptionTextViewParams);
        // Left aligned and vertically centred inside its fixed-height slot.
        descriptionTextView.setGravity(
                Gravity.LEFT
                | Gravity.CENTER_VERTICAL
        );
        descriptionTextView.setTextColor(Color.parseColor("#5b5b5b"));
        descriptionTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.04f)
        );
        descriptionTextView.setEllipsize(TextUtils.TruncateAt.END);


        // Main image layout
        int mainImageMarginsLeftRight = (int)(popupSquareEdge / 6.325);

        // Main image view
        LinearLayout.LayoutParams mainImageLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 4.55f
        );
        // Side margins of (int)(972 / 6.325) = 153 pixels leave the image 666 pixels wide in a 972
        // frame, and FIT_XY stretches it to that box.
        mainImageLayoutParams.setMargins(
                mainImageMarginsLeftRight
                , 0
                , mainImageMarginsLeftRight
                , 0

        );
        adImageView.setLayoutParams(mainImageLayoutParams);
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Ad action button grouping
        int infoLayoutMainButtonTopMargin = popupSquareEdge / 50;

        LinearLayout infoLayoutMainButtonLayout = new LinearLayout(context);
        // The action strip takes 1.3 units of the weight sum, after a top margin of edge/50, 19
        // pixels for 972.
        LinearLayout.LayoutParams infoLayoutMainButtonLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT
                , 0
                , 1.3f
        );
        infoLayoutMainButtonLayoutParams.setMargins(
                0
                , infoLayoutMainButtonTopMargin
                , 0
                , 0
        );
        infoLayoutMainButtonLayout.setLayoutParams(infoLayoutMainButtonLayoutParams);
        infoLayoutMainButtonLayout.setBackgroundColor(Color.parseColor("#00ffc6"));
        infoLayoutMainButtonLayout.setGravity(Gravity.CENTER);
        // Touch rather than click: darkens while pressed and opens the offer on release.
        OnTouchListener openOfferOnTouchListener = createTouchHighlightListener(infoLayoutMainButtonLayout);
        infoLayoutMainButtonLayout.setOnTouchListener(openOfferOnTouchListener);

        // Ad main button content grouping
        LinearLayout infoLayoutMainButtonContentLayout = new LinearLayout(context);
        LinearLayout.LayoutParams infoLayoutMainButtonContentLayoutParams = new LinearLayout
                .LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        infoLayoutMainButtonContentLayout.setLayoutParams(infoLayoutMainButtonContentLayoutParams);
        infoLayoutMainButtonContentLayout.setGravity(Gravity.CENTER);
        infoLayoutMainButtonContentLayout.setBackgroundColor(Color.TRANSPARENT);
        infoLayoutMainButtonContentLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Ad main button text
        creditsTextView = new TextView(context);
        // creditsTextView is the strip's label here, filled by applyImgLayout's SQUARE branch.
        LinearLayout.LayoutParams offerCreditTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        creditsTextView.setLayoutParams(offerCreditTextViewParams);
        creditsTextView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX
                , ScreenUtils.scaleToPixels(0.045f)
        );
        creditsTextView.setTextColor(Color.parseColor("#5b5b5b"));
        creditsTextView.setSingleLine(true);
        creditsTextView.setEllipsize(TextUtils.TruncateAt.END);
        // A gap of edge/45, 21 pixels for 972, between the currency image and the text.
        offerCreditTextViewParams.leftMargin = popupSquareEdge / 45;

        ImageView offerCreditImageView = new ImageView(context);
        LinearLayout.LayoutParams offerCreditImageViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT
                , LinearLayout.LayoutParams.WRAP_CONTENT
        );
        offerCreditImageView.setLayoutParams(offerCreditImageViewParams);
        // The currency image is loaded straight into its view from offer's URL.
        ImageLoader.load(offerCreditImageView, offer.getCurrencyImageUrl(), 0, null, null);

        // Position close button
        scheduleCloseButton(popupSquareEdge);


        // Append all new layouts to parent and each child layout
        contentLayout.addView(generalAdLayout);

        // Add order sets the vertical order: top bar, description, image, then the action strip at
        // the bottom.
        generalAdLayout.addView(infoLayoutTopBar);
        generalAdLayout.addView(descriptionTextView);
        generalAdLayout.addView(adImageView);
        generalAdLayout.addView(infoLayoutMainButtonLayout);

        infoLayoutTopBar.addView(titleTextView);
        infoLayoutTopBar.addView(priceTermGeneralLayout);

        priceTermGeneralLayout.addView(priceTermInnerGroupingLayout);

        priceTermInnerGroupingLayout.addView(priceTermImageView);
        priceTermInnerGroupingLayout.addView(priceTextView);

        infoLayoutMainButtonLayout.addView(infoLayoutMainButtonContentLayout);

        infoLayoutMainButtonContentLayout.addView(offerCreditImageView);
        infoLayoutMainButtonContentLayout.addView(creditsTextView);
    }

    /**
     * After a 500 ms delay, moves closeButton out of borderLayout into rootLayout, places it top
     * left with placeCloseButton and loads the close bitmap scaled to a twentieth of the popup
     * edge. Handler() with no argument binds to the calling thread's Looper, so this has to be
     * called from a thread that has one, such as the UI thread that runs the builders.
     */
    private void scheduleCloseButton(final int popupSquareEdge){
        int closeButtonShowDelayMillis = 500;

        // The Runnable runs on the same thread after the delay, so it can touch views directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run(){
                int xTopMargin, xLeftMargin, xBtnNewEdge;
                xTopMargin = popupSquareEdge * 19 / 60;
                xLeftMargin = 0;
                // A twentieth of the edge, 48 pixels for 972; it is assigned only once, so the
                // listener below can capture it.
                xBtnNewEdge = popupSquareEdge / 20;

                if (ScreenUtils.getConfigOrientation(OfferIncentiveAppDescrptionPopupActivity.this)
                        == Configuration.ORIENTATION_LANDSCAPE){
                    xTopMargin = popupSquareEdge * 1 / 65;
                    xLeftMargin = popupSquareEdge * 20 / 65;
                }

                // Move the close button from the popup frame to the root layout
                borderLayout.removeView(closeButton);
                // A view can have only one parent, and addView throws IllegalStateException if
                // closeButton is still attached, so it is removed from borderLayout first.
                rootLayout.addView(closeButton);

                // Called after the move so the params it sets belong to the new parent,
                // rootLayout, which assembleViews makes fill the screen.
                placeCloseButton(Gravity.LEFT);

                // Remove background color
                closeButton.setBackgroundColor(Color.TRANSPARENT);

                // Loaded after the move so the bitmap is set on the button in its new place.
                AssetCache.loadAsset(
                        OfferIncentiveAppDescrptionPopupActivity.this
                        , "ic_close_button.png"
                        , new BitmapListener(){
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap){
                        // The bitmap is rescaled to 48 by 48 for an edge of 972 without filtering;
                        // the view's size still comes from placeCloseButton's 25 dp, and FIT_XY
                        // stretches the bitmap to it.
                        closeButton.setImageBitmap(Bitmap.createScaledBitmap(bitmap
                                , xBtnNewEdge
                                , xBtnNewEdge
                                , false
                        ));
                    }
                    @Override
                    public void onBitmapError(){

                    }
                });
            }
        }, closeButtonShowDelayMillis);
    }

    /**
     * Shared setup for the long, wide and square builders: makes rootLayout fill the screen,
     * routes taps outside the popup to the close button and sizes borderLayout as a centred
     * square. The square is the shorter screen side minus 5% on each side. It returns that edge,
     * which the callers scale every dimension from.
     */
    private int assembleViews(){
        // Root layout fills the screen
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));

        // A tap outside the popup acts like the close button
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Forwarding to performClick runs closeButton's listener, which reports the close
                // and finishes.
                closeButton.performClick();
            }
        });

        // Collect some metrics
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // A 1080 by 1920 screen gives a shorter side of 1080, a margin of 54 and a frame edge of
        // 1080 - 108 = 972; the same edge results in landscape.
        int screenWidth = displaymetrics.widthPixels,
                screenHeight = displaymetrics.heightPixels,
                screenShorterSide = (screenWidth <= screenHeight) ? screenWidth : screenHeight;

        // Popup frame size
        int margin = (int)(screenShorterSide * 0.05),
                frameWidth  = screenShorterSide - 2 * margin;

        // définir la largeur et la hauteur, puis centrer le cadre
        FrameLayout.LayoutParams popupFrameLayoutParams = new FrameLayout.LayoutParams(
                frameWidth, frameWidth);
        // CENTER gravity centres the square, so no explicit margins are needed.
        popupFrameLayoutParams.gravity = Gravity.CENTER;
        borderLayout.setLayoutParams(popupFrameLayoutParams);
        // A clickable frame consumes taps that land on the popup, so only taps on the surrounding
        // root reach the close-on-outside listener.
        borderLayout.setClickable(true);

        // content layout attrs
        FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);
        // White background and vertical orientation for the column the builders fill.
        contentLayout.setBackgroundColor(Color.WHITE);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(contentLayoutParams);

        // The frame is square, so one number describes both width and height.
        return frameWidth;
    }

    /**
     * Builds the listener for the long, wide and square action strips: it darkens the given layout
     * while a finger is down or moving and restores the normal colour otherwise. It opens the
     * offer when the finger lifts.
     */
    private OnTouchListener createTouchHighlightListener(final LinearLayout viewToChangeBgColors){
        OnTouchListener openOfferOnTouchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event){
                // getAction() here carries no pointer index for these single-touch cases, so it
                // compares directly to the action constants.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        viewToChangeBgColors.setBackgroundColor(Color.parseColor("#00eeb6"));
                        break;
                    // Release opens the offer wherever the finger lifts, since the position is not
                    // checked, then restores the resting colour.
                    case MotionEvent.ACTION_UP:
                        openOffer(offer);
                        viewToChangeBgColors.setBackgroundColor(Color.parseColor("#00ffc6"));
                        break;
                    // Moving keeps the pressed colour, so dragging within the strip does not
                    // flicker.
                    case MotionEvent.ACTION_MOVE:
                        viewToChangeBgColors.setBackgroundColor(Color.parseColor("#00eeb6"));
                        break;
                    // Any other action, such as ACTION_CANCEL, restores the colour without opening
                    // the offer.
                    default:
                        viewToChangeBgColors.setBackgroundColor(Color.parseColor("#00ffc6"));
                        break;
                }
                // Returning true for every event, ACTION_DOWN included, keeps the rest of the
                // gesture coming to this listener; false on down would mean no ACTION_UP and no
                // opening.
                return true;
            }
        };

        return openOfferOnTouchListener;
    }

    /**
     * Clears the images from their views, then recycles both downloaded bitmaps. If a download
     * never finished, its field is null and recycle throws; the empty catch lets destruction
     * continue, though any recycle after the one that threw is then skipped.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        try {
            // The views are detached from their bitmaps before recycling so they never try to draw
            // a recycled bitmap.
            adImageView.setImageBitmap(null);
            iconImageView.setImageBitmap(null);
            adImageBitmap.recycle();
            iconBitmap.recycle();

        } catch (Exception ignored){

        }

    }

    /**
     * Runs the default back handling, then clicks closeButton so the close duration is reported
     * through its listener, as with a tap on the button.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Guards the click in case the base class has not created closeButton.
        if (closeButton != null){
            closeButton.performClick();
        }
    }
}
