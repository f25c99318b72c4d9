/*
 * Shows the detail screen for one WeltarenOffer passed in the launching intent. APK-style offers
 * get a layout whose button moves through download, install and open states; other offers get a
 * simpler layout. onCreate reads the offer and the optional animation, and setupOfferView always
 * builds and fills the OfferView. showOfferLayout then either drives that view from
 * DownloadManager status or replaces it with a filled OfferItemView, and onResume and
 * configuration changes repeat this so the screen follows the current download and install state.
 * An offer is linked to its download by a SharedPreferences long keyed by a fixed prefix plus the
 * ad id, read on start, on button taps and when a download-complete broadcast arrives.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.WeltarenConfig;
import com.weltaren.images.ImageLoader;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.ApkUtils;
import com.weltaren.util.CacheDirResolver;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.PreferenceStore;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Implements OnClickListener so the activity itself can be a click target; its onClick runs the
 * same action as the offer button.
 */
public class OfferDescriptionActivity extends Activity implements OnClickListener {

	/**
	 * Button states for the APK layout; adjustUiForDownloadStatus picks one from DownloadManager
	 * status or install state, and applyDownloadState maps each to a label, colour, progress dots
	 * and icon.
	 */
	private enum DownloadState {
		DOWNLOAD, DOWNLOAD_IN_PROGRESS, INSTALL, OPEN
	}

	/**
	 * Always created by setupOfferView, even for offers that are later shown in simpleOfferView,
	 * so applyDownloadState and populateCircleIcons can rely on it being set once onCreate has
	 * run.
	 */
	private OfferView apkOfferView;
	/**
	 * Only set when showOfferLayout picks the simple layout, and replaced by a fresh instance on
	 * every resume.
	 */
	private OfferItemView simpleOfferView;
	/**
	 * Optional entry animation from the intent; only a WeltarenScaleAnimation is acted on, as a
	 * layout animation started from its screen coordinates.
	 */
	private WeltarenAnimation animation;
	/**
	 * Null when the intent carried no offer; the populate methods then return early and the
	 * unfilled APK view stays on screen.
	 */
	private WeltarenOffer offer;
	/**
	 * Registered only for APK offers in readIntentExtras; onDestroy unregisters it.
	 */
	private BroadcastReceiver apkDownloadReceiver;
	
	/**
	 * True from onResume until onPause, so other code can tell whether this screen is in front.
	 */
	public static boolean isDescriptionActivityInForeground = false;

	/**
	 * Passed as the cache to the category image fetch; nothing in this class assigns it, so that
	 * call always receives null from here.
	 */
	private static BitmapHolder imageCache = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Touches outside this window go to the windows behind it instead of being captured here.
		// The title feature is requested before any content is set, because window features must
		// be requested first.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Screen metrics are refreshed before setupOfferView builds the views below.
		ScreenUtils.updateDensity(this);
		ScreenUtils.updateActionBarHeight(this);
		ScreenUtils.updateDisplayMetrics(this);

