/*
 * Runs a full-screen offer carousel. After checking the global init state, it reads targeting
 * extras from the launching Intent, builds the offers request URL and fetches JSON through
 * NetworkHelper.fetchJsonAsync, whose callbacks drive the rest of the flow. A failed fetch is
 * retried once with a fallback URL. A successful fetch is filtered down to app-install offers that
 * are not already installed, and the view tree is built, shown and filled only if any remain.
 * Close, back and abort all go through finishAd; openOffer uses request code 10, and
 * onActivityResult starts the Intent that OfferActivity returns.
 */
package com.weltaren.view.carousel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.AdRequestBuilder;
import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.GetPointsManager;
import com.weltaren.GlobalState;
import com.weltaren.Logger;
import com.weltaren.NetworkHelper;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenConfig;
import com.weltaren.WeltarenError;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.ClientPrefs;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.OfferActivity;
import com.weltaren.view.IndicatorView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselActivity extends Activity {

	/**
	 * These views are created only in buildLayout and addCarouselViews, after offers load, and
	 * stay null until then.
	 */
	private CarouselView carouselView;
	private FrameLayout windowView;
	private RelativeLayout contentLayout;
	private IndicatorView pageIndicator;
	private ImageButton closeButton;
	
	/**
	 * readExtras copies these targeting values from the Intent extras for the request URL. Strings
	 * are null and userAge is -1 when an extra is absent.
	 */
	private String appId;
	private String clientId;
	private String advertiserId;
	private String customParams;
	private String userStats;
	private String level;
	private int userAge;
	private String userGender;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null rather than savedInstanceState, so the superclass restores no saved view
		// state.
		super.onCreate(null);
		// Any init state other than SUCCESSFUL finishes at once, without an error callback.
		if (GlobalState.sInitState != GlobalState.InitState.SUCCESSFUL) {
			abort();
			return;
		}
		
		ScreenUtils.updateDensity(this);
		ScreenUtils.updateActionBarHeight(this);
		ScreenUtils.updateDisplayMetrics(this);
		
		Intent intent = getIntent();
		// A non-null savedInstanceState means the activity is being restored. That case, like
		// missing extras, reports CLIENT_ERROR_AD_INIT_FAILURE and finishes instead of reloading.
		if(intent != null && intent.getExtras() != null && savedInstanceState == null){
			//init vars
			readExtras(intent.getExtras());

			// This must run before any setContentView, because requestWindowFeature is rejected
			// once content is set. showWindow sets the content later, inside the success callback.
			setupWindow();
			
			AdRequestBuilder requestBuilder = new AdRequestBuilder(this, WeltarenConfig.carouselUrl);
			requestBuilder
				.setAppId(appId)
				.setClientId(clientId)
				.setCustomParams(customParams)
				.setUserStat(userStats)
				.setLevel(level)
				.setAge(userAge)
				.setGender(userGender)
				.setAdvertiserId(advertiserId)
				.setManufacturer(CacheDirResolver.getManufacturer())
				.setScreenDimensions(ScreenUtils.getScreenSize(this))
				.setDeviceDescription(CacheDirResolver.getDeviceDescription())
				.setMccMnc(CacheDirResolver.getMccMnc(this));
			
			String finalURL = requestBuilder.build();
			
			loadOffers(finalURL);

		}else{
			if (Weltaren.getEventListener() != null) {
				Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_AD_INIT_FAILURE);
			}
			abort();
		}
	}
	
	private void setupWindow() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private void showWindow() {
		setContentView(windowView);
		if (Weltaren.getEventListener() != null) {
		}
	}
	
	private void readExtras(Bundle bundle) {
		this.appId = bundle.getString("APP_ID_EXTRA");
		this.clientId = bundle.getString("CLIENT_ID_EXTRA");
		this.advertiserId = bundle.getString("ADVERTISER_ID_EXTRA");
		this.customParams = bundle.getString("CUSTOM_PARAMS_EXTRA");
		this.userStats = bundle.getString("USR_STAT_EXTRA");
		this.level = bundle.getString("LEVEL_EXTRA");
		this.userAge = bundle.getInt("USER_AGE_EXTRA", -1);
		this.userGender = bundle.getString("USER_GENDER_EXTRA");
	}
	
	private void buildLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		int displayWidth = ScreenUtils.getMinDisplaySide();
		int displayHeight = display.getHeight();
		// Width starts from the shorter display side and height from the display height. Each
		// keeps 90% and splits the rest into equal margins: a 1080-wide, 1920-high display gives
		// margins of 108 and 192, a 972 x 1728 window, and 54 px and 96 px on each side.
		int windowViewMarginW = (int)(displayWidth - displayWidth*0.9);
		int windowViewMarginH = (int)(displayHeight - displayHeight*0.9);
		int windowViewWidth = displayWidth - windowViewMarginW;
		int windowViewHeight = displayHeight - windowViewMarginH;
		int closeButtonSide = (int) ScreenUtils.dpToPx(this, 25);
		int closeButtonMargins = (int) ScreenUtils.dpToPx(this, 9);
		
		windowView =  new FrameLayout(this);
		// ARGB 0xFB000000 is black with alpha 251 out of 255.
		windowView.setBackgroundColor(0xFB000000);
		
		FrameLayout.LayoutParams windowViewLayoutParams = new FrameLayout.LayoutParams(windowViewWidth, windowViewHeight);
		windowViewLayoutParams.setMargins(windowViewMarginW/2, windowViewMarginH/2, windowViewMarginW/2, windowViewMarginH/2);
		windowView.setLayoutParams(windowViewLayoutParams);

		contentLayout = new RelativeLayout(this);
		contentLayout.setBackgroundColor(Color.TRANSPARENT);
		FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayoutParams.setMargins(0, 0, 0, 0);
		contentLayout.setLayoutParams(contentLayoutParams);
		
		closeButton = new ImageButton(this);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setPadding(0, 0, 0, 0);
		// The icon arrives through the AssetCache callback. If loading fails, the button has no
		// image but still closes the carousel.
		AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener() {
			
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				closeButton.setImageBitmap(responseBitmap);
			}
			
			@Override
			public void onBitmapError() {
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A user close counts as not aborted, so finishAd requests points.
				finishAd(false);
			}
		});
		FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSide, closeButtonSide,Gravity.TOP|Gravity.RIGHT);
		closeButtonLayoutParams.setMargins(0, closeButtonMargins, closeButtonMargins, 0);
		closeButton.setLayoutParams(closeButtonLayoutParams);
		
		
		windowView.addView(contentLayout);
		windowView.addView(closeButton);
		// contentLayout must exist before this call, because addCarouselViews adds every carousel
		// child to it.
		addCarouselViews(displayWidth);
	}
	
	private void finishAd(boolean aborted) {
		// Resets the global UI state so it no longer reports an ad as showing.
		GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
		if (!aborted) {
			// Points are requested only after a close or back press, never after an abort.
			GetPointsManager.getInstance().getPoints(this, false);
		}
		finish();

		if (Weltaren.getEventListener() != null)
			if (!aborted) {
				// never send anything for success
			}
	}

	private void addCarouselViews(int displayWidth) {
		carouselView = new CarouselView(this);
		RelativeLayout.LayoutParams viewLPs = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, CarouselView.cardHeight);
		viewLPs.addRule(RelativeLayout.CENTER_IN_PARENT);
		carouselView.setLayoutParams(viewLPs);
		
		int shadowViewHeight = CarouselPageView.cardHeight;
		// Each shadow strip is a sixth of the width, so 1080 gives 180 px.
		int shadowViewWidth = displayWidth/6;
		
		RelativeLayout.LayoutParams shadowViewLeftLPs = new RelativeLayout.LayoutParams(shadowViewWidth, shadowViewHeight);
		shadowViewLeftLPs.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		shadowViewLeftLPs.addRule(RelativeLayout.CENTER_VERTICAL);
		RelativeLayout.LayoutParams shadowViewRightLPs = new RelativeLayout.LayoutParams(shadowViewWidth, shadowViewHeight);
		shadowViewRightLPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		shadowViewRightLPs.addRule(RelativeLayout.CENTER_VERTICAL);
		
		GradientLayout leftShadowView =  new GradientLayout(this, GradientLayout.Side.LEFT);
		leftShadowView.setLayoutParams(shadowViewLeftLPs);
		GradientLayout rightShadowView =  new GradientLayout(this, GradientLayout.Side.RIGHT);
		rightShadowView.setLayoutParams(shadowViewRightLPs);
		
		
		// The logo is a square one fourteenth of the width, so 1080 gives 77 px, and the text
		// beside it is six times that, 462 px.
		int weltarenLogoWidth = displayWidth/14;
		final ImageView weltarenLogoIV = new ImageView(this);
		RelativeLayout.LayoutParams weltarenLogoIVLPs = new RelativeLayout.LayoutParams(weltarenLogoWidth, weltarenLogoWidth);
		weltarenLogoIVLPs.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		weltarenLogoIVLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		weltarenLogoIVLPs.bottomMargin = (int) ScreenUtils.dpToPx(this, 12);
		weltarenLogoIVLPs.rightMargin = (int) ScreenUtils.dpToPx(this, 12);
		weltarenLogoIV.setLayoutParams(weltarenLogoIVLPs);
		// Id 1233 is the anchor for both the LEFT_OF rule on poweredByTV and the ABOVE rule on
		// pageIndicator. It must match both rules and stay unique in this layout.
		weltarenLogoIV.setId(1233);
		AssetCache.loadAsset(this, "carousel_logo.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				weltarenLogoIV.setImageBitmap(responseBitmap);
			}
			@Override
			public void onBitmapError() {
				// do nothing
			}
		});
		
		TextView poweredByTV = new TextView(this);
		RelativeLayout.LayoutParams poweredByTVLPs = new RelativeLayout.LayoutParams(weltarenLogoWidth*6, weltarenLogoWidth);
		poweredByTVLPs.addRule(RelativeLayout.LEFT_OF,1233);
		poweredByTVLPs.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		poweredByTVLPs.bottomMargin = (int) ScreenUtils.dpToPx(this, 12);
		poweredByTV.setLayoutParams(poweredByTVLPs);

		poweredByTV.setText("Powered By Weltaren");
		poweredByTV.setTextColor(Color.WHITE);
		poweredByTV.setTypeface(Typeface.SANS_SERIF);
		poweredByTV.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.0325f));
		poweredByTV.setGravity(Gravity.BOTTOM|Gravity.RIGHT);
		poweredByTV.setPadding(0, 0, (int) ScreenUtils.dpToPx(this, 12), 0);
		
		pageIndicator = new IndicatorView(this);
		RelativeLayout.LayoutParams wpiLPs = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) ScreenUtils.dpToPx(this, 100));
		wpiLPs.addRule(RelativeLayout.CENTER_IN_PARENT);
		wpiLPs.addRule(RelativeLayout.ABOVE, 1233);
		pageIndicator.setLayoutParams(wpiLPs);
		// Stays hidden until updatePageIndicator runs with the offer count.
		pageIndicator.setVisibility(View.GONE);
		pageIndicator.setRoundedIndicator(true);
		pageIndicator.setIndicatorAnimation(IndicatorView.IndicatorAnimation.JUMP_ANIMATION);
		
		carouselView.setWeltarenPageIndicator(pageIndicator);
		
		// Child order sets drawing order: the shadows, logo, text and indicator are added after
		// the carousel, so they draw over it.
		contentLayout.addView(carouselView);
		contentLayout.addView(leftShadowView);
		contentLayout.addView(rightShadowView);
		contentLayout.addView(weltarenLogoIV);
		contentLayout.addView(poweredByTV);
		contentLayout.addView(pageIndicator);
	}
		
	@Override
	public void onBackPressed() {
		finishAd(false);
	}
	
	
	private void loadOffers(final String callingUrl) {
		Logger.logMessage("getOffers", 1);
		// Fills carouselUrl's format slots with "0" and a generated client id only, leaving out
		// the other targeting values. onError also compares against this URL to decide whether to
		// retry.
		final String fallbackOffersUrl = String.format(WeltarenConfig.carouselUrl, "0", ClientPrefs.generateClientId(this));
		
		NetworkHelper.fetchJsonAsync(this, callingUrl, new NetworkHelper.JsonResultListener() {
			
			@Override
			public void onSuccess(JSONObject json) {
				try {
					// getJSONArray throws JSONException when "offers" is missing or is not an
					// array. The catch below turns that into API_ERROR_SERVER.
					JSONArray offers = json.getJSONArray("offers");
					String creditsSingular = json.optString("creditsSingular");
					String creditsPlural = json.optString("creditsPlural");
					String creditUrl = NetworkUtils.applyUrlPrefixIfNeeded(json.optString("creditsUrlImg"));				
					
					int validOffersSize = 0;
					ArrayList<WeltarenOffer> validOffers = null;
					
					if (offers != null) {
						validOffers = parseOffers(offers, creditsSingular, creditsPlural, creditUrl);
						validOffersSize = validOffers.size();
					}
					
					// there are valid offers, build carousel and indicator
					if (validOffersSize > 0) {
						// The order matters: buildLayout creates windowView, carouselView and
						// pageIndicator, which showWindow, setOffers and updatePageIndicator then
						// use.
						buildLayout();
						showWindow();
						setOffers(validOffers);
						updatePageIndicator(validOffersSize);
					} 
					// there are NO valid offers, report it and abort
					else {
						if (Weltaren.getEventListener() != null) {
							Weltaren.getEventListener().onError(WeltarenError.API_ERROR_NO_OFFERS);
						}
						abort();
					}
				} catch (Exception e) {
					if (Weltaren.getEventListener() != null) {
						Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
					}
					e.printStackTrace();
					abort();
				}
			}
			
			@Override
			public void onError(Exception e) {
				// first failure, try again with the fallback url
				if (!callingUrl.equals(fallbackOffersUrl)) {
					loadOffers(fallbackOffersUrl);
				} 
				// the fallback url failed too, abort
				else {
					abort();
					if (Weltaren.getEventListener() != null) {
						Weltaren.getEventListener().onError(WeltarenError.API_ERROR_SERVER);
					}
				}
			}
		});
	}
	
	private void updatePageIndicator(int numOfOffers) {
		
		// the indicator shows at most 20 pages
		if(numOfOffers > 20) {
			numOfOffers = 20;
		}
		
		pageIndicator.setVisibility(View.VISIBLE);
		pageIndicator.setPages(numOfOffers, numOfOffers/2);
	}
	
	private ArrayList<WeltarenOffer> parseOffers(JSONArray offers, String creditsSingular, String creditsPlural, String creditUrl) {
		// check if the offer is not already installed
		List<PackageInfo> installedPackages = CacheDirResolver.getInstalledPackages(this);
		
		// parse the valid offers
		ArrayList<WeltarenOffer> offerArrayList = new ArrayList<WeltarenOffer>();
		
		for (int index = 0; index < offers.length(); index++) {
			JSONObject JSONOffer = null;
			try {
				// A JSONException from get skips the entry. An entry that is not a JSONObject
				// throws ClassCastException instead; it is not caught here and reaches the handler
				// in onSuccess as API_ERROR_SERVER.
				JSONOffer = (JSONObject) offers.get(index);
			} catch (JSONException e) {
				continue;
			}
			
			// filter offer by already installed apps
			if (CacheDirResolver.isPackageInstalled(JSONOffer.optString("appId"), installedPackages)) {
				continue;
			}

			WeltarenOffer offer = new WeltarenOffer(JSONOffer, creditsSingular, creditsPlural, creditUrl);
			// support currently only App install
			if (offer.getType() == WeltarenAdType.APP_INSTALL) {
				offerArrayList.add(offer);
			}
		}
		
		return offerArrayList;	
	}
		
	private void setOffers(ArrayList<WeltarenOffer> validOffers) {
		carouselView.setOffers(validOffers);
	}
	
	private void abort() {
		finishAd(true);
	}
	
	
	/**
	 * The result for code 10 goes to the given activity's onActivityResult. The handler below sees
	 * it only when a CarouselActivity is passed in.
	 */
	protected static void openOffer(Activity activity, WeltarenOffer offer) {
		
		
		Intent intent = new Intent(activity, OfferActivity.class);
		intent.putExtra("clickURL", offer.getUrl());
		// The ad type travels as its ordinal, so reordering WeltarenAdType changes the value the
		// receiver gets.
		intent.putExtra("conversionType", offer.getType().ordinal());
		intent.putExtra("adId", offer.getAdId());
		intent.putExtra("appId", offer.getPackageName());
		intent.putExtra("isWebApk", offer.isWebApkOffer());

		activity.startActivityForResult(intent, 10);
		Logger.logMessage("openOffer", 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// start the intent returned by OfferActivity, if any
		if (requestCode == 10 && resultCode == RESULT_OK) {
				Logger.logMessage("OPEN_OFFER_REQUEST_CODE", 0);
				if (data != null) {
					startActivity(data);
				}
		}
	}
}
