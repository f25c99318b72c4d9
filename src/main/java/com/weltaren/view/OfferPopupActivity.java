/*
 * Shows an ad offer full-screen in a WebView and handles what happens when the user leaves it.
 * openPopupIntent packs the offer data into a Bundle. onCreate reads it back through readExtras,
 * which builds and lays out the views and then loads the click URL. The WebViewClient sends Play
 * Store links to the store app and APK links to DownloadManager, and closes the popup in both
 * cases. The static sIsShowingVideo flag, nonIncentVideoRequested and userTouched decide whether
 * finish() tears down right away or first asks the user through VideoExitQueryDialogActivity; an
 * OK answer from that dialog comes back through onActivityResult and calls finish() again.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.ExitDialogSettings;
import com.weltaren.GetPointsManager;
import com.weltaren.GlobalState;
import com.weltaren.HtmlErrorChecker;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenBoardJavaScriptInterface;
import com.weltaren.WeltarenDev;
import com.weltaren.WeltarenEventListener;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.util.ApkUtils;
import com.weltaren.util.AppInfo;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.OfferFeeds;
import com.weltaren.util.PlayStoreUtils;
import com.weltaren.util.ScreenUtils;
import com.weltaren.view.animations.WeltarenAnimation;
import com.weltaren.view.animations.WeltarenRotateAnimation;
import com.weltaren.view.animations.WeltarenScaleAnimation;
import com.weltaren.view.animations.WeltarenSideSlideAnimation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Every view is built in code, with no layout resource, so the view fields stay null until
 * readExtras has run.
 */
public class OfferPopupActivity extends Activity {

	private FrameLayout rootLayout;
	private LinearLayout contentContainer;
	private WebView webView;
	private ImageButton closeButton;

	/**
	 * The host of this URL decides which pages keep the HTMLOUT JavaScript bridge.
	 */
	private String clickUrl;
	private WeltarenAnimation animation;
	private String appId;
	private String clientId;
	private int adId;
	/**
	 * Set in onCreate and used in onActivityResult to report how long the offer was open, in
	 * milliseconds.
	 */
	private long startTime;
	private WeltarenAdType adType;
	private String packageName;

	public static final String APP_ID_EXTRA = "APP_ID_EXTRA";
	public static final String CLIENT_ID_EXTRA = "CLIENT_ID_EXTRA";

	/**
	 * This flag is static, so it is shared by every instance. It is set to true on each page start
	 * and cleared on store or APK redirects, in onStop, and after the exit dialog answers OK;
	 * while it is true, finish() may show the exit dialog instead of closing.
	 */
	public static boolean sIsShowingVideo = false;
	/**
	 * When true, finish() never shows the exit dialog, whatever the other flags say.
	 */
	private boolean nonIncentVideoRequested;
	/**
	 * Set once the user lifts a finger on the WebView, and only when ExitDialogSettings enables
	 * that check; a set value skips the exit dialog.
	 */
	private boolean userTouched;