		// Extras are optional; with none, offer stays null and an unfilled OfferView is shown.
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			readIntentExtras(intent.getExtras());
		}
		setupOfferView();
	}
	
	/**
	 * Chooses the layout. APK offers and APP_INSTALL offers keep the OfferView built by
	 * setupOfferView and get their button state and circle icons; all other offers get a newly
	 * built OfferItemView. Because onResume calls this, returning to the screen re-reads download
	 * and install status, and for simple offers rebuilds and refills the view.
	 */
	private void showOfferLayout() {
		if (offer != null) {
			final boolean isApkOffer = offer.getIsApkOffer();
			final boolean isAppInstallOffer = offer.getType() == (WeltarenAdType.APP_INSTALL);
			if (isApkOffer || isAppInstallOffer) {
				initApkOffer();
			} else {
				simpleOfferView =  new OfferItemView(this);
				setContentView(simpleOfferView);
				populateSimpleOfferView();
			}
		}
	}

	/**
	 * Builds the APK-style view for the current orientation, using the rating variant when the
	 * offer ranks 4 or more, fills it, and then lets showOfferLayout keep or replace it. Example:
	 * ranking 4.2 in portrait gives OfferView(this, true, true); a null offer gives false for the
	 * rating flag.
	 */
	private void setupOfferView() {
		boolean setViewForRating = false;
		if (offer != null) {
			setViewForRating = offer.getRanking() >= 4;
		}
		if (ScreenUtils.getConfigOrientation(this) == Configuration.ORIENTATION_LANDSCAPE){
			apkOfferView =  new OfferView(this, false, setViewForRating);
		}else {
			apkOfferView =  new OfferView(this, true, setViewForRating);
		}
		setContentView(apkOfferView);
		populateApkOfferView();
		showOfferLayout();
	}

	/**
	 * Looks up the download linked to this offer's ad id and sets the button from its status. With
	 * no stored id, -1 is queried, no row matches and getDownloadStatus returns -1, which is
	 * treated below as STATUS_FAILED, so the button shows the DOWNLOAD state.
	 */
	private void initApkOffer(){
		SharedPreferences sPrefs = PreferenceStore.getPreferences(this);
		long adIdAssociatedDownloadId = sPrefs.getLong(
				"sprefs_key_apk_download_adId_to_dId_"
				+ offer.getAdId(), -1);
		int statusValue = getDownloadStatus(adIdAssociatedDownloadId);
		Logger.logMessage(
				"OfferDescriptionActivity | initWithBundle | statusValue = "
						+ statusValue, 0);
		if (statusValue == -1) {
			statusValue = DownloadManager.STATUS_FAILED;
		}
		adjustUiForDownloadStatus(statusValue);
		populateCircleIcons();
	}
	
	/**
	 * Rebuilds and refills the whole screen for the new orientation when the platform delivers the
	 * change to this activity instead of recreating it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   setupOfferView();
	}
	
	/**
	 * The download receiver is registered here, before any view exists, so only APK offers listen
	 * for download-complete broadcasts.
	 */
	private void readIntentExtras(Bundle bundle) {
		offer = bundle.getParcelable("OFFER_EXTRA");
		if (offer != null) {
			if (offer.getIsApkOffer()) {
				Logger.logMessage("ApkDownload Receiver: registering.", 1);
				registerApkDownloadReceiver();
			}
		}
		animation = bundle.getParcelable("ANIMATION_EXTRA");
	}

	/**
	 * Fills the simple layout. Each view is looked up and skipped if null, except the close
	 * button, which is used without a check.
	 */
	private void populateSimpleOfferView() {
		if (offer == null) {
			return;
		}

		ImageView oiv = simpleOfferView.getOfferImageView();
		if (oiv != null) {
			Logger.logMessage("mOffer.getSquareImageUrl() " + offer.getSquareImageUrl(), 1);
			ImageLoader.load(oiv, offer.getSquareImageUrl(), 0, null, null);
		}

		TextView ttv = simpleOfferView.getOfferTitleTextView();
		if (ttv != null) {
			ttv.setText(offer.getTitle());
		}

		TextView dtv = simpleOfferView.getOfferDescriptionTextView();
		if (dtv != null) {
			// Concatenating with an empty string turns a null description into the text "null"
			// rather than passing null to setText.
			dtv.setText("" + offer.getDescription());
		}
		
		
		// The rating bar is hidden first and shown only for APP_INSTALL offers ranked 4 or more,
		// so a rank of 3.5 leaves it invisible.
		RatingBar ric = simpleOfferView.getOfferRatingBar();
		if(ric != null){
			ric.setVisibility(View.INVISIBLE);
		}
		if(WeltarenAdType.APP_INSTALL == offer.getType() && ric != null){
			float rank = offer.getRanking();
			if (rank >= 4) {
				ric.setVisibility(View.VISIBLE);
				ric.setRating(rank);
			}
		}
		
	    final ImageView civ = simpleOfferView.getOfferCurrencyImageView();
		if (civ != null) {
			// Accumulation offers show a bundled asset in place of the offer's currency image; if
			// the asset fails to load, the view is left unchanged.
			if(offer.getIsOfferForAccumulation()) {
				Logger.logMessage("mOffer showing accumulation image", 0);
				AssetCache.loadAsset(this, "ic_accumulation.png", new BitmapListener() {
					
					@Override
					public void onBitmapLoaded(Bitmap responseBitmap) {
						civ.setImageBitmap(responseBitmap);
					}
					
					@Override
					public void onBitmapError() {
						
					}
				});
			}else {
				Logger.logMessage("mOffer.getCurrencyImageUrl() " + offer.getCurrencyImageUrl(), 0);
				ImageLoader.load(civ, offer.getCurrencyImageUrl(), 0, null, null);
			}
		}
		
		TextView ctv = simpleOfferView.getOfferCreditTextView();
		if (ctv != null) {
			// Accumulation offers show their accumulation points and others their credits. A
			// default DecimalFormat drops a zero fraction and keeps up to three decimals, so 150.0
			// shows as 150 and 12.5 as 12.5, with the currency name on the next line.
			double valueToDisplay = -1;
			if(offer.getIsOfferForAccumulation()) {
				valueToDisplay = offer.getAccumulationOfferPoints();
			}else {
				valueToDisplay = offer.getCredits();
			}
			DecimalFormat format = new DecimalFormat();
			format.setDecimalSeparatorAlwaysShown(false);
			Logger.logMessage("credits text: " + valueToDisplay + "\n" + offer.getCreditsName(), 0);
			String valueString = format.format(valueToDisplay);
			ctv.setText(valueString + "\n" + offer.getCreditsName());
		}
		
	    final ImageView optiv = simpleOfferView.getOfferPriceTermImageView();
		// The price-term icon is chosen from the ad type; a null type skips it.
		if (optiv != null && offer.getType() != null) {
			AssetCache.loadAdTypeIcon(this, offer.getType(), new BitmapListener() {
				
				@Override
				public void onBitmapLoaded(Bitmap responseBitmap) {
					optiv.setImageBitmap(responseBitmap);
				}
				
				@Override
				public void onBitmapError() {
					
				}
			});
		}
		
		TextView ptv = simpleOfferView.getOfferPriceTextView();
		if(ptv != null) {
			String priceTerm = LocalisationManager.localisePriceTerm(offer.getPrice());
			ptv.setText(priceTerm);
		}
		
		// APP_INSTALL offers and incentivised offers get different labels; for each, the same key
		// serves as both the lookup and the source of the fallback.
		final Button biv = simpleOfferView.getActionButton();
		if (biv != null){
			if(offer.getType() == WeltarenAdType.APP_INSTALL){
				biv.setText(LocalisationManager.getStringOrDefault("NON_INCENT_ACCEPT_BUTTON", LocalisationManager.getString("NON_INCENT_ACCEPT_BUTTON")));
			}
			else {
				biv.setText(LocalisationManager.getStringOrDefault("INCENT_ACCEPT_BUTTON", LocalisationManager.getString("INCENT_ACCEPT_BUTTON")));
			}
			biv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOfferActionClicked();
				}
			});
		}
		
		// Closing reports RESULT_OK to the caller before finishing.
		simpleOfferView.getCloseButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		// A LayoutAnimationController with a delay of 0 starts every child's scale animation at
		// the same time, from the stored screen coordinates.
		if (animation != null && animation instanceof WeltarenScaleAnimation) {
			LayoutAnimationController controller = new LayoutAnimationController(
					WeltarenScaleAnimation.scaleAnimation(((WeltarenScaleAnimation) animation)
							.getScreenCoords()), 0);
			simpleOfferView.setLayoutAnimation(controller);
		}
	
	}
	
	/**
	 * Fills the APK-style view. Unlike the simple layout, it puts the formatted amount and the
	 * currency name in separate text views. The action button's label is set later by
	 * applyDownloadState, not here.
	 */
	private void populateApkOfferView() {
		if (offer == null) {
			return;
		}

		ImageView oiv = apkOfferView.getOfferImageView();
		if (oiv != null) {
			Logger.logMessage("mOffer.getSquareImageUrl() " + offer.getSquareImageUrl(), 0);
			ImageLoader.load(oiv, offer.getSquareImageUrl(), 0, null, null);
		}

		TextView ttv = apkOfferView.getOfferTitleTextView();
		if (ttv != null) {
			ttv.setText(offer.getTitle());
		}

		TextView dtv = apkOfferView.getOfferDescriptionTextView();
		if (dtv != null) {
			dtv.setText("" + offer.getDescription());
		}
		
	    final ImageView civ = apkOfferView.getOfferCurrencyImageView();
		if (civ != null) {
			if(offer.getIsOfferForAccumulation()) {
				Logger.logMessage("mOffer showing accumulation image", 1);
				AssetCache.loadAsset(this, "ic_accumulation.png", new BitmapListener() {
					
					@Override
					public void onBitmapLoaded(Bitmap responseBitmap) {
						civ.setImageBitmap(responseBitmap);
					}
					
					@Override
					public void onBitmapError() {
						
					}
				});
			}else {
				Logger.logMessage("mOffer.getCurrencyImageUrl() " + offer.getCurrencyImageUrl(), 0);
				ImageLoader.load(civ, offer.getCurrencyImageUrl(), 0, null, null);
			}
		}
		
		TextView ctv = apkOfferView.getOfferCreditTextView();
		TextView ctvon = apkOfferView.getOfferCreditOnlyNumberTextView();
		
		// The amount is formatted only when the name view exists, so ctvon is filled only inside
		// that check.
		if (ctv != null) {
			double valueToDisplay = -1;
			if(offer.getIsOfferForAccumulation()) {
				valueToDisplay = offer.getAccumulationOfferPoints();
			}else {
				valueToDisplay = offer.getCredits();
			}
			DecimalFormat format = new DecimalFormat();
			format.setDecimalSeparatorAlwaysShown(false);
			Logger.logMessage("credits text: " + valueToDisplay + "\n" + offer.getCreditsName(), 0);
			String valueString = format.format(valueToDisplay);
			ctv.setText(offer.getCreditsName());
			if (ctvon != null){
				ctvon.setText(valueString);
			}
		}
			
		final Button biv = apkOfferView.getActionButton();
		if (biv != null){
			biv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onOfferActionClicked();
				}
			});
		}
	
		apkOfferView.getCloseButton().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		if (animation != null && animation instanceof WeltarenScaleAnimation) {
			LayoutAnimationController controller = new LayoutAnimationController(
					WeltarenScaleAnimation.scaleAnimation(((WeltarenScaleAnimation) animation)
							.getScreenCoords()), 0);
			apkOfferView.setLayoutAnimation(controller);
		}
	}
	
	/**
	 * Decides what a tap does. For APK, web-APK and APP_INSTALL offers, an already installed
	 * package is launched and nothing else happens. Non-web APK offers then check their linked
	 * download: a finished one opens the system install prompt, while a missing, failed or running
	 * one switches the button to in-progress and opens OfferActivity. Every other offer goes
	 * through openOfferActivity, whose result is handled in onActivityResult.
	 */
	private void onOfferActionClicked(){
		if(offer.getIsApkOffer() || offer.isWebApkOffer() || (offer.getType() == WeltarenAdType.APP_INSTALL)){
			final String pkgName = offer.getPackageName();
			if (isPackageInstalled(pkgName)) {
				launchPackage(pkgName);
				return;
			}
		}
		//if apk offer
		if (offer.getIsApkOffer() && !offer.isWebApkOffer()) {
			SharedPreferences sPrefs = PreferenceStore.getPreferences(this);
			long adIdAssociatedDownloadId = sPrefs.getLong(
					"sprefs_key_apk_download_adId_to_dId_"
					+ offer.getAdId(), -1);
			int statusValue = getDownloadStatus(adIdAssociatedDownloadId);
			if (statusValue == DownloadManager.STATUS_SUCCESSFUL) {
				final Uri apkFileUri = ApkUtils.getApkDownloadUri(
						getApplicationContext(), adIdAssociatedDownloadId);
				installApk(apkFileUri);
				// Verifying app package name.
				ApkUtils.verifyApkPackageName(getApplicationContext(),
						apkFileUri, offer.getPackageName(), offer.getAdId());
			} else {

				// The in-progress state is shown before OfferActivity starts; the
				// download-complete receiver or the next resume moves it on.
				applyDownloadState(DownloadState.DOWNLOAD_IN_PROGRESS);
				Intent offerActivityIntent = new Intent(this,
						OfferActivity.class);
				offerActivityIntent.putExtra("clickURL", offer.getUrl());
				offerActivityIntent.putExtra("conversionType", offer.getType()
						.ordinal());
				offerActivityIntent.putExtra("adId", offer.getAdId());
				offerActivityIntent.putExtra("appId", offer.getPackageName());
				offerActivityIntent.putExtra("isWebApk", offer.isWebApkOffer());
				// Started without a request code, so onActivityResult does not run for this path.
				startActivity(offerActivityIntent);
			}
		}else {
			openOfferActivity();
			
		}
	}
	
	/**
	 * Does nothing when the package has no launcher activity, because getLaunchIntentForPackage
	 * then returns null.
	 */
	private void launchPackage(final String packageName) {
		final PackageManager pm = getPackageManager();
		final Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
		if (launchIntent != null) {
			startActivity(launchIntent);
		}
	}

	/**
	 * The receiver compares each completed download id with the id stored for this offer and
	 * ignores the others, then updates the button from a fresh status query. Example: with stored
	 * id 42, a broadcast for 41 leaves the UI alone, while a broadcast for 42 with
	 * STATUS_SUCCESSFUL switches it to INSTALL.
	 */
	private void registerApkDownloadReceiver() {
		apkDownloadReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {

				Logger.logMessage("ApkDownload Receiver: onReceive", 0);
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// A broadcast without the extra yields 0, which matches only if 0 is the
					// stored id.
					long downloadId = intent.getLongExtra(
							DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					SharedPreferences sPrefs = PreferenceStore
							.getPreferences(OfferDescriptionActivity.this);
					// Re-read on every broadcast, so a mapping stored after registration is still
					// seen.
					long adIdAssociatedDownloadId = sPrefs.getLong(
							"sprefs_key_apk_download_adId_to_dId_"
									+ offer.getAdId(), -1);
					if (downloadId == adIdAssociatedDownloadId) {

						Logger.logMessage(
								"OfferDescriptionActivity | registerApkDownloadReceiver | downloadId = "
										+ downloadId, 0);
						int statusValue = getDownloadStatus(downloadId);
						Logger.logMessage(
								"OfferDescriptionActivity | registerApkDownloadReceiver | statusValue = "
										+ statusValue, 0);
						if (statusValue == -1) {
							statusValue = DownloadManager.STATUS_FAILED;
						}
						adjustUiForDownloadStatus(statusValue);
					}

				}
			}
			
		};
		// Registered on this activity's context, so it must be unregistered in onDestroy.
		registerReceiver(apkDownloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	
	/**
	 * Queries DownloadManager for one id and returns its COLUMN_STATUS value, or -1 when no row
	 * exists; the finally block closes the cursor on both paths.
	 */
	private int getDownloadStatus(long downloadId) {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		Cursor cursor = downloadManager.query(query);

		try {
			if (cursor.moveToFirst()) {
				int statusColumnIndex = cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				return cursor.getInt(statusColumnIndex);
			} else {
				return -1; // request not found
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Opens the system package installer on the downloaded file, started in its own task because
	 * of FLAG_ACTIVITY_NEW_TASK.
	 */
	private void installApk(Uri apkFileUri) {
		Intent installPromptIntent = new Intent(Intent.ACTION_VIEW);
		installPromptIntent.setDataAndType(apkFileUri,
				"application/vnd.android.package-archive");
		installPromptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(installPromptIntent);
	}
	
	private boolean isPackageInstalled(String packageName) {
		final List<PackageInfo> installedPackages = CacheDirResolver
				.getInstalledPackages(this);
		return CacheDirResolver.isPackageInstalled(packageName, installedPackages);
	}
	
	/**
	 * Picks the button state. Offers that are neither APK nor web-APK, which here means
	 * APP_INSTALL offers, ignore the status: OPEN if the package is installed, otherwise INSTALL.
	 * Web-APK offers are always OPEN. For APK offers, FAILED maps to DOWNLOAD, RUNNING to
	 * DOWNLOAD_IN_PROGRESS and SUCCESSFUL to INSTALL; STATUS_PENDING and STATUS_PAUSED match no
	 * case and leave the button as it was.
	 */
	private void adjustUiForDownloadStatus(int status) {
		if ((offer!= null) && !offer.getIsApkOffer() && !offer.isWebApkOffer()) {
			if (isPackageInstalled(offer.getPackageName())) {
				applyDownloadState(DownloadState.OPEN);
			} else {
				applyDownloadState(DownloadState.INSTALL);
			}
			
			return;
		}
		if (offer != null && offer.isWebApkOffer()) {
			applyDownloadState(DownloadState.OPEN);
			return;
		}
		Logger.logMessage(
				"OfferDescriptionActivity | adjustUIForApkDownloadDescriptionScreen | status = "
						+ status, 0);
		switch (status) {
		case DownloadManager.STATUS_FAILED:
			applyDownloadState(DownloadState.DOWNLOAD);
			break;

		case DownloadManager.STATUS_RUNNING:
			applyDownloadState(DownloadState.DOWNLOAD_IN_PROGRESS);
			break;

		case DownloadManager.STATUS_SUCCESSFUL:
			applyDownloadState(DownloadState.INSTALL);
			break;
		}
	}
	
	/**
	 * Restyles the APK button for a state: the label goes into the price-term text view, the
	 * typing dots run only while in progress, and the icon beside the label is either a bundled
	 * asset loaded asynchronously or hidden. The icon view is made visible first, so a state that
	 * hid it does not keep it hidden after a later change.
	 */
	@SuppressLint("NewApi")
	private void applyDownloadState(DownloadState downloadState) {
		final Button biv = apkOfferView.getActionButton();
		TypewriterTextView threeDots = apkOfferView.getThreeDotsTV();
		final TextView bivTv = apkOfferView.getOfferPriceTermTextView();
		final ImageView optIv = apkOfferView.getOfferPriceTermImageView();		
		optIv.setVisibility(View.VISIBLE);
		if (biv == null) {
			Logger.logMessage("DescriptionActivity action button is null when requesting UI change", 0);
			return;
		}
        // A new rounded background is built on each call and attached before the switch sets its
        // colour, so no colour carries over from an earlier state. setBackground needs API 16;
        // older versions use the deprecated setter.
        GradientDrawable buttonGradientDrawable = new GradientDrawable();
        buttonGradientDrawable.setCornerRadius(ScreenUtils.dpToPx(this, 8));
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
        	biv.setBackground(buttonGradientDrawable);
		} else {
			biv.setBackgroundDrawable(buttonGradientDrawable);
		}

		switch (downloadState) {
		case DOWNLOAD:
			bivTv.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_DOWNLOAD", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_DOWNLOAD")));
			threeDots.setVisibility(View.INVISIBLE);
			// The dots animation is paused while they are hidden.
			threeDots.pause();
            buttonGradientDrawable.setColor(Color.parseColor("#ff00AEEF"));

			AssetCache.loadAsset(this, "download_icon.png", new BitmapListener() {
				
				@Override
				public void onBitmapLoaded(Bitmap responseBitmap) {
					optIv.setImageBitmap(responseBitmap);
				}
				
				@Override
				public void onBitmapError() {
					// If the asset cannot be loaded, the icon slot is removed from the layout.
					optIv.setVisibility(View.GONE);
				}
			});

			break;

		case DOWNLOAD_IN_PROGRESS:
			bivTv.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_IN_PROGRESS", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_IN_PROGRESS")));
			threeDots.setVisibility(View.VISIBLE);
			threeDots.startTyping("...");
            buttonGradientDrawable.setColor(Color.parseColor("#ff595959"));
			optIv.setVisibility(View.GONE);
			break;

		case INSTALL:
			bivTv.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_INSTALL", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_INSTALL")));
			threeDots.setVisibility(View.INVISIBLE);
			threeDots.pause();
            buttonGradientDrawable.setColor(Color.parseColor("#ff00AEEF"));

			AssetCache.loadAsset(this, "ic_package.png", new BitmapListener() {

				
				@Override
				public void onBitmapLoaded(Bitmap responseBitmap) {
					optIv.setImageBitmap(responseBitmap);					
				}
				
				@Override
				public void onBitmapError() {
					optIv.setVisibility(View.GONE);
				}
			});

			break;
		case OPEN:
			bivTv.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_OPEN", LocalisationManager.getString("OW_OFFER_DESCRIPTION_OPEN")));
			threeDots.setVisibility(View.GONE);
	           buttonGradientDrawable.setColor(Color.parseColor("#ff00AEEF"));

			optIv.setVisibility(View.GONE);
			break;
        default:
        	break;
		}
	}

	/**
	 * Fills the five info circles of the APK layout. Their icons load asynchronously from bundled
	 * assets, except the category icon, which comes from a URL chosen by category number; the
	 * texts come from the offer or from localisation. Only the category and rating circles get an
	 * oval background.
	 */
	private void populateCircleIcons() {
		LinearLayout circleIconCategory = apkOfferView.getCircleIconCategory();
		LinearLayout circleIconCPE = apkOfferView.getCircleIconCPE();
		LinearLayout circleIconPrice = apkOfferView.getCircleIconPrice();
		LinearLayout circleIconTimeEst = apkOfferView.getCircleIconTimeEst();
		LinearLayout circleIconRating = apkOfferView.getCircleIconRating();

		setCircleBackground(circleIconCategory, Color.parseColor("#ff00AEEF"));
		setCircleBackground(circleIconRating, Color.parseColor("#ff00AEEF"));

		final ImageView circleIconCategoryIV = apkOfferView.getCircleCategoryIV();
		final ImageView circleIconCPEIV = apkOfferView.getCircleCpeIV();
		final ImageView circleIconPriceIV = apkOfferView.getCirclePriceIV();
		final ImageView circleIconTimeEstIV = apkOfferView.getCircleTimeEstIV();
		final ImageView circleIconRatingIV = apkOfferView.getCircleRatingIV();

		// CPE offers and plain install offers differ in both the icon and the label under it.
		boolean isOfferCpe = offer.isApkOfferIsCpe();
		String cpeAsset;
		if (isOfferCpe) {
			cpeAsset = "circle_icons_CPE_small.png";
		} else {
			cpeAsset = "circle_icon_install_small.png";
		}

		AssetCache.loadAsset(this, cpeAsset, new BitmapListener() {

			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				circleIconCPEIV.setImageBitmap(responseBitmap);

			}

			@Override
			public void onBitmapError() {

			}
		});

		String priceTermImageFilename;
		if (offer.getIsPaid()) {
			priceTermImageFilename = "circle_icon_paid_small.png";
		} else {
			priceTermImageFilename = "circle_icon_free_small.png";
		}

		AssetCache.loadAsset(this, priceTermImageFilename,
				new BitmapListener() {

					@Override
					public void onBitmapLoaded(Bitmap responseBitmap) {
						circleIconPriceIV.setImageBitmap(responseBitmap);

					}

					@Override
					public void onBitmapError() {

					}
				});

		AssetCache.loadAsset(this, "circle_icon_time_small.png",
				new BitmapListener() {

					@Override
					public void onBitmapLoaded(Bitmap responseBitmap) {
						circleIconTimeEstIV.setImageBitmap(responseBitmap);
					}

					@Override
					public void onBitmapError() {
					}
				});

		AssetCache.loadAsset(this, "circle_icons_rating.png",
				new BitmapListener() {

					@Override
					public void onBitmapLoaded(Bitmap responseBitmap) {
						circleIconRatingIV.setImageBitmap(responseBitmap);
					}

					@Override
					public void onBitmapError() {
					}
				});

		int offerCategory = offer.getApkOfferCategory();
		String categoryImageUrl = WeltarenConfig.getCategoryName(offerCategory);
		// When WeltarenConfig returns an empty name for the category, the category icon is
		// skipped; otherwise the URL is fetched and passed along with its last path segment.
		if (!TextUtils.isEmpty(categoryImageUrl)) {
			com.weltaren.util.AssetCache.getAndCacheTempBitmap(this, categoryImageUrl,
					NetworkUtils.getLastPathSegment(categoryImageUrl),
					new BitmapListener() {

						@Override
						public void onBitmapLoaded(Bitmap responseBitmap) {
							circleIconCategoryIV.setImageBitmap(responseBitmap);
						}

						@Override
						public void onBitmapError() {
						}
					}, imageCache);
		}

		TextView circleIconTimeEstTV = apkOfferView.getCircleIconTimeEstTV();
		String timeEstText = offer.getApkOfferCompleteEstTime();
		circleIconTimeEstTV.setText(timeEstText);

		TextView circleIconCpeTV = apkOfferView.getCircleIconCpeTV();
		if (isOfferCpe) {
			circleIconCpeTV
					.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_CPE_TERM", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_CPE_TERM")));
		} else {
			circleIconCpeTV
					.setText(LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_INSTALL", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_INSTALL")));
		}

		TextView circleIconCategoryTV = apkOfferView.getCircleIconCategoryTV();
		String categoryText = offer.getApkOfferCategoryText();
		circleIconCategoryTV.setText(categoryText);

		TextView circleIconPriceTV = apkOfferView.getCircleIconPriceTV();
		String priceText;
		if (offer.getIsPaid()) {
			priceText =  LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_PTERM_PAID", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_PTERM_PAID"));

		} else {
			priceText =  LocalisationManager.getStringOrDefault("OW_OFFER_DESCRIPTION_APK_PTERM_FREE", LocalisationManager.getString("OW_OFFER_DESCRIPTION_APK_PTERM_FREE"));

		}
		circleIconPriceTV.setText(priceText);

		// Rating text is set only for a rank of 4 or more, matching the rating variant chosen in
		// setupOfferView. "%.1f" gives one decimal in the default locale, so 4.5 shows as 4.5 and
		// 4 as 4.0; if formatting throws, the plain float string is used.
		TextView circleIconRatingTV = apkOfferView.getCircleIconRatingTV();
		if (circleIconRatingTV != null) {
			float rank = offer.getRanking();
			if (rank >= 4) {
				String rankString;
				try {
					rankString = String.format("%.1f", rank);
				} catch (Exception e) {
					rankString = String.valueOf(rank);
				}
				circleIconRatingTV.setText(rankString);
			}
		}
	}

	/**
	 * Paints an oval of the given colour behind the layout, using setBackground from API 16 and
	 * the deprecated setter before that.
	 */
	@SuppressLint("NewApi")
	private void setCircleBackground(LinearLayout linearLayout, int color) {
		OvalShape os = new OvalShape();
		ShapeDrawable sd = new ShapeDrawable(os);
		sd.getPaint().setColor(color);

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
			linearLayout.setBackground(sd);
		} else {
			linearLayout.setBackgroundDrawable(sd);
		}
	}
	
	/**
	 * The catch ignores the IllegalArgumentException the platform raises for a receiver it does
	 * not hold, which covers offers for which readIntentExtras registered none.
	 */
	@Override
	protected void onDestroy() {
		try{
			unregisterReceiver(apkDownloadReceiver);
		}catch(IllegalArgumentException e){
		}
		super.onDestroy();
	}

	/**
	 * Routes clicks on views that use the activity as their listener to the same offer action.
	 */
	@Override
	public void onClick(View v) {
		onOfferActionClicked();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
        isDescriptionActivityInForeground = false;
	}
	
	/**
	 * Marks the screen as in front and re-runs showOfferLayout, so an install or download that
	 * finished while the screen was away shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        isDescriptionActivityInForeground = true;
        showOfferLayout();
	}
	
    /**
     * Request code 21 is the one openOfferActivity uses; when OfferActivity finishes with
     * RESULT_OK and returns an intent, that intent is started from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // start the intent returned by OfferActivity, if any
        if (requestCode == 21 && resultCode == RESULT_OK) {
            Logger.logMessage("OfferDescriptionActivity | OPEN_OFFER_REQUEST_CODE", 0);

            if (data != null) {
                startActivity(data);
            }
        }

    }
    /**
     * Starts OfferActivity with the offer's click URL, the ordinal of its ad type, its ad id,
     * package name and web-APK flag, and waits for a result. The type is sent as an ordinal, so
     * the receiver must read it back using the same enum order.
     */
    private void openOfferActivity(){
        Logger.logMessage("openOffer", 0);

        final Intent intent = new Intent(this, OfferActivity.class);
        intent.putExtra("clickURL", offer.getUrl());
        intent.putExtra("conversionType", offer.getType().ordinal());
        intent.putExtra("adId", offer.getAdId());
        intent.putExtra("appId", offer.getPackageName());
        intent.putExtra("isWebApk", offer.isWebApkOffer());
        
        startActivityForResult(intent, 21);
    }

}
