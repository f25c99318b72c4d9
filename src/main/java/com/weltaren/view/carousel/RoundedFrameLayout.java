/*
 * A FrameLayout with a rounded white background from ImageDrawables, used by CarouselPageView
 * behind the icon. The float radius is truncated to an int before use.
 */
package com.weltaren.view.carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.widget.FrameLayout;

import com.weltaren.util.ImageDrawables;

public class RoundedFrameLayout extends FrameLayout {

	public RoundedFrameLayout(Context context, float radius) {
		super(context);

		this.setBackgroundColor(Color.TRANSPARENT);
		
		LayerDrawable roundRectButtonDrawable = ImageDrawables
				.createRoundedLayerDrawable(Color.TRANSPARENT,
						Color.TRANSPARENT, 0xFFFFFFFF, (int) radius);
		this.setBackgroundDrawable(roundRectButtonDrawable);
	}
}
