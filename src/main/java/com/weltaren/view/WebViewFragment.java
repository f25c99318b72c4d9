/*
 * Shows a web page below a top bar that holds a menu icon. onCreateView builds the layout,
 * configures the WebView, and either loads startUrl behind a progress dialog or restores the state
 * saved by the last onPause. PageWebViewClient keeps every link inside this WebView and dismisses
 * the dialog when a page finishes loading. While the fragment is resumed, the activity is asked
 * for sensor portrait orientation, and that request is cleared on pause.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.WeltarenConfig;

public class WebViewFragment extends Fragment {

    /**
     * Read once when the class loads, so later changes to what getMobileUrl returns are not seen
     * here.
     */
    private static String startUrl = WeltarenConfig.getMobileUrl();
    private WebView webView;
    /**
     * Filled on each pause. Because it is an instance field, it only helps when this same fragment
     * object builds its view again; a fresh instance from newInstance loads startUrl.
     */
    private Bundle savedWebState;
    private RelativeLayout rootLayout;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootLayout = new RelativeLayout(getActivity());
        RelativeLayout topBar = new RelativeLayout(getActivity());
        // Stays 0 when the theme has no actionBarSize, which leaves the bar and the menu icon with
        // zero size. Otherwise the resolved dimension is converted to pixels with the display
        // metrics.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        LayoutParams topBarLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, actionBarHeight);
        topBar.setLayoutParams(topBarLayoutParams);
        topBar.setBackgroundColor(Color.parseColor("#ff3c4548"));
        // The fixed id 1 lets the WebView be placed below the bar through RelativeLayout.BELOW.
        topBar.setId(1);
        final ImageView menuImageView = new ImageView(getActivity());
        LayoutParams menuImageViewLayoutParams = new LayoutParams(
                (actionBarHeight / 2), (actionBarHeight / 2));
        menuImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,
                RelativeLayout.TRUE);
        menuImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                RelativeLayout.TRUE);
        menuImageView.setScaleType(ScaleType.CENTER_CROP);

        AssetCache.loadAsset(getActivity(), "ic_menu.png", new BitmapListener() {

            @Override
            public void onBitmapLoaded(Bitmap responseBitmap) {
                menuImageView.setImageBitmap(responseBitmap);
            }

            @Override
            public void onBitmapError() {
                // Nothing to do
            }
        });

        menuImageView.setLayoutParams(menuImageViewLayoutParams);
        // The host activity must implement MenuFragment.MenuListener, or the cast fails on click;
        // getActivity() is read at click time rather than captured.
        menuImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MenuFragment.MenuListener) getActivity()).onClickedMenuIcon();

            }
        });
        topBar.addView(menuImageView);
        rootLayout.addView(topBar);

        webView = new WebView(getActivity());
        LayoutParams myWebViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        myWebViewLayoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
        webView.setLayoutParams(myWebViewLayoutParams);
        rootLayout.addView(webView);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setWebViewClient(new PageWebViewClient());

        // A fresh view loads startUrl and shows the progress dialog that onPageFinished dismisses;
        // a restored view skips the dialog. Exceptions from showing or loading are printed and
        // swallowed.
        if (savedWebState == null) {
            try {
                ProgressDialogHelper.show(getActivity());
                webView.loadUrl(startUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            webView.restoreState(savedWebState);
        }
        return rootLayout;
    }

    private class PageWebViewClient extends WebViewClient {
        /**
         * Loads every requested URL in this same WebView and returns true, so the WebView treats
         * the navigation as handled by the app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ProgressDialogHelper.dismiss();
        }
    }

    @Override
    public void onPause() {
        // A new Bundle is created on each pause, so only the state from the latest pause is
        // restored.
        savedWebState = new Bundle();
        webView.saveState(savedWebState);
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so the portrait request holds only while this fragment is resumed.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
