/*
 * Button whose background is two stacked ovals. The first layer fills the whole button and the
 * second is inset 5 pixels on each side, so the first shows as a ring around it. The colors come
 * from the constructor, and setOuterCircleColor repaints the first layer and reapplies the
 * background.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.widget.Button;

public class CircleButton extends Button {

	private ShapeDrawable outerCircle;
	private ShapeDrawable innerCircle;
	private LayerDrawable layers;

	public CircleButton(Context context, int xSize, int xColor, int innerCircleSize, int innerCircleColor, int outerCircleSize, int outerCircleColor) {
		super(context);

		setWillNotDraw(true);

		OvalShape innerCircleShape = new OvalShape();
		innerCircle = new ShapeDrawable(innerCircleShape);
		innerCircle.getPaint().setColor(innerCircleColor);

		OvalShape outerCircleShape = new OvalShape();
		outerCircle = new ShapeDrawable(outerCircleShape);
		outerCircle.getPaint().setColor(outerCircleColor);

		// Layer order matters: index 0, innerCircle, is drawn first and underneath, and index 1,
		// outerCircle, is drawn on top.
		Drawable[] circleLayers = { innerCircle, outerCircle };
		layers = new LayerDrawable(circleLayers);

		// Inset the second layer so the first one shows around it
		layers.setLayerInset(1, 5, 5, 5, 5);

		setCustomBackground(layers);
	}

	/**
	 * Set the color of the background circle layer.
	 * @param color
	 */
	public void setOuterCircleColor(int color) {
		// innerCircle is layer 0, the ring visible around the inset top layer, so this changes
		// that ring's color.
		innerCircle.getPaint().setColor(color);
		setCustomBackground(layers);
	}
	
	@SuppressLint("NewApi")
	private void setCustomBackground(LayerDrawable bgDrawable) {
		// setBackground exists only from API 16 (JELLY_BEAN), so older devices use
		// setBackgroundDrawable. The SuppressLint covers the newer call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			this.setBackground(bgDrawable);
		else
			this.setBackgroundDrawable(bgDrawable);
	}
}
