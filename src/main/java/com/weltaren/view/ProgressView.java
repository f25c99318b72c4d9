/*
 * Shows progress as a coloured bar whose width is that percentage of the screen width.
 */
package com.weltaren.view;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ProgressView extends FrameLayout {

	/**
	 * Shared by all instances and incremented once per instance, so each bar gets a different id.
	 */
	private static int nextId = 1;
	private Context context;
	private int viewId;
	private LinearLayout bar;

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		this.viewId = nextId;
		nextId++;

		bar = new LinearLayout(this.context);
		bar.setBackgroundColor(0xff00ffc6);
		bar.setId(viewId);

		this.addView(bar);
		setProgress(0);
	}

    public void setProgress(int progress) {

        // The context must be an Activity for the cast below. Example: on a 1080 px wide screen,
        // progress 40 gives a 432 px bar. The bar already has layout params because addView gave
        // it default ones.
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int orientationDependantWidth = (int)( ((float)outMetrics.widthPixels) * (float)(progress / 100.0));
        bar.getLayoutParams().width = orientationDependantWidth;
        bar.requestLayout();
        invalidate();
    }
}
