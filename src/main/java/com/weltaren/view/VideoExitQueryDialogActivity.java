/*
 * Shows a full-screen, dimmed confirmation dialog, built entirely in code, that asks whether to
 * leave a video. One button finishes with RESULT_CANCELED and the other with RESULT_OK, and both
 * set GlobalState.sUIState to NOT_SHOWING_AD. onCreate sets the window flags, refreshes
 * ScreenUtils and loads optional SponsoredByViewProperties. It then runs initViews, layoutViews
 * (which calls buildButtons) and applyViewProperties in that order, so customised fonts and colors
 * overwrite the built-in defaults. Sizes come from the display's shortest edge, so
 * onConfigurationChanged repeats the same build chain. Static setters keep a publisher activity
 * and a points listener with its key, shared by every instance.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltaren.AssetCache;
import com.weltaren.BitmapListener;
import com.weltaren.GlobalState;
import com.weltaren.WeltarenGetPointsListener;
import com.weltaren.model.SponsoredByViewProperties;
import com.weltaren.model.TypefaceStyle;
import com.weltaren.util.ScreenUtils;

public class VideoExitQueryDialogActivity extends Activity {
	public static final int SBY_EXIT_QUERY_DIALOG_ACTIVITY_RESULT = 12;
	public static final String APP_ID_EXTRA = "APP_ID_EXTRA";
	public static final String CLIENT_ID_EXTRA = "CLIENT_ID_EXTRA";
	private static final int[] unusedShadowArgb = {135, 0, 0, 0};
	/**
	 * These arrays are turned into colors in buildButtons. If the properties give an ok button
	 * color, applyViewProperties replaces both accept colors.
	 */
	private static final int[] acceptBtnUnpressedArgb = {255, 50, 211, 92};
	private static final int[] acceptBtnPressedArgb = {255, 30, 191, 72};
	/**
	 * Both reject entries have alpha 0, so the reject button's default and pressed colors are
	 * fully transparent.
	 */
	private static final int[] rejectBtnUnpressedArgb = {0, 0, 0, 0};
	private static final int[] rejectBtnPressedArgb = {0, 0, 0, 0};
	/**
	 * These labels are static and not final, so every instance shows the same text.
	 */
	private static String acceptButtonLabel = "Resume the video and claim my reward.";
	private static String rejectButtonLabel = "Close and lose the prize.";
	private SponsoredByViewProperties viewProperties;
	private RelativeLayout rootLayout;
	private RoundedLinearLayout titleLayout;
	private RoundedLinearLayout contentLayout;
	private LinearLayout dialogLayout;
	private TextView titleText;
	private Button rejectButton;
	private int rejectButtonPressedColor;
	private int rejectButtonUnpressedColor;
	private Button acceptButton;
	/**
	 * The touch listener in buildButtons reads these colors on each press, so overriding them in
	 * applyViewProperties changes the pressed feedback too.
	 */
	public int mAcceptBtnPressedColor;
	public int mAcceptBtnUnpressedColor;
	private TextView acceptButtonTextView;
	/**
	 * These are static and shared by all instances. Each call to setWeltarenProGetPointsListener
	 * overwrites both.
	 */
	protected static String getPointsSecretKey;
	protected static WeltarenGetPointsListener getPointsListener;
	/**
	 * This is set once and kept across instances. See setPublisherActivity.
	 */
	private static Activity publisherActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window flags and requestWindowFeature run before super.onCreate and setContentView,
		// because window features must be requested before any content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		super.onCreate(savedInstanceState);
	
		// ScreenUtils is refreshed before any view is built, so the dpToPx and scaleToPixels
		// sizing calls below run after these updates.
		ScreenUtils.updateDensity(this);
		ScreenUtils.updateActionBarHeight(this);
		ScreenUtils.updateDisplayMetrics(this);
		
		// The result may be null. In that case applyViewProperties does nothing and the defaults
		// from layoutViews stay.
		viewProperties = WeltarenProDialogActivity.loadViewPropertiesIfAvailable(this);
		initViews(this);
        layoutViews(this);
		applyViewProperties();
		
		// Tapping outside the dialog acts like the accept button
		rootLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				acceptButton.performClick();				
			}
		});
		// Content is set only after the whole tree is built and styled, so the dialog first
		// appears in its final form.
		ProgressDialogHelper.dismiss();
		setContentView(rootLayout);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Creates fresh view objects each time it is called. onConfigurationChanged relies on this to
	 * replace the whole tree instead of re-adding children to views that already have parents.
	 */
	private void initViews(Context context) {
		rootLayout = new RelativeLayout(context);
		dialogLayout = new LinearLayout(context);
		titleLayout = new RoundedLinearLayout(context, Color.parseColor("#2b94d6"), 3, (int) ScreenUtils.dpToPx(context, 15));
		contentLayout = new RoundedLinearLayout(context, Color.WHITE, 12, (int) ScreenUtils.dpToPx(context, 15));
		titleText = new TextView(context);
		rejectButton = new Button(context);
		// acceptButton is a RoundedButton, but it is stored as a plain Button. Only Button methods
		// are used on it here.
		acceptButton = new RoundedButton(context, Color.parseColor("#3cbc5b"), (int) ScreenUtils.dpToPx(context, 5), true, (int) ScreenUtils.dpToPx(context, 2));
	}
	
	/**
	 * Sizes the dialog from the display's shorter side. For a 1080x1920 display, contentEdge is
	 * 1080, the title strip is 172 px high (1080*0.16 = 172.8, truncated), the content area is 378
	 * px high and the content padding is 32 px.
	 */
	@SuppressWarnings("deprecation")
	protected void layoutViews(Context context) {
		
		// Get the screen dimensions
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Get the smallest dimension
		int shortestScreenEdge = width <= height ? width : height;

		// The factor 1.0 makes the dialog exactly as wide as the shortest screen edge.
		int contentEdge = (int) (shortestScreenEdge * 1.0F);

		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(contentEdge, LayoutParams.WRAP_CONTENT);
		contentLayoutParams.setMargins(0, 0, 0, 0);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setLayoutParams(contentLayoutParams);
        LinearLayout.LayoutParams titlePortionLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (contentEdge*0.16F));
        titleLayout.setLayoutParams(titlePortionLPs);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams contentPortionLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (contentEdge*0.35F));
        contentLayout.setLayoutParams(contentPortionLPs);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        int contentPortionPadding = (int) (contentEdge*0.03);
        contentLayout.setPadding(contentPortionPadding, contentPortionPadding, contentPortionPadding, contentPortionPadding);
        
        dialogLayout.addView(titleLayout);
        dialogLayout.addView(contentLayout);        
        rootLayout.addView(dialogLayout);
        // The gravity centers the dialog inside the full-screen root.
        rootLayout.setGravity(Gravity.CENTER);
        // Default dim backdrop. A window color from the properties replaces it in
        // applyViewProperties.
        rootLayout.setBackgroundColor(0xAA000000);
        
        // buildButtons needs titleLayout and contentLayout to already be in the tree, because it
        // fills them.
        buildButtons(context, contentEdge);
	}
	
	@SuppressLint("NewApi")
	private void buildButtons(Context context, int contentEdge) {
		LinearLayout.LayoutParams titleTVLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleText.setLayoutParams(titleTVLayoutParams);
		titleText.setTextColor(Color.WHITE);
        titleText.setText("Are you sure you want to close?");
        
        // This repeats the content height from layoutViews, so button heights scale with it. For
        // contentEdge 1080 this is 378, which makes the accept button 810 by 132 px.
        int postInflateContentPortionHeight = (int) (contentEdge*0.35F);
        int postInflateContentPortionWidth = contentEdge;
        	
        //Constants determining the alpha,r,g,b members respectively of the accept button's default color and the color that's applied to it upon user interaction with it.
        mAcceptBtnPressedColor = Color.argb(acceptBtnPressedArgb[0], acceptBtnPressedArgb[1], acceptBtnPressedArgb[2], acceptBtnPressedArgb[3]);
        // These values are the starting pressed and unpressed colors. applyViewProperties may
        // overwrite them later.
        mAcceptBtnUnpressedColor = Color.argb(acceptBtnUnpressedArgb[0], acceptBtnUnpressedArgb[1], acceptBtnUnpressedArgb[2], acceptBtnUnpressedArgb[3]);
        
        RelativeLayout.LayoutParams acceptBtnLayoutParams = new RelativeLayout.LayoutParams((int) (contentEdge*0.75),(int) (postInflateContentPortionHeight*0.35F));
        acceptButton.setLayoutParams(acceptBtnLayoutParams);

        acceptButton.setBackgroundColor(mAcceptBtnUnpressedColor);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// The accept path finishes with RESULT_CANCELED. Tapping the dim backdrop goes
				// through here as well, through performClick.
				setResult(RESULT_CANCELED);
				GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD; 
				finish();
            }
        });

		// Returning false leaves the event unconsumed, so the button's own handling still runs and
		// onClick still fires after the color swap.
		acceptButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					acceptButton.setBackgroundColor(mAcceptBtnPressedColor);
		    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
		    		acceptButton.setBackgroundColor(mAcceptBtnUnpressedColor);
		    	}
				// Only ACTION_DOWN and ACTION_UP change the color. Other actions, such as a
				// cancelled gesture, leave the last color in place.
				return false;
			}
		});
        
        //setup "Resume and claim my reward" text and icon of the left on the accept button.
        LinearLayout.LayoutParams acceptButtonIVLPs = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        // The icon gets weight 1 against the label's 4.5, out of a sum of 5.5. On an 810 px row
        // that is about 147 px for the icon and 663 px for the text.
        acceptButtonIVLPs.weight = 1;
        final ImageView acceptButtonIV = new ImageView(context);
        acceptButtonIV.setLayoutParams(acceptButtonIVLPs);
        // For contentEdge 1080 the padding is 24 px on every side (1080*0.023 = 24.84, truncated).
        int acceptButtonIVPadding = (int) (contentEdge*0.023);
        acceptButtonIV.setPadding(acceptButtonIVPadding, acceptButtonIVPadding, acceptButtonIVPadding, acceptButtonIVPadding);
        // The bitmap arrives through a callback, so the icon can stay empty at first and fill in
        // later. If loading fails, the ImageView keeps no image.
        AssetCache.loadAsset(context, "download_icon.png", new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap responseBitmap) {
				acceptButtonIV.setImageBitmap(responseBitmap);
			}
			@Override
			public void onBitmapError() {
				//do nothing... image remains transparent.
			}
		});
        
        LinearLayout.LayoutParams acceptButtonTVLPs = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        acceptButtonTVLPs.weight = 4.5f;
        acceptButtonTextView = new TextView(context);
        acceptButtonTextView.setLayoutParams(acceptButtonTVLPs);
        acceptButtonTextView.setText(acceptButtonLabel);
        acceptButtonTextView.setTextColor(Color.WHITE);
        // The size is given in raw pixels through ScreenUtils.scaleToPixels. A font size from the
        // properties later replaces it with an sp value.
        acceptButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.032F));
        acceptButtonTextView.setGravity(Gravity.CENTER);
        
        
        LinearLayout acceptButtonDescritiveLayout = new LinearLayout(context);
        // The weight sum is taken from the two child params, so changing either weight keeps the
        // split consistent.
        acceptButtonDescritiveLayout.setWeightSum(acceptButtonIVLPs.weight+acceptButtonTVLPs.weight);
        acceptButtonDescritiveLayout.setLayoutParams(acceptBtnLayoutParams);
        acceptButtonDescritiveLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The FrameLayout stacks the icon and label row on top of the accept button. Both share
        // acceptBtnLayoutParams, so they have the same size.
        FrameLayout acceptButtonFrameLayout = new FrameLayout(context);
        acceptButtonFrameLayout.setLayoutParams(acceptBtnLayoutParams);
        
        RelativeLayout.LayoutParams rejectBtnLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rejectBtnLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        //Constants determining the alpha,r,g,b members respectively of the reject button's default color and the color that's applied to it upon user interaction with it.
        rejectButtonPressedColor = Color.argb(rejectBtnPressedArgb[0], rejectBtnPressedArgb[1], rejectBtnPressedArgb[2], rejectBtnPressedArgb[3]);
        rejectButtonUnpressedColor = Color.argb(rejectBtnUnpressedArgb[0], rejectBtnUnpressedArgb[1], rejectBtnUnpressedArgb[2], rejectBtnUnpressedArgb[3]);
        
        rejectButton.setLayoutParams(rejectBtnLayoutParams);
        rejectButton.setText(rejectButtonLabel);
        rejectButton.setTextColor(Color.BLACK);
        rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToPixels(0.042F));
        rejectButton.setBackgroundColor(rejectButtonUnpressedColor);
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// The reject path finishes with RESULT_OK, which is the opposite code from the
        		// accept path.
        		setResult(RESULT_OK);
        		finish();
        		
				GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
            }
        });

		rejectButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch action sets the background to transparent. This also replaces a cancel
				// color set by applyViewProperties once the button is touched. Returning false
				// lets the click still fire.
				rejectButton.setBackgroundColor(Color.TRANSPARENT);
				return false;
			}
		});
        
        titleLayout.addView(titleText);
		acceptButtonDescritiveLayout.addView(acceptButtonIV);
		acceptButtonDescritiveLayout.addView(acceptButtonTextView);
		
		// The order of addView calls sets the drawing order. The button is added first and the
		// label row second, so the row draws on top of the button background.
		acceptButtonFrameLayout.addView(acceptButton);
		acceptButtonFrameLayout.addView(acceptButtonDescritiveLayout);
		
		contentLayout.addView(acceptButtonFrameLayout);
        contentLayout.addView(rejectButton);
	}
	

    
    /**
     * Scales the HSV brightness by 0.8 and keeps the original alpha. For example, a color with
     * value 1.0 becomes value 0.8 with the same hue, saturation and alpha.
     */
    private int darkenColor(int originalColor) {
        int BRIGHTNESS_VALUE_POS_IN_HSV_ARR = 2;
        float DARKEN_BY_PERCENT = 0.8F;
        int originalAlpha = Color.alpha(originalColor);
        float[] hsvVariant = new float[3];
        Color.colorToHSV(originalColor, hsvVariant);
        
        hsvVariant[BRIGHTNESS_VALUE_POS_IN_HSV_ARR] *= 0.8;
        return Color.HSVToColor(originalAlpha, hsvVariant);
    }
    
    /**
     * Maps the stored integer to a TypefaceStyle. Any style other than MONOSPACE, SANS_SERIF or
     * SERIF falls back to Typeface.DEFAULT.
     */
    private Typeface resolveTypeface(int typeFaceIntVal) {
    	    	
    	TypefaceStyle typefaceStyle = TypefaceStyle.fromOrdinal(typeFaceIntVal);
    	
    	switch(typefaceStyle) {
    	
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
		
		// The view properties loaded in onCreate are reused, not reloaded. Only the views and
		// their sizes are rebuilt from the new display dimensions.
		initViews(this);
        layoutViews(this);
		applyViewProperties();
		setContentView(rootLayout);
	}
	
	@Override
	protected void onPause() {
		// Leaving the foreground marks the ad UI as not showing, and it releases any orientation
		// lock by setting SCREEN_ORIENTATION_UNSPECIFIED.
		GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		super.onPause();
	}
	
	/**
	 * Only the first non-null activity is stored. Later calls are ignored while a value is held.
	 */
	public static void setPublisherActivity(Activity activity) {
		if(publisherActivity == null) {
			publisherActivity = activity;
		}
	}

	
	public static void setWeltarenProGetPointsListener(
			WeltarenGetPointsListener getPointsListener, String getPointsSecretKey) {
		VideoExitQueryDialogActivity.getPointsListener = getPointsListener;
		VideoExitQueryDialogActivity.getPointsSecretKey = getPointsSecretKey;
	}
	
	/**
	 * Each font size equal to Integer.MIN_VALUE, and each color equal to an empty string, is
	 * skipped. Any other value replaces the default set in layoutViews or buildButtons. Colors are
	 * read with Color.parseColor, and sizes are applied in sp.
	 */
	private void applyViewProperties() {
    	if(viewProperties != null)  {
    		
    		int fontSizeTitle = viewProperties.getTitleFontSize();
			if (fontSizeTitle != Integer.MIN_VALUE) {
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeTitle);
    		}
    			
    		int fontSizeOk = viewProperties.getOkFontSize();
    		if(fontSizeOk != Integer.MIN_VALUE) {
    			acceptButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeOk);
    		}
    		
    		int fontSizeCancel = viewProperties.getCancelFontSize();
    		if(fontSizeCancel != Integer.MIN_VALUE) {
    			rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeCancel);
    		}
    		
    		String textColorTitle = viewProperties.getTitleTextColor();
    		if(!textColorTitle.equals("")) {
    			
    			int finalTextColorTitle = Color.parseColor(textColorTitle);
    			titleText.setTextColor(finalTextColorTitle);
    		}
    		
    		String bgColor = viewProperties.getBgColor();
    		if(!bgColor.equals("")) {
    			
    			int finalBgColor = Color.parseColor(bgColor);
    			// The rounded layouts receive the color through their own setter instead of
    			// setBackgroundColor, which lets them apply it themselves.
    			titleLayout.setCustomColorAndRequestSetBackground(finalBgColor);
    		}
    		String bgColor2 = viewProperties.getBgColor2();
    		if (!bgColor2.equals("")) {
    			
    			int finalBgColor2 = Color.parseColor(bgColor2);
    			contentLayout.setCustomColorAndRequestSetBackground(finalBgColor2);
    		}
    		String cancelBtnColor = viewProperties.getCancelBtnColor();
    		if(!cancelBtnColor.equals("")) {
    			rejectButton.setBackgroundColor(Color.parseColor(cancelBtnColor));
    		}
    		String cancelBtnTextColor = viewProperties.getCancelBtnTextColor();
    		if(!cancelBtnTextColor.equals("")) {
    			
    			int finalCancelBtnTextColor = Color.parseColor(cancelBtnTextColor);
    			rejectButton.setTextColor(finalCancelBtnTextColor);
    		}
    		
    		String okBtnTextColor = viewProperties.getOkBtnTextColor();
    		if(!okBtnTextColor.equals("")) {
    			
    			int finalOkBtnTextColor = Color.parseColor(okBtnTextColor);
    			acceptButtonTextView.setTextColor(finalOkBtnTextColor);
    		}
    		
    		String okBtnColor = viewProperties.getOkBtnColor();
    		if(!okBtnColor.equals("")) {
    			
    			int finalOkBtnColor = Color.parseColor(okBtnColor);
    			acceptButton.setBackgroundColor(finalOkBtnColor);
    			// Both stored accept colors are replaced, so the pressed state becomes an
    			// 80%-brightness version of the custom color instead of the built-in green.
    			mAcceptBtnUnpressedColor = finalOkBtnColor;
    			mAcceptBtnPressedColor = darkenColor(finalOkBtnColor);
    		}
    		
    		int typeFaceIntVal = viewProperties.getTypefaceValue();
    		boolean isFontBold = viewProperties.isFontBold();
    		boolean isFontItalic = viewProperties.isFontItalic();
    		
    		Typeface finalRequestedTypeFace = resolveTypeface(typeFaceIntVal);
    		// Only the title gets the resolved typeface. The reject button and the accept label keep
    		// their current typeface and receive just the bold or italic style.
    		titleText.setTypeface(finalRequestedTypeFace);    		
    		// The same style goes to all three text views. Each one keeps its current typeface and
    		// only its style changes.
    		if(isFontBold && !isFontItalic) {
    			
    			titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
    			rejectButton.setTypeface(rejectButton.getTypeface(), Typeface.BOLD);
    			acceptButtonTextView.setTypeface(acceptButtonTextView.getTypeface(), Typeface.BOLD);
    		} else if (!isFontBold && isFontItalic) {
    			
    			titleText.setTypeface(titleText.getTypeface(), Typeface.ITALIC);
    			rejectButton.setTypeface(rejectButton.getTypeface(), Typeface.ITALIC);
    			acceptButtonTextView.setTypeface(acceptButtonTextView.getTypeface(), Typeface.ITALIC);
    		} else if (isFontBold && isFontItalic) {
    			
    			titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD_ITALIC);
    			rejectButton.setTypeface(rejectButton.getTypeface(), Typeface.BOLD_ITALIC);
    			acceptButtonTextView.setTypeface(acceptButtonTextView.getTypeface(), Typeface.BOLD_ITALIC);
    		} else {
    			
    			titleText.setTypeface(titleText.getTypeface(), Typeface.NORMAL);
    			rejectButton.setTypeface(rejectButton.getTypeface(), Typeface.NORMAL);
    			acceptButtonTextView.setTypeface(acceptButtonTextView.getTypeface(), Typeface.NORMAL);
    		}
    		String windowColor = viewProperties.getWindowColor();
    		// This replaces the 0xAA000000 backdrop that layoutViews set on the root.
    		if(!windowColor.equals("")) {
    			rootLayout.setBackgroundColor(Color.parseColor(windowColor));
    		}
    		
    	}
	}
}
