/*
 * Stores a screen point, the display centre by default, and parcels it as one int array.
 * slideAnimation returns a 500 ms set that moves a view in from the left while fading it in. The
 * point arrives from a caller's array, from computeCenter, or from a Parcel via CREATOR.
 */
package com.weltaren.view.animations;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.weltaren.Logger;

/**
 * Class that represents the {@link AnimationType#SLIDE}.
 * 
 */
public class WeltarenSideSlideAnimation extends WeltarenAnimation implements Parcelable {


	/**
	 * Holds x then y in pixels when computed from an Activity. After the no-argument constructor
	 * it is null, and writeIntArray and createIntArray carry that null through the Parcel.
	 */
	private int[] screenCoords;
	
	/**
	 * DO NOT USE - Default constructor
	 * 
	 */
	public WeltarenSideSlideAnimation() {}
	
	public WeltarenSideSlideAnimation(Activity activity) {
		this(computeCenter(activity));
	}
	
	public WeltarenSideSlideAnimation(int[] coords) {
		this.screenCoords = coords;
	}
	
	public int[] getScreenCoords() {
		return screenCoords;
	}
	
	public WeltarenSideSlideAnimation(Parcel src) {
		readFromParcel(src);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeIntArray(screenCoords);

	}
	
	private void readFromParcel(Parcel src) {
		this.screenCoords = src.createIntArray();
	}
	
	public static final Parcelable.Creator<WeltarenSideSlideAnimation> CREATOR =
		    new Parcelable.Creator<WeltarenSideSlideAnimation>() {
		    	
		        public WeltarenSideSlideAnimation createFromParcel(Parcel in) {
		            return new WeltarenSideSlideAnimation(in);
		        }
		 
		        public WeltarenSideSlideAnimation[] newArray(int size) {
		            return new WeltarenSideSlideAnimation[size];
		        }
		    };
	

	/**
	 * One duration is shared by both animations, so the slide and the fade end together.
	 */
	public static final AnimationSet slideAnimation(int[] location) {
        int duration = 500;
        // Starts 400 px left of the view's laid-out position and ends there, with no vertical
        // movement. The offset is in raw pixels and is not scaled by screen density.
        TranslateAnimation trans = new TranslateAnimation(-400, 0, 0, 0);
        trans.setInterpolator(new LinearInterpolator());
        trans.setDuration(duration);
        // Alpha runs from fully transparent to opaque. The accelerate curve keeps the view faint
        // during the early part of the slide.
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(duration);
        alpha.setInterpolator(new AccelerateInterpolator());
        AnimationSet slideAnimationSet = new AnimationSet(true);
        slideAnimationSet.setInterpolator(new LinearInterpolator());
        slideAnimationSet.addAnimation(trans);
        slideAnimationSet.addAnimation(alpha);
        return slideAnimationSet;
    }
	
	private static int[] computeCenter(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] coords = new int[2];
		// Integer halves of the display size, so 1440 x 2560 gives 720, 1280.
		int centerX = display.getWidth()/2;
		int centerY = display.getHeight()/2;
		Logger.logMessage("centerX , centerY " +centerX +" " + centerY, 0);
		coords[0] = centerX;
		coords[1] = centerY;
		return coords;
	}
	
}
