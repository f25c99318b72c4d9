/*
 * Opens an offer's click url in a full-screen WebView and decides, page by page, whether to stay
 * in the browser, hand off to the Play Store or download an APK through DownloadManager. onCreate
 * reads the intent extras, configures the WebView and its clients, and loads the url. The
 * WebViewClient callbacks share the atInitialPage, navigatedByUser and initialUrl fields to tell
 * the first landing page apart from later navigation. Closing always goes through finish(Intent),
 * which may first ask VideoExitQueryDialogActivity for confirmation and then resumes in
 * onActivityResult. Download receivers live in a static list and are registered on the application
 * context, so they outlive this activity.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.ErrorReporter;
import com.weltaren.ExitDialogSettings;
import com.weltaren.HtmlErrorChecker;
import com.weltaren.LocalisationManager;
import com.weltaren.Logger;
import com.weltaren.PermissionHelper;
import com.weltaren.Weltaren;
import com.weltaren.WeltarenBoardJavaScriptInterface;
import com.weltaren.WeltarenDev;
import com.weltaren.WeltarenError;
import com.weltaren.model.WeltarenAdType;
import com.weltaren.model.WeltarenOffer;
import com.weltaren.util.ApkUtils;
import com.weltaren.util.NetworkUtils;
import com.weltaren.util.PlayStoreUtils;
import com.weltaren.util.PreferenceStore;
import com.weltaren.util.ScreenUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class OfferActivity extends Activity {

    /**
     * Shared by every instance: each pair holds a DownloadManager id and the receiver waiting for
     * it, and an entry is removed only when its download completes.
     */
    private static ArrayList<Pair<Long, BroadcastReceiver>> downloadReceivers;

    private WebView webView;
    private ImageButton closeButton;
    private WeltarenAdType adType;
    private String appId;
    private int adId;
    private boolean isWebApk;

    /**
     * True while the WebView rests on the landing page; onPageStarted clears it, and
     * onPageFinished sets it again unless navigatedByUser is set.
     */
    private boolean atInitialPage = true;
    /**
     * Set when a url is overridden while not on the landing page, so the next onPageFinished skips
     * the landing-page checks and then clears it.
     */
    private boolean navigatedByUser = false;
    private String initialUrl;
    /**
     * Guards initialUrl so that only the first onPageStarted of this activity records it.
     */
    private boolean initialUrlRecorded;

    /**
     * Static and public, so the value is shared across instances; finish(Intent) reads it to
     * decide whether to ask before leaving.
     */
    public static boolean sIsShowingVideo;
    /**
     * Stays false unless the exit-dialog setting enables the touch listener below; while it is
     * false, finish(Intent) asks for confirmation whenever sIsShowingVideo is set.
     */
    private boolean userTouched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The progress dialog stays up until the landing page finishes, a Play Store hand-off
        // happens, the activity pauses or finish(Intent) runs.
        ProgressDialogHelper.show(this);
        initialUrlRecorded = false;

        // Created by the first instance and kept for later ones, which append to the same list.
        if (downloadReceivers == null) {
            downloadReceivers = new ArrayList<Pair<Long, BroadcastReceiver>>();
        }

        int windowFlags;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            windowFlags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            windowFlags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

        getWindow().setFlags(windowFlags, windowFlags);

        Intent intent = getIntent();
        String clickUrl = null;
        // These defaults stay in place when the intent is null: adId is INVALID_AD_ID, adType
        // stays null and clickUrl is null.
        adId = WeltarenOffer.INVALID_AD_ID;
        if (intent != null) {
            clickUrl = intent.getStringExtra("clickURL");
            Logger.logMessage("URL: " + clickUrl, 1);
            // A missing conversionType extra falls back to ordinal 1.
            adType = WeltarenAdType.fromOrdinal(intent.getIntExtra("conversionType", 1));
            adId = intent.getIntExtra("adId", WeltarenOffer.INVALID_AD_ID);
            appId = intent.getStringExtra("appId");
            isWebApk = intent.getBooleanExtra("isWebApk", false);
        }

        FrameLayout windowView = new FrameLayout(this);
        android.widget.FrameLayout.LayoutParams windowViewLPs = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        windowView.setLayoutParams(windowViewLPs);
        windowView.setBackgroundColor(Color.TRANSPARENT);

        webView = new WebView(this);
        userTouched = false;
        if (ExitDialogSettings.isShouldClickDisableExitDialog()) {
            webView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the release of a touch counts, and returning false leaves the WebView
                    // to handle the touch as usual.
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

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
        settings.setPluginState(PluginState.ON);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WeltarenDev.getAllowMixedContentInWebviews()){
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webView.setBackgroundColor(0x0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Pages get a Java bridge named HTMLOUT; after shouldOverrideUrlLoading removes it for a
        // foreign host, nothing in this class registers it again.
        webView.addJavascriptInterface(new WeltarenBoardJavaScriptInterface(this), "HTMLOUT");
        
        closeButton = new ImageButton(this);
        closeButton.setBackgroundColor(0);

        // The icon loads asynchronously; if loading fails, the button has no image but still
        // closes the activity.
        AssetCache.loadAsset(this, "ic_close_button.png", new BitmapListener() {
            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                closeButton.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {

            }
        });

        // A 25 dp square pinned to the top right, with 12 dp margins on every side.
        int closeButtonSize = (int) ScreenUtils.dpToPx(this, 25);
        int closeButtonMargins = (int) ScreenUtils.dpToPx(this, 12);
        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize, Gravity.RIGHT | Gravity.TOP);
        closeButtonLayoutParams.setMargins(closeButtonMargins, closeButtonMargins, closeButtonMargins, closeButtonMargins);
        closeButton.setPadding(0, 0, 0, 0);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(null);
            }
        });
        // Hidden for every ad type except VIDEO and MOBILE_CONTENT; onBackPressed still calls
        // performClick on it, which runs the listener even while the button is GONE.
        closeButton.setVisibility(View.GONE);
        if (adType == WeltarenAdType.VIDEO || adType == WeltarenAdType.MOBILE_CONTENT) {
            Logger.logMessage("mAdType.toString()" + adType.toString(), 0);
            closeButton.setVisibility(View.VISIBLE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The first page start records the landing url and, for VIDEO or AUTO_SELECT ads,
                // marks a video as showing, which later makes closing ask for confirmation.
                if (!initialUrlRecorded) {
                    initialUrl = url;
                    if (adType == WeltarenAdType.VIDEO || adType == WeltarenAdType.AUTO_SELECT) {
                        sIsShowingVideo = true;
                    }
                    initialUrlRecorded = true;
                }

                atInitialPage = false;

                Logger.logMessage("url: " + url, 0);
                // Any Play Store link clears the video flag, so closing after it no longer asks.
                if (PlayStoreUtils.isPlayStoreUrl(url)) {
                    sIsShowingVideo = false;
                    if (PlayStoreUtils.isPlayStoreInstalled(OfferActivity.this)) {
                        if (url.startsWith("https://play.google.com/store/apps/details")) {
                            url = url.replace("https://play.google.com/store/apps/", "market://");
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));

                        view.stopLoading();
                        ProgressDialogHelper.dismiss();
                        ErrorReporter.checkMarketPackageName(getApplicationContext(), appId, url, initialUrl, adId);
                        finish(intent);
                    } else {
                        if (Uri.parse(url).getScheme().equals("market")) {
                            url = url.replace("market://", "https://play.google.com/store/apps/");
                            Uri webMarketUri = Uri.parse(url);
                            String finalMarketUrl = "https://play.google.com/store/apps/details?" + webMarketUri.getQuery();
                            webView.loadUrl(finalMarketUrl);
                        }
                    }
                } else if (ApkUtils.isApkUrl(url) && !isWebApk) {
                    // APK links are downloaded natively only when isWebApk is false and storage
                    // permission is granted; without the permission the listener gets
                    // CLIENT_ERROR_MISSING_PERMISSION, and the activity closes in both cases.
                    sIsShowingVideo = false;
                    if (!PermissionHelper.isPermissionStringGranted(OfferActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                        if (Weltaren.getEventListener() != null) {
                            Weltaren.getEventListener().onError(WeltarenError.CLIENT_ERROR_MISSING_PERMISSION);
                        }
                    } else {
                        handleApkDownload(url);

                        // Since we are manually downloading, the webview should halt browsing
                        view.stopLoading();
                    }

                    finish(null);
                } else {
                    // if it doesn't match any of the above, follow along the default behavior.
                    super.onPageStarted(view, url, favicon);
                }
            }

            @SuppressLint("NewApi")
            private void handleApkDownload(String url) {
                Uri source = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(source);
                request.setDescription("Description for the DownloadManager Bar");

                // From Honeycomb on, the system notification reports progress and completion;
                // older versions get only a short toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                } else {
                    String text = LocalisationManager.getStringOrDefault("DOWNLOADING_POPUP_MSG",
                            LocalisationManager.getString("DOWNLOADING_POPUP_MSG"));
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }

                // The file name is the url's last path segment, or download.apk when there is
                // none, and the file is saved under the public Downloads directory.
                String apkName = NetworkUtils.getLastPathSegment(url);
                if (apkName == null) {
                    apkName = "download.apk";
                }
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkName);
                DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                long downloadId = manager.enqueue(request);
                registerDownloadReceiver(downloadId);

                Logger.logMessage("OfferActivity | handleApkDownload | enqueued download..", 1);
                SharedPreferences sPrefs = PreferenceStore.getPreferences(OfferActivity.this);
                // The download id is stored under a key ending in the ad id, so ad 42 maps to
                // sprefs_key_apk_download_adId_to_dId_42; commit writes synchronously.
                sPrefs.edit().putLong("sprefs_key_apk_download_adId_to_dId_" + adId, downloadId).commit();
            }

            private void registerDownloadReceiver(final long downloadId) {
                // Every receiver hears every DOWNLOAD_COMPLETE broadcast. It looks up its own
                // captured downloadId in the shared list, unregisters itself, verifies the package
                // against appId and removes its entry.
                BroadcastReceiver onCompleteReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Pair<Long, BroadcastReceiver> specificDownloadReceiver = null;
                        for (int i = 0; i < downloadReceivers.size(); i++) {
                            specificDownloadReceiver = downloadReceivers.get(i);
                            // first is a Long and downloadId is a long, so the comparison unboxes
                            // and compares values.
                            if (specificDownloadReceiver.first == downloadId) {
                                getApplicationContext().unregisterReceiver(specificDownloadReceiver.second);
                                handleDownloadComplete(downloadId, appId, adId);
                                downloadReceivers.remove(i);
                                break;
                            }
                        }
                    }

                    private void handleDownloadComplete(long downloadId, String packageName, int adId) {
                        Uri apkFileUri = ApkUtils.getApkDownloadUri(getApplicationContext(), downloadId);
                        ApkUtils.verifyApkPackageName(getApplicationContext(), apkFileUri, packageName, adId);
                    }
                };

                // Registered on the application context so the receiver survives this activity,
                // which finishes right after the download is queued.
                downloadReceivers.add(new Pair<Long, BroadcastReceiver>(downloadId, onCompleteReceiver));
                getApplicationContext().registerReceiver(onCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
            
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An override from a finished landing page leaves navigatedByUser false. An
                // override while a page is still loading, such as a redirect, sets it, so the next
                // onPageFinished skips the dismiss and the error check once.
                if (!atInitialPage) {
                    navigatedByUser = true;
                }
                atInitialPage = false;

                // Only pages on the ad's own host keep the native bridge.
                if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(getIntent().getStringExtra("clickURL")).getHost())) {
                    view.removeJavascriptInterface("HTMLOUT");
                }
                // Returning true means the WebView does not load the url on its own; loadUrl
                // starts a fresh load that goes through onPageStarted again.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!navigatedByUser) {
                    atInitialPage = true;
                }

                // The landing page, or a page reached by an unflagged override, dismisses the
                // dialog and is checked for HTML errors once initialUrl is known.
                if (atInitialPage && !navigatedByUser) {
                    ProgressDialogHelper.dismiss();

                    if (initialUrl != null && view != null) {
                        HtmlErrorChecker.processHtml(view, url);
                    } else {
                        Logger.logMessage("OfferActivity | Cannot parse html for errors, initial url is null", 0);
                    }
                } else {
                    // Clears the flag so the navigation after this one starts fresh.
                    navigatedByUser = false;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // This three-argument overload receives page console messages and forwards them to
            // Logger at level 0.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Logger.logMessage(message, 0);
            }
        });

        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        windowView.addView(webView);

        windowView.addView(closeButton);
        setContentView(windowView);
        webView.loadUrl(clickUrl);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logMessage("webview size:  " + webView.getWidth() + " /  " + webView.getHeight(), 0);
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; any lookup or call
     * failure is logged and swallowed, and nothing happens once finish has nulled the WebView.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                Log.e("No such method: " + name + ", e: " + e.toString(), e.toString());
            } catch (IllegalAccessException e) {
                Logger.logMessage("Illegal Access: " + name, 0);
            } catch (InvocationTargetException e) {
                Logger.logMessage("Invocation Target Exception: " + name + ", e: " + e.toString(), 0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        ScreenUtils.lockCurrentOrientation(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Dismissing here keeps the progress dialog from staying up once the activity leaves the
        // foreground.
        ProgressDialogHelper.dismiss();
    }

    @Override
    protected void onStop() {
        // Clearing the flag once the activity is no longer visible means a later finish(Intent)
        // closes without asking.
        sIsShowingVideo = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        // VIDEO and MOBILE_CONTENT ads are held in sensor landscape on every resume, replacing the
        // unspecified request made in onPause.
        if (adType == WeltarenAdType.VIDEO || adType == WeltarenAdType.MOBILE_CONTENT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        closeButton.performClick();
    }

    /**
     * Overloads rather than overrides finish(), so the no-argument version does none of this
     * teardown or result setting. While a video shows and the user has not touched the page, it
     * launches the exit query dialog and stays open. Otherwise it tears down the WebView and
     * returns RESULT_OK with the given intent, which may be null.
     */
    public void finish(Intent intent) {
        ProgressDialogHelper.dismiss();
        if (sIsShowingVideo & !userTouched) {
            Intent exitQueryDialogIntent = new Intent(this, VideoExitQueryDialogActivity.class);
            startActivityForResult(exitQueryDialogIntent, VideoExitQueryDialogActivity.SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT);
        } else {
            if (webView != null) {
                webView.stopLoading();
                // Replacing the page with about:blank stops its content before the clients are
                // detached, so no client callback runs during teardown.
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.destroyDrawingCache();

                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                unregisterForContextMenu(webView);
                webView.removeAllViews();
                // The WebView is removed from its parent before destroy, and the field is nulled
                // so that invokeWebViewMethod and any repeated finish skip it.
                ViewGroup parent = (ViewGroup)webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }

                webView.destroy();
                webView = null;
            }

            setResult(Activity.RESULT_OK, intent);
            super.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VideoExitQueryDialogActivity.SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT) {
            Logger.logMessage("onActivityResult | SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT. resultCode= " + resultCode, 0);
            // Only RESULT_OK from the exit dialog clears the video flag and closes; any other
            // result keeps the offer open.
            if (resultCode == RESULT_OK) {
                sIsShowingVideo = false;
                finish(null);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
