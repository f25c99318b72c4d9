/*
 * Draws a rectangular stroke over a FrameLayout's area, in a color and width fixed at
 * construction.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws a border around its bounds.
 */
public class BorderFrameLayout extends FrameLayout {

	private Paint borderPaint;
	private int borderColor;
	private int borderWidth;

	public BorderFrameLayout(Context context, int color, int strokeWidth) {
		super(context);
		borderPaint = new Paint();
		borderColor = color;
		borderWidth = strokeWidth;
		// FrameLayout skips onDraw by default, so this is needed for the border to be drawn at
		// all.
		setWillNotDraw(false);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        
        Rect r = canvas.getClipBounds();
        // The rectangle runs from (1, 1) to one pixel inside the right and bottom clip edges, so a
        // 2-pixel stroke centred on the line stays inside the view.
        r = new Rect(1, 1, r.right - 1, r.bottom - 1);
        
        canvas.drawRect(r, borderPaint);
    }
}
