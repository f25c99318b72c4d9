package com.weltaren.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.weltaren.Logger;

public class ScreenUtils {

	public static void lockCurrentOrientation (Activity activity)
	{
		// API 18+ can lock whatever the current orientation is. Older APIs need the current
		// rotation mapped to a fixed orientation, and an unknown rotation falls back to portrait.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

			// lock to the current rotation on devices API < 18
			int fixedOrientation;

			switch (rotation) {
				case Surface.ROTATION_0:
					fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					fixedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}

			activity.setRequestedOrientation(fixedOrientation);
		}
	}

	/**
	 * Sentinels until updateDisplayMetrics runs. Before that, the getters and
	 * getMin/MaxDisplaySide return Integer.MIN_VALUE.
	 */
	public static int displayHeight = Integer.MIN_VALUE;
	public static int displayWidth = Integer.MIN_VALUE;

	/**
	 * Stays 1.0 until updateDensity runs, so conversions through it are unscaled until then.
	 */
	public static float density = 1.0f;

	public static float actionBarHeight = 0f;

	/**
	 * Shorter side of the display in pixels, -1 until initialized
	 */
	public static int shortSide = -1;

	public static int getScreenSizeLayout(Context context) {
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/**
	 * Request device screen size in pixels. This may differ from 'view size' when activity is
	 * fullscreen presenting interstitial
	 *
	 * @return Pair<Integer, Integer> where the first value represents 'x' and the second 'y'
	 */
	@SuppressLint("NewApi")
	public static Pair<Integer, Integer> getScreenSize(Activity activity) {
		int x = -1, y = -1;

		// A null activity gives (-1, -1).
		if (activity == null) {
			return new Pair<Integer, Integer>(x, y);
		}

		// API 17+ getRealSize reports the full display, including system decorations. Older APIs
		// fall back to getMetrics, which can report a smaller area.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Point size = new Point();
			activity.getWindowManager().getDefaultDisplay().getRealSize(size);
			x = size.x;
			y = size.y;
			return new Pair<Integer, Integer>(x, y);
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// These follow the current orientation, not necessarily portrait.
		x = displayMetrics.widthPixels;
		y = displayMetrics.heightPixels;

		return new Pair<Integer, Integer>(x, y);
	}

	/**
	 * Must run before scaleToPixels. For a 1080x1920 display, shortSide becomes 1080. On a tie,
	 * width is used.
	 */
	public static void updateDisplayMetrics(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		setDisplayHeight(displaymetrics.heightPixels);
		setDisplayWidth(displaymetrics.widthPixels);

		if (getDisplayHeight() >= getDisplayWidth()) {
			shortSide = getDisplayWidth();
		} else {
			shortSide = getDisplayHeight();
		}
	}

	public static void updateDensity(Activity activity) {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		density = displaymetrics.density;
	}

	public static void updateActionBarHeight(Activity activity) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// Resolved against the application context's theme, not the activity's. On API 11+ the
		// height stays 0 when the theme has no actionBarSize.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (activity.getApplicationContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			{
				actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getApplicationContext().getResources().getDisplayMetrics() );
			}
		}
		else
		{
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getApplicationContext().getResources().getDisplayMetrics() );
		}
		ScreenUtils.actionBarHeight = actionBarHeight;
		Logger.logMessage("ACTION BAR HEIGHT: " + ScreenUtils.actionBarHeight, 0);
	}

	/**
	 * Works well regardless of screen orienatation. If in portrait - half screen width, if in landscape - half screen height. 0.5 = half side, 1 = one side
	 * @param fraction fraction of the shorter screen side, normally between 0 and 1.
	 * @return int screen pixels
     */
	public static int scaleToPixels(float fraction) {
		// Before init shortSide is -1, so scaleToPixels(1) returns -1 and scaleToPixels(0.5)
		// truncates to 0. After init with shortSide 1080, scaleToPixels(0.5) returns 540.
		if(shortSide == -1)
            Logger.logMessage("Requested ORIENTATION INDEPENDANT SCREEN PIXELS before it was init properly.", 0);

		return (int) (fraction * shortSide);
	}

    /**
     * Converts density independant pixels to absolute pixels
     * @param value
     * @return
     */
    public static float dpToPx(Context context, float value) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // For example, density 2.0 turns 16 dp into 32 px.
        return value * dm.density;
    }

	/**
	 * Returns the device orientation from this  list: 1 = portrait, 3 = square, 2 = landscape
	 *
	 * @param activity
	 * @return
	 */
	public static int getOrientation (Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		// Only portrait, landscape or square is returned. A square display gives square before the
		// portrait and landscape checks.
		if(display.getWidth() == display.getHeight())
		{
			orientation = Configuration.ORIENTATION_SQUARE;
		}else if (display.getWidth() < display.getHeight())
		{
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}else
		{
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		return orientation;
	}

	/**
	 * Returns the device window orientation: 1 - portrait, 2 - landscape
	 *
	 * @param context
	 * @return
     */
    public static int getConfigOrientation (Context context) {
        // Returns the raw Configuration.orientation constant, which may also be 0 (undefined).
        return context.getResources().getConfiguration().orientation;
    }

	public static int getMinDisplaySide () {
		// Ties return width. Before updateDisplayMetrics both sides are Integer.MIN_VALUE.
		return (getDisplayWidth() <= getDisplayHeight()) ? getDisplayWidth() : getDisplayHeight();
	}

	public static int getMaxDisplaySide () {
		return (getDisplayWidth() <= getDisplayHeight()) ? getDisplayHeight() : getDisplayWidth();
	}

	/**
	 * Returns width size of display in pixels
	 *
	 * @return
	 */
	public static int getDisplayWidth() {
		return displayWidth;
	}

	/**
	 * Sets width size of display in pixels
	 */
	public static void setDisplayWidth(int displayWidth) {
		ScreenUtils.displayWidth = displayWidth;
	}

	/**
	 * Sets height size of display in pixels
	 */
	public static void setDisplayHeight(int displayHeight) {
		ScreenUtils.displayHeight = displayHeight;
	}

	/**
	 * Returns height size of display in pixels
	 *
	 * @return
	 */
	public static int getDisplayHeight() {
		return displayHeight;
	}


}
