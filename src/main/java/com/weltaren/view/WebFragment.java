/*
 * Shows one fixed carousel page in a WebView, below a top bar with a menu icon, and builds the
 * whole layout in code. onCreateView loads the page behind a progress dialog, which the page
 * client dismisses once a page finishes. If this instance already saved state at an earlier
 * onPause, onCreateView restores that state instead of loading. While the fragment is resumed the
 * activity is held in sensor portrait; onPause saves the WebView state and then releases that
 * lock.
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
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.WeltarenConfig;

public class WebFragment extends Fragment{

	/**
	 * Read once, when the class is initialised, and shared by all instances.
	 */
	private static String url = WeltarenConfig.getCarouselUrl();
	private RelativeLayout rootLayout;
	private WebView webView;
	private Bundle savedState;

	/**
	 * Takes no arguments, since the URL is fixed.
	 */
	public static WebFragment newInstance() 
	{
		return new WebFragment();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		rootLayout  = new RelativeLayout(getActivity());

		final RelativeLayout topBar = new RelativeLayout(getActivity());
		int actionBarHeight = 0;

		TypedValue tv = new TypedValue();
		// If the action bar size does not resolve, the bar and its icon keep a size of 0.
		if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		}

		RelativeLayout.LayoutParams topBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight);
		topBar.setLayoutParams(topBarLayoutParams);
		topBar.setBackgroundColor(Color.parseColor("#ff3c4548"));
		// This id is the anchor for the WebView's BELOW rule.
		topBar.setId(1);

		final ImageView menuImageView = new ImageView(getActivity());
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
		// A click assumes the hosting activity implements MenuFragment.MenuListener; otherwise the
		// cast throws a ClassCastException.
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
		webView.setWebViewClient(new WebPageClient());


		// savedState is set only in onPause, so the first view creation loads the URL and later
		// ones on the same instance restore the saved state.
		if (savedState == null)
		{
			try {

				ProgressDialogHelper.show(getActivity());
				webView.loadUrl(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			webView.restoreState(savedState);
		}

		return rootLayout;
	}

	private class WebPageClient extends WebViewClient 
	{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps every link inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Closes the dialog opened before loadUrl; ProgressDialogHelper tracks a single static
			// dialog.
			ProgressDialogHelper.dismiss();
		}

	}

	@Override
	public void onPause()
	{
		savedState = new Bundle();
		webView.saveState(savedState);
		// Releases the portrait lock set in onResume, leaving orientation to the activity's own
		// setting while this fragment is not resumed.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}
}