	/**
	 * The Bundle keys written here must match the ones readExtras reads. When no animation is
	 * passed, a WeltarenRotateAnimation built from the parent activity is used, so readExtras
	 * always gets an animation when the popup is opened this way.
	 */
	public static void openPopupIntent(Activity aParentActivity, WeltarenAnimation aAnimation, String aAppId, String aClientId, String aUrl, int aAdType, int aAdId, String aPackageName, boolean aNonIncentVideoRequested) {
		Intent newIntent = new Intent(aParentActivity, OfferPopupActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("clickURL", aUrl);
		bundle.putInt("conversionType", aAdType);
		bundle.putString(APP_ID_EXTRA, aAppId);
		bundle.putString(CLIENT_ID_EXTRA, aClientId);
		bundle.putInt("AD_ID_EXTRA", aAdId);
		bundle.putString("PACKAGE_NAME_EXTRA", aPackageName);
		bundle.putBoolean("NON_INCENT_VIDEO_REQUESTED_EXTRA", aNonIncentVideoRequested);

		if (aAnimation != null) {
			bundle.putParcelable("ANIMATION_EXTRA", aAnimation);
		} else {
			bundle.putParcelable("ANIMATION_EXTRA", new WeltarenRotateAnimation(aParentActivity));
		}

		newIntent.putExtras(bundle);
		aParentActivity.startActivity(newIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature are applied before super.onCreate and
		// setContentView, because window features cannot be requested once content has been set.
		int fullscreen;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			fullscreen = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		} else {
			fullscreen = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		}

		getWindow().setFlags(fullscreen, fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		ScreenUtils.updateDensity(this);
		ScreenUtils.updateActionBarHeight(this);
		ScreenUtils.updateDisplayMetrics(this);
		Intent intent = getIntent();

		// readExtras is also where the views are created, so the animation setup and
		// setContentView below rely on this branch having run.
		if (intent != null && intent.getExtras() != null) {
			readExtras(intent.getExtras());
		}
		startTime = System.currentTimeMillis();

		// With the rotate animation the close button stays hidden until the layout animation ends.
		// The scale and slide variants leave it visible from the start.
		if (animation != null) {
			if (animation instanceof WeltarenScaleAnimation) {
				LayoutAnimationController controller = new LayoutAnimationController(WeltarenScaleAnimation.scaleAnimation(((WeltarenScaleAnimation) animation).getScreenCoords()), 0);
				rootLayout.setLayoutAnimation(controller);
			} else if (animation instanceof WeltarenRotateAnimation) {
				closeButton.setVisibility(View.INVISIBLE);
				LayoutAnimationController controller = new LayoutAnimationController(WeltarenRotateAnimation.rotateAnimation(((WeltarenRotateAnimation) animation).getScreenCoords()), 0);
				controller.getAnimation().setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						closeButton.setVisibility(View.VISIBLE);
					}
				});
				rootLayout.setLayoutAnimation(controller);
			} else if (animation instanceof WeltarenSideSlideAnimation) {
				LayoutAnimationController controller = new LayoutAnimationController(WeltarenSideSlideAnimation.slideAnimation(((WeltarenSideSlideAnimation) animation).getScreenCoords()), 0);
				rootLayout.setLayoutAnimation(controller);
			}
		}

		WeltarenEventListener generalEventListener = Weltaren.getEventListener();

		// Pairs with the onCloseVidget call in finish(), so listeners see a show and a close for
		// each video popup.
		if (adType == WeltarenAdType.VIDEO && generalEventListener != null) {
			generalEventListener.onShowVidget();
		}

