/*
 * A LinearLayout whose background fades from opaque black at the given side to transparent at the
 * opposite one. LEFT runs the gradient left to right, and any other value runs it right to left.
 */
package com.weltaren.view.carousel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public class GradientLayout extends LinearLayout {

    enum Side {LEFT, RIGHT};
    
    public GradientLayout(Context context, Side side) {
        super(context);
        GradientDrawable.Orientation gradientOrientation = (side == Side.LEFT) ? GradientDrawable.Orientation.LEFT_RIGHT : GradientDrawable.Orientation.RIGHT_LEFT;
        GradientDrawable gradientDrawable = 
                new GradientDrawable(gradientOrientation,  new int[]{0xFF000000, Color.TRANSPARENT});
        gradientDrawable.setCornerRadius(0f);
        
        this.setBackgroundDrawable(gradientDrawable);
    }
    
}
