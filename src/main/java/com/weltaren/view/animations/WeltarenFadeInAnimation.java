/*
 * Parcelable marker for a fade-in opening; with no fields, the parcel stays empty and CREATOR just
 * builds a new instance.
 */
package com.weltaren.view.animations;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * The offer screen fades in from transparent to opaque. It carries no data.
 */
public class WeltarenFadeInAnimation extends WeltarenAnimation {

	public WeltarenFadeInAnimation() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<WeltarenFadeInAnimation> CREATOR =
		    new Parcelable.Creator<WeltarenFadeInAnimation>() {

		        public WeltarenFadeInAnimation createFromParcel(Parcel in) {
		            return new WeltarenFadeInAnimation();
		        }

		        public WeltarenFadeInAnimation[] newArray(int size) {
		            return new WeltarenFadeInAnimation[size];
		        }
		    };

	/**
	 * Returns a new 300 ms alpha animation from 0 to 1 on each call, since an Animation keeps
	 * running state and should not be shared between views.
	 */
	public Animation fadeInAnimation() {
		AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(300);
		return fadeIn;
	}
}
