/*
 * Holds a screen point, by default the display centre, and carries it through a Parcel as a single
 * int array. The static rotateAnimation builds a 600 ms rotation set around whatever point it is
 * given. The point comes from a caller's array, from computeCenter on an Activity, or from a
 * Parcel through CREATOR. The static builder reads only its argument, never the stored field.
 */
package com.weltaren.view.animations;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Display;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.weltaren.Logger;

/**
 * 
 * Class that represents the {@link AnimationType#ROTATE}.
 * 
 */
public class WeltarenRotateAnimation extends WeltarenAnimation implements Parcelable {

	/**
	 * Holds x then y in pixels when it comes from an Activity. It is null after the no-argument
	 * constructor.
	 */
	private int[] screenCoords;
	
	/**
	 * DO NOT USE - Default constructor
	 * 
	 */
	public WeltarenRotateAnimation() {}
	
	public WeltarenRotateAnimation(Activity activity) {
		this(computeCenter(activity));
	}
	
	/**
	 * Constructor
	 * @param coords the coordinates of the center of the initial rectangle (for example)
	 */
	public WeltarenRotateAnimation(int[] coords) {
		this.screenCoords = coords;
	}
	
	public int[] getScreenCoords() {
		return screenCoords;
	}
	
	public WeltarenRotateAnimation(Parcel src) {
		readFromParcel(src);
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only screenCoords is written, so readFromParcel must read back exactly one int array. A
		// null field makes the round trip as null.
		dest.writeIntArray(screenCoords);

	}
	
	private void readFromParcel(Parcel src) {
		this.screenCoords = src.createIntArray();
	}
	
	public static final Parcelable.Creator<WeltarenRotateAnimation> CREATOR =
		    new Parcelable.Creator<WeltarenRotateAnimation>() {
		    	
		        public WeltarenRotateAnimation createFromParcel(Parcel in) {
		            return new WeltarenRotateAnimation(in);
		        }
		 
		        public WeltarenRotateAnimation[] newArray(int size) {
		            return new WeltarenRotateAnimation[size];
		        }
		    };
	
	public static final AnimationSet rotateAnimation(int[] location) {
        // location must hold at least two ints, or indexing throws ArrayIndexOutOfBoundsException.
        // Elements 0 and 1 become the third and fourth constructor arguments.
        Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, location[0], location[1], 310, false);
        rotation.setDuration(600);
        rotation.setInterpolator(new DecelerateInterpolator());

        AnimationSet rotationAnimationSet = new AnimationSet(true);
        rotationAnimationSet.setInterpolator(new LinearInterpolator());
        rotationAnimationSet.addAnimation(rotation);

        return rotationAnimationSet;
    }
	
	private static int[] computeCenter(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] coords = new int[2];
		// Integer division truncates, so a 1081 x 1920 display gives 540, 960.
		int centerX = display.getWidth()/2;
		int centerY = display.getHeight()/2;
		Logger.logMessage("centerX , centerY " +centerX +" " + centerY, 0);
		coords[0] = centerX;
		coords[1] = centerY;
		return coords;
	}
	
}
