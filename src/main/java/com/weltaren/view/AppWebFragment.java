/*
 * Shows a web page for one app and client in a WebView, below a top bar with a menu icon, and
 * builds the whole layout in code. newInstance stores both ids as fragment arguments, and
 * onCreateView reads them back and fills them into the URL template. onCreateView loads that URL
 * while a progress dialog shows, and the page client dismisses the dialog when a page finishes.
 * onPause copies the WebView state into savedState, so a later onCreateView on the same instance
 * restores that state instead of loading the URL again.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.WeltarenConfig;

public class AppWebFragment extends Fragment{

	/**
	 * Its two %s slots are filled in order by appId and clientId in onCreateView; String.format
	 * writes a null id as the text "null".
	 */
	private static String urlTemplate = WeltarenConfig.getAppBaseUrl() + "appId=%s&clientId=%s";
	private RelativeLayout rootLayout;
	private WebView webView;
	/**
	 * Null until the first onPause, which is the only place it is set; whether it is null decides
	 * between a fresh load and a restore.
	 */
	private Bundle savedState;


	/**
	 * Callers need this factory because onCreateView reads both ids from the arguments under these
	 * two keys.
	 */
	public static AppWebFragment newInstance(String appId, String clientId)
	{
		AppWebFragment fragment = new AppWebFragment();

		Bundle bundle = new Bundle();
		bundle.putString("APP_ID_EXTRA", appId);
		bundle.putString("CLIENT_ID_EXTRA", clientId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		rootLayout  = new RelativeLayout(getActivity());
		webView = new WebView(getActivity());

		final RelativeLayout topBar = new RelativeLayout(getActivity());
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();
		// If the theme does not resolve an action bar size, the height stays 0 and both the bar
		// and the icon get no size.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

		RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
		topBar.setLayoutParams(topBarLayoutParams);
		topBar.setBackgroundColor(Color.parseColor("#ff3c4548"));
		// The WebView is placed under the bar through the BELOW rule, which looks the bar up by
		// this id.
		topBar.setId(1);

		final ImageView menuImageView = new ImageView(getActivity());
		// The icon is a square half the bar height on each side; for example, a 168 px bar gives
		// an 84 px icon.
		RelativeLayout.LayoutParams menuImageViewLayoutParams = new RelativeLayout.LayoutParams(actionBarHeight / 2, actionBarHeight / 2);
		menuImageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		menuImageViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		menuImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

		AssetCache.loadAsset(getActivity(), "ic_menu.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				menuImageView.setImageBitmap(responseBitmap);
			}

			@Override
			public void onBitmapError() {
			}
		});

		menuImageView.setLayoutParams(menuImageViewLayoutParams);
		// The hosting activity must implement MenuFragment.MenuListener, or the cast throws on click.
		menuImageView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MenuFragment.MenuListener)getActivity()).onClickedMenuIcon();
			}
		});

		topBar.addView(menuImageView);
		rootLayout.addView(topBar);

		webView  = new WebView(getActivity());

		RelativeLayout.LayoutParams myWebViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		myWebViewLayoutParams.addRule(RelativeLayout.BELOW, topBar.getId());
		webView.setLayoutParams(myWebViewLayoutParams);
		rootLayout.addView(webView);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// The client is set before loadUrl so that the first page's finish already reaches it and
		// closes the dialog.
		webView.setWebViewClient(new AppPageClient());

		if (savedState == null) {
			try {
				// The dialog opened here stays up until onPageFinished; any exception thrown while
				// reading the arguments or loading is only printed.
				ProgressDialogHelper.show(getActivity());
				String appId = getArguments().getString("APP_ID_EXTRA");
				String clientId = getArguments().getString("CLIENT_ID_EXTRA");
				webView.loadUrl(String.format(urlTemplate, appId, clientId));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			webView.restoreState(savedState);
		}

		return rootLayout;


	}

	private class AppPageClient extends WebViewClient
	{

		/**
		 * Loads every requested URL in this same WebView and returns true, so links stay inside
		 * the fragment.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			ProgressDialogHelper.dismiss();
		}

	}

	@Override
	public void onPause()
	{
		// A fresh Bundle is made on each pause, so a restore uses the state from the latest pause.
		savedState = new Bundle();
		webView.saveState(savedState);
		super.onPause();
	}
}
