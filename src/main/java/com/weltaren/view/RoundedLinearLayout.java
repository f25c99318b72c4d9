/*
 * Gives a LinearLayout a solid background whose rounded corners are chosen by a bit mask: 1 is
 * top-left, 2 top-right, 4 bottom-right and 8 bottom-left. The shape drawable is kept, so its
 * colour can be changed later and the drawable set again as the background.
 */
package com.weltaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.widget.LinearLayout;

import java.util.Arrays;

public class RoundedLinearLayout extends LinearLayout
{
	private ShapeDrawable backgroundDrawable;

	public RoundedLinearLayout(Context context, int bgColor, int roundCornersMask, int roundRadius)
	{
		super(context);
		setWillNotDraw(true);
		// RoundRectShape takes eight values, an x and a y radius per corner; mask 3 with radius 10
		// gives {10,10,10,10,0,0,0,0}, which rounds only the top two corners.
		float[] outerRadii = Arrays.copyOf(buildRadii(roundCornersMask, roundRadius), 8); // starting from top left going to top right, bottom right, and finally bottom left in order
		RoundRectShape rrs = new RoundRectShape(outerRadii, null, null);
		backgroundDrawable = new ShapeDrawable(rrs);
		backgroundDrawable.getPaint().setColor(bgColor);

		setCustomBackgroundShape(backgroundDrawable);
	}

	@SuppressLint("NewApi")
	private void setCustomBackgroundShape(ShapeDrawable shapeDrawable)
	{
		// setBackground exists from Jelly Bean on; older versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(shapeDrawable);
		else
			setBackgroundDrawable(shapeDrawable);
	}

	private float[] buildRadii(int roundCornersMask, int roundRadius)
	{
		float[] outerRadii = new float[8]; // starting from top left going to top right, bottom right, and finally bottom left in order

		if (hasFlag(roundCornersMask, 1))
		{
			outerRadii[0] = roundRadius;
			outerRadii[1] = roundRadius;
		}

		if (hasFlag(roundCornersMask, 2))
		{
			outerRadii[2] = roundRadius;
			outerRadii[3] = roundRadius;
		}

		if (hasFlag(roundCornersMask, 4))
		{
			outerRadii[4] = roundRadius;
			outerRadii[5] = roundRadius;
		}

		if (hasFlag(roundCornersMask, 8))
		{
			outerRadii[6] = roundRadius;
			outerRadii[7] = roundRadius;
		}

		return outerRadii;
	}

	private boolean hasFlag(int userInput, int flag)
	{
		// Any overlapping bit counts, so mask 15 rounds all four corners and mask 0 rounds none.
		return (userInput & flag) > 0;
	}

	public void setCustomColorAndRequestSetBackground(int finalBgColor)
	{
		backgroundDrawable.getPaint().setColor(finalBgColor);
		setCustomBackgroundShape(backgroundDrawable);
	}
}
