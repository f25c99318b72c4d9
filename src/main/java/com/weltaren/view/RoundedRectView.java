/*
 * View that paints a white, filled rounded rectangle with 20 px corner radii at bounds fixed in
 * the constructor.
 */
package com.weltaren.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class RoundedRectView extends View {
    private Paint paint;
    /**
     * The bounds are in the view's own coordinates and do not follow the view's measured size.
     */
    private RectF bounds;

    public RoundedRectView(Context context, float left, float top, float right, float bottom) {
        super(context);
        initShape(left, top, right, bottom);
    }

    private void initShape(float left, float top, float right, float bottom) {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        bounds = new RectF(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(bounds, 20, 20, paint);
        super.onDraw(canvas);
    }
}
