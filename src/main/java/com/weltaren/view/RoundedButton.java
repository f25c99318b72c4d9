/*
 * Button whose background is a rounded rectangle of one color, optionally layered over a second
 * rounded shape of a fixed color that serves as a shadow.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.widget.Button;

@SuppressLint("NewApi")
public class RoundedButton extends Button {
    /**
     * Kept so setBackgroundColor can recolor the rounded shape in place.
     */
    private ShapeDrawable background;

    public RoundedButton(Context context, int bgColor, int roundRadius,
            boolean withShadow, int shadowSize) {
        super(context);
        setWillNotDraw(true);

        // RoundRectShape takes an x and a y radius for each of the four corners, so eight equal
        // entries give evenly rounded corners.
        float[] outerRadii = new float[] { roundRadius, roundRadius,
                roundRadius, roundRadius, roundRadius, roundRadius,
                roundRadius, roundRadius };

        RoundRectShape rrs = new RoundRectShape(outerRadii, null, null);
        background = new ShapeDrawable(rrs);
        background.getPaint().setColor(bgColor);

        ShapeDrawable shadowDrawable = new ShapeDrawable(rrs);
        shadowDrawable.getPaint().setColor(-862348903);
        // Layer order sets drawing order: the shadow shape is drawn first and the colored shape on
        // top of it.
        Drawable[] drawableLayers = new Drawable[] { shadowDrawable, background };
        LayerDrawable layersDrawable = new LayerDrawable(drawableLayers);
        layersDrawable.setLayerInset(0, shadowSize, shadowSize, shadowSize, shadowSize);
        layersDrawable.setLayerInset(1, 0, 0, shadowSize, shadowSize);

        if (withShadow) {
            setCustomBackground(layersDrawable);
        } else {
            setCustomBackground(background);
        }
    }

    /**
     * setBackground exists only from API 16 (Jelly Bean); older versions take
     * setBackgroundDrawable, and the version check guards the newer call.
     */
    private void setCustomBackground(Drawable bgDrawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(bgDrawable);
        } else {
            setBackgroundDrawable(bgDrawable);
        }
    }

    /**
     * Recolors only the shape's paint instead of replacing the background, so the rounded corners
     * and any shadow layer stay; invalidate redraws the button.
     */
    @Override
    public void setBackgroundColor(int color) {
        background.getPaint().setColor(color);
        invalidate();
    }
}
