package com.weltaren;

import android.graphics.Bitmap;

/**
 * Gets the brand image that WeltarenProAd.getBrandImage downloads for the app's own dialog.
 */
public interface WeltarenBrandImageListener extends BitmapListener {

    void onBrandImageLoaded(Bitmap bitmap);

    void onBrandImageError();
}
