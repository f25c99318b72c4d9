/*
 * Keeps a screen point for the scale effect, defaulting to the display centre, and passes it
 * through a Parcel as one int array. scaleAnimation builds a 300 ms set that grows a view from
 * nothing, pivoting on the point it is given. Instances get the point from a caller's array, from
 * computeCenter, or from CREATOR reading a Parcel.
 */
package com.weltaren.view.animations;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import com.weltaren.Logger;

/**
 * 
 * Class that represents the {@link AnimationType#SCALE}.
 * 
 */
public class WeltarenScaleAnimation extends WeltarenAnimation implements Parcelable {

	private int[] screenCoords;
	
	/**
	 * DO NOT USE - Default constructor
	 * 
	 */
	public WeltarenScaleAnimation() {}
	
	public WeltarenScaleAnimation(Activity activity) {
		this(computeCenter(activity));
	}
	
	public WeltarenScaleAnimation(int[] coords) {
		// The array is kept by reference, so later changes by the caller show through
		// getScreenCoords.
		this.screenCoords = coords;
	}
	
	public int[] getScreenCoords() {
		return screenCoords;
	}
	
	public WeltarenScaleAnimation(Parcel src) {
		readFromParcel(src);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createIntArray in readFromParcel reads back this single array. A new field must
		// therefore be written and read in the same order in both methods.
		dest.writeIntArray(screenCoords);

	}
	
	private void readFromParcel(Parcel src) {
		this.screenCoords = src.createIntArray();
	}
	
	public static final Parcelable.Creator<WeltarenScaleAnimation> CREATOR =
		    new Parcelable.Creator<WeltarenScaleAnimation>() {
		    	
		        public WeltarenScaleAnimation createFromParcel(Parcel in) {
		            return new WeltarenScaleAnimation(in);
		        }
		 
		        public WeltarenScaleAnimation[] newArray(int size) {
		            return new WeltarenScaleAnimation[size];
		        }
		    };
	
	public static final AnimationSet scaleAnimation(int[] location) {
        // Scales both axes from 0 to 1 about the absolute pixel point (location[0], location[1]),
        // so the array needs at least two elements. The OvershootInterpolator set below makes the
        // scale pass 1 briefly before it settles.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.ABSOLUTE, location[0], Animation.ABSOLUTE, location[1]);
        scale.setDuration(300);
        scale.setInterpolator(new OvershootInterpolator());

        AnimationSet growAnimationSet = new AnimationSet(true);
        growAnimationSet.setInterpolator(new LinearInterpolator());
        growAnimationSet.addAnimation(scale);

        return growAnimationSet;
    }
	
	private static int[] computeCenter(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] coords = new int[2];
		// Each dimension is halved with integer division, so 720 x 1280 gives 360, 640.
		int centerX = display.getWidth()/2;
		int centerY = display.getHeight()/2;
		Logger.logMessage("centerX , centerY " +centerX +" " + centerY, 0);
		coords[0] = centerX;
		coords[1] = centerY;
		return coords;
	}
	
}
