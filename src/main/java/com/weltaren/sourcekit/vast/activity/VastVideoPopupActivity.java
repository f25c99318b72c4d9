/*
 * Popup variant of BaseVastActivity that sizes the player to three quarters of the display in each
 * dimension, centres it, and leaves the surroundings transparent. The popup size is kept in two
 * fields set in onCreate and then read by the size and layout hooks. The global Weltaren event
 * listener, when one is set, is told when the popup opens and when it closes.
 */
package com.weltaren.sourcekit.vast.activity;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.weltaren.Weltaren;
import com.weltaren.WeltarenEventListener;

public class VastVideoPopupActivity extends BaseVastActivity {

    /**
     * Zero until onCreate runs, so the size hooks are only meaningful after it.
     */
    private int popupWidth;
    private int popupHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WeltarenEventListener generalEventListener = Weltaren.getEventListener();
        // A listener may not be registered, so each notification is skipped when it is null.
        if (generalEventListener != null) {
        	generalEventListener.onShowVidget();
        }
        
        // Sizes are set before super.onCreate so they already hold real values when base-class
        // setup runs.
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The int cast truncates, e.g. a 1080x1920 display gives an 810x1440 popup.
        popupWidth = (int)(displayMetrics.widthPixels * 0.75);
        popupHeight = (int)(displayMetrics.heightPixels * 0.75);

        super.onCreate(savedInstanceState);
    }

    @Override
    Point getScreenSize() {
        return new Point(popupWidth, popupHeight);
    }

    @Override
    RelativeLayout.LayoutParams createLayoutParams() {
        final RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        // Centres the popup box, leaving a 12.5% margin on each side of each axis.
        popupParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        return popupParams;
    }

    @Override
    int getBackgroundColor() {
        return Color.TRANSPARENT;
    }

	@Override
	protected void onClose() {
		// The base close handling runs first, and only then is the listener notified.
		super.onClose();
		
		WeltarenEventListener generalEventListener = Weltaren.getEventListener();
        if (generalEventListener != null) {
        	generalEventListener.onCloseVidget();
        }
	}
    
}
