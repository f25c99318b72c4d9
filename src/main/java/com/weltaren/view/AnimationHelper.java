/*
 * Runs two kinds of view animation: a scale pulse driven by an ObjectAnimator, and a translate
 * slide that moves a view from a pixel offset back to where layout placed it. The slide can report
 * its end through AnimationEndListener. startSlide is a listener-free shortcut into
 * startSlideWithListener, and the IntensityLevel enum supplies the pulse's target scale.
 */
package com.weltaren.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationHelper {

    /**
     * Scales the view toward the intensity's factor and back in 750 ms half-cycles, after waiting
     * startOffset ms. Nothing runs for a null view or below API 11 (HONEYCOMB).
     */
    protected static void startPulse(View view, IntensityLevel intensity, boolean loop,
                                     long timeMillis, long startOffset) {

        if (view == null) {
            return;
        }

        // Property animators need API 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Each holder has only one value, so the animator runs from the view's current scale
            // to the target, for example from 1.0 to 1.05 for STRONG.
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                    PropertyValuesHolder.ofFloat("scaleX", intensity.getScaleX()),
                    PropertyValuesHolder.ofFloat("scaleY", intensity.getScaleY()));
            animator.setDuration(750L);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());

            // Without loop, timeMillis sets the repeats: 3000 ms gives 3000 / 750 = 4 repeats, so
            // five passes in all, with REVERSE alternating up and down. Any timeMillis under 750
            // gives 0 repeats and a single pass.
            int repeatCount = loop ? ValueAnimator.INFINITE : (int) (timeMillis / 750L);
            animator.setRepeatCount(repeatCount);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setStartDelay(startOffset);
            animator.start();
        }
    }

    protected static void startSlide(View view, long duration, int deltaX, int deltaY,
                                     int startDelay) {
        startSlideWithListener(view, duration, deltaX, deltaY, null, startDelay);
    }

    protected static void startSlideWithListener(final View view,
                                                 long duration, int deltaX, int deltaY, final AnimationEndListener animationListener, final int offset) {
        // Starts at (deltaX, deltaY) pixels away from the view's place and ends at zero offset, so
        // the view slides in to where layout put it.
        final Animation animation = new TranslateAnimation(Animation.ABSOLUTE, deltaX, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, deltaY, Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setDuration(duration);
        animation.setInterpolator(new LinearInterpolator());

        // Holds the end state, zero offset, once the animation finishes.
        animation.setFillAfter(true);

        // A negative offset leaves the start offset unset, so the slide begins as soon as it is
        // started.
        if (offset >= 0) {
            animation.setStartOffset(offset);
        }

        if (animationListener != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationListener.onFinished();
                }
            });
        }

        // Starting is posted to the main looper, so callers on any thread get the animation
        // started on the UI thread. It begins on a later loop pass, not inside this call.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable task = new Runnable() {

            @Override
            public void run() {
                if (view != null) {
                    view.startAnimation(animation);
                }
            }
        };

        handler.post(task);
    }

    /**
     * Notified from the slide's onAnimationEnd, and only when a listener is passed to
     * startSlideWithListener.
     */
    protected interface AnimationEndListener {

        void onFinished();
    }

    /**
     * Both axes use the same factor: 1.01 for WEAK and 1.05 for STRONG.
     */
    protected enum IntensityLevel {
        WEAK,
        STRONG;

        public float getScaleX() {
            return (this == WEAK) ? 1.01F : 1.05F;
        }

        public float getScaleY() {
            return (this == WEAK) ? 1.01F : 1.05F;
        }
    }
}
