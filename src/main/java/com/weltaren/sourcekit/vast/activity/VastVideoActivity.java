/*
 * Full-screen variant of BaseVastActivity that fills in its hooks: the player area is the whole
 * display in pixels, the layout fills its parent, and the background is opaque black.
 */
package com.weltaren.sourcekit.vast.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

public class VastVideoActivity extends BaseVastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    Point getScreenSize() {
        // Display metrics are in physical pixels, so a 1080x1920 portrait screen yields
        // Point(1080, 1920).
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        return new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    @Override
    RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    int getBackgroundColor() {
        // ARGB with alpha FF, so fully opaque black behind the player.
        return 0xFF000000;
    }
}