		setContentView(rootLayout);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the close button, so it follows the same exit-dialog rules in finish()
		// as a tap on the button.
		closeButton.performClick();
	}

	private void readExtras(Bundle extras) {
		// A missing conversionType falls back to ordinal 1.
		adType = WeltarenAdType.fromOrdinal(extras.getInt("conversionType", 1));
		Logger.logMessage("mAdType.toString()" + adType.toString(), 1);
		if (adType == WeltarenAdType.VIDEO || adType == WeltarenAdType.MOBILE_CONTENT) {
			// lock the screen in landscape mode for VIDEO and MC
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		clickUrl = extras.getString("clickURL");
		animation = extras.getParcelable("ANIMATION_EXTRA");
		appId = extras.getString(APP_ID_EXTRA);
		clientId = extras.getString(CLIENT_ID_EXTRA);
		adId = extras.getInt("AD_ID_EXTRA");
		packageName = extras.getString("PACKAGE_NAME_EXTRA");
		nonIncentVideoRequested = extras.getBoolean("NON_INCENT_VIDEO_REQUESTED_EXTRA");
		// Order matters here: createViews makes the objects, layoutViews nests them and sets their
		// sizes, and only after that does the WebView start loading.
		createViews(this);
		layoutViews(this);
		webView.loadUrl(clickUrl);

	}

	private void createViews(Context context) {
		rootLayout = new FrameLayout(context);

		closeButton = new ImageButton(context);
		// This calls the overridden finish(), so closing can turn into the exit-dialog prompt
		// instead of closing at once.
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		contentContainer = new LinearLayout(context);

		webView = new WebView(this);

		userTouched = false;

		if (ExitDialogSettings.isShouldClickDisableExitDialog()) {
			// Returning false lets the WebView still handle the touch; the listener only records
			// that an ACTION_UP happened.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(final View v, final MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						userTouched = true;
					}
					return false;
				}
			});
		}

		CookieManager.getInstance().setAcceptCookie(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(false);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WeltarenDev.getAllowMixedContentInWebviews()) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.setBackgroundColor(0x00000000);
		webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WeltarenDev.getAllowMixedContentInWebviews()) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}

		// The bridge is added for the first page only. shouldOverrideUrlLoading removes it once
		// navigation leaves the click URL's host, and nothing adds it back.
		webView.addJavascriptInterface(new WeltarenBoardJavaScriptInterface(this), "HTMLOUT");

		webView.setWebViewClient(new WebViewClient() {

			// Every navigation is loaded in this same WebView, and returning true stops the system
			// from opening a browser. For example, if the click URL's host is a.b and a link goes
			// to c.d, HTMLOUT is removed first; a link that stays on a.b keeps it.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only pages on the ad's own host keep the native bridge.
				if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(clickUrl).getHost())) {
					view.removeJavascriptInterface("HTMLOUT");
				}
				view.loadUrl(url);
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Any page start counts as video showing; only the store and APK branches below
				// clear the flag again.
				sIsShowingVideo = true;
				Logger.logMessage("url: " + url, 0);
				if (PlayStoreUtils.isPlayStoreUrl(url)) {
					sIsShowingVideo = false;
					if (PlayStoreUtils.isPlayStoreInstalled(OfferPopupActivity.this)) {
						// The store web prefix before "details" is swapped for the market scheme,
						// keeping the path and query, so the installed store app handles the
						// intent.
						if (url.startsWith("https://play.google.com/store/apps/details")) {
							url = url.replace("https://play.google.com/store/apps/", "market://");
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						// The WebView was created with this activity as its context, so this cast
						// gets the popup itself.
						Activity activity = (Activity) webView.getContext();

						activity.startActivity(intent);

						view.stopLoading();
						finish();
					} else if (Uri.parse(url).getScheme().equals("market")) {
						url = url.replace("market://", "https://play.google.com/store/apps/");
						Uri webMarketUri = Uri.parse(url);
						final String webStoreUrl = "https://play.google.com/store/apps/details?" + webMarketUri.getQuery();
						webView.loadUrl(webStoreUrl);
					}
				} else if (ApkUtils.isApkUrl(url)) {
					sIsShowingVideo = false;
					Uri source = Uri.parse(url);
					// The APK is handed to the system DownloadManager and the popup closes. Only
					// older platform versions show the localised toast instead of a completion
					// notification.
					DownloadManager.Request request = new DownloadManager.Request(source);
					request.setDescription("Description for the DownloadManager Bar");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						request.allowScanningByMediaScanner();
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					} else {

						String message = LocalisationManager.getStringOrDefault("DOWNLOADING_POPUP_MSG", LocalisationManager.getString("DOWNLOADING_POPUP_MSG"));
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
					// When the URL has no last path segment, the file is saved in Downloads as
					// download.apk.
					String fileName = NetworkUtils.getLastPathSegment(url);
					if (fileName == null) {
						fileName = "download.apk";
					}
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					manager.enqueue(request);
					view.stopLoading();
					finish();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after each page finishes, passing the view and its URL to HtmlErrorChecker.
				HtmlErrorChecker.processHtml(view, url);
				super.onPageFinished(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Logger.logMessage(message, 0);
			}

		});
	}

	protected void layoutViews(Context context) {
		Display defaultDisplay = getWindowManager().getDefaultDisplay();
		// The full display size is used for both the content container and the root layout, so the
		// WebView fills the screen.
		int height = defaultDisplay.getHeight();
		int width = defaultDisplay.getWidth();

		FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

		contentContainer.setBackgroundColor(Color.WHITE);
		contentContainer.setOrientation(LinearLayout.VERTICAL);

		contentLayoutParams.width = width;
		contentLayoutParams.height = height;
		contentLayoutParams.setMargins(0, 0, 0, 0);
		contentLayoutParams.gravity = Gravity.CENTER;

		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		webView.setLayoutParams(webViewLayoutParams);

		FrameLayout.LayoutParams dialogLayoutParams = new FrameLayout.LayoutParams(width, height);
		rootLayout.setLayoutParams(dialogLayoutParams);

		closeButton.setBackgroundColor(0x00000000);

		// The close icon loads asynchronously. If loading fails, the button has no image but still
		// closes the popup on click.
		AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener() {

			@Override
			public void onBitmapLoaded(Bitmap aBitmap) {
				closeButton.setImageBitmap(aBitmap);
			}

			@Override
			public void onBitmapError() {
			}
		});

		// The button is 25dp square and placed top-right with a 12dp margin; dpToPx converts both
		// values for the current density.
		int closeButtonSizePx = (int) ScreenUtils.dpToPx(this, 25);
		int closeButtonMarginPx = (int) ScreenUtils.dpToPx(this, 12);

		FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSizePx, closeButtonSizePx, Gravity.TOP | Gravity.RIGHT);
		closeButtonLayoutParams.setMargins(closeButtonMarginPx, closeButtonMarginPx, closeButtonMarginPx, closeButtonMarginPx);

		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

		closeButton.setLayoutParams(closeButtonLayoutParams);
		contentContainer.setLayoutParams(contentLayoutParams);

		contentContainer.addView(webView);

		// The close button is added after the container, so it is drawn above the WebView.
		rootLayout.addView(contentContainer);
		rootLayout.addView(closeButton);

		rootLayout.setBackgroundColor(0xaa000000);

	}

	/**
	 * Calls a public no-argument WebView method by name through reflection. Lookup and invocation
	 * errors are logged and swallowed, and the call is skipped once the WebView has been
	 * destroyed.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(name);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
				Log.e("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) {
				Log.e("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) {
				Log.e("Invocation Target Exception: " + name, e.toString());
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Fixes the current orientation while paused and marks the UI as no longer showing an ad.
		ScreenUtils.lockCurrentOrientation(this);
		GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
	}

	@Override
	protected void onStop() {
		sIsShowingVideo = false;
		// Points are fetched only when the app in front after this stop is the host app, for
		// example when the user closes the popup rather than leaving for the store.
		final boolean isGoingBackToHostApp = AppInfo.isGoingBackToHostApp(this);
		Logger.logMessage("OfferPopupActivity | isGoingBackToHostApp() = " + isGoingBackToHostApp, 0);
		// In case we are going back to the host application.
		if (isGoingBackToHostApp) {
			GetPointsManager.getInstance().getPoints(this, false);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sensor orientation is restored first. VIDEO and MOBILE_CONTENT popups are then set back
		// to sensor landscape, which overrides the lock applied in onPause.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		invokeWebViewMethod("onResume");
		
		if (adType == WeltarenAdType.VIDEO || adType == WeltarenAdType.MOBILE_CONTENT) {
			// lock the screen in landscape mode for VIDEO and MC
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void finish() {
		// The exit dialog appears only when all three hold: a page is counted as showing video,
		// the video is not a non-incentive request, and no touch was recorded. Otherwise the
		// WebView is taken out of its parent, cleared, destroyed and set to null before the
		// activity finishes.
		if (sIsShowingVideo && !nonIncentVideoRequested && !userTouched) {
			Intent intent = new Intent(OfferPopupActivity.this, VideoExitQueryDialogActivity.class);
			startActivityForResult(intent, VideoExitQueryDialogActivity.SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT);
		} else {
			// After the first teardown webView is null, so a repeated finish() skips teardown and
			// super.finish but can still fire onCloseVidget.
			if (webView != null) {
				Logger.logMessage("freeing up the WebView", 0);
				final ViewGroup p = (ViewGroup) webView.getParent();
				if (p != null) {
					p.removeView(webView);
				}
				webView.clearHistory();
				webView.loadUrl("about:blank");
				webView.removeAllViews();
				webView.freeMemory();
				webView.destroy();

				webView = null;
				setResult(RESULT_OK,null);
				super.finish();
			}

			WeltarenEventListener generalEventListener = Weltaren.getEventListener();

			if (adType == WeltarenAdType.VIDEO && generalEventListener != null) {
				generalEventListener.onCloseVidget();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VideoExitQueryDialogActivity.SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT) {
			Logger.logMessage("onActivityResult | SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT. resultCode= " + resultCode, 0);
			if (resultCode == RESULT_OK) {
				sIsShowingVideo = false;
				// The closed offer is reported with the time since onCreate. For example, a
				// startTime of 1000 and a current time of 46000 give 45000 ms. The flag is cleared
				// first, so the finish() that follows tears down instead of showing the dialog
				// again.
				OfferFeeds.trackClosedOffer(getApplicationContext(), appId, clientId, (System.currentTimeMillis() - startTime));
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
