/*
 * Single callback from ImageLoader, made after setImageBitmap; it passes back the view, the bitmap
 * and the URL, so one listener can serve many views.
 */
package com.weltaren.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Told when ImageLoader has set a bitmap on its view; loadedFromCache is true when the image came
 * from the SDK's file cache rather than the network.
 */
public interface ImageLoadListener {

	void onImageLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
