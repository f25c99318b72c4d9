/*
 * One static entry point. It applies the placeholder and size bounds to the view and notes whether
 * the image file already existed. It then hands the URL to AssetCache, sets the bitmap it
 * delivers, and tells the listener along with that earlier cache flag.
 */
package com.weltaren.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.weltaren.BitmapListener;
import com.weltaren.util.AssetCache;
import com.weltaren.util.NetworkUtils;

import java.io.File;

/**
 * Loads an image URL into an ImageView through the SDK's temporary bitmap cache. The bitmap is
 * set on the view on the main thread.
 */
public class ImageLoader {

	/**
	 * @param placeholderResId shown until the image arrives; 0 for none
	 * @param listener told once the bitmap is set; may be null
	 * @param options bounds of the view; may be null
	 */
	public static void load(final ImageView imageView, final String url, int placeholderResId, final ImageLoadListener listener, final ImageOptions options) {
		// The placeholder is set before the URL check, so an empty URL leaves the placeholder
		// showing and nothing is fetched.
		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		}
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (options != null) {
			imageView.setMinimumWidth(options.minWidth);
			imageView.setMinimumHeight(options.minHeight);
			if (options.maxWidth > 0 || options.maxHeight > 0) {
				imageView.setAdjustViewBounds(true);
				// A 0 bound becomes Integer.MAX_VALUE so only the given side limits the view; for
				// example, maxWidth 300 with maxHeight 0 caps the width alone.
				imageView.setMaxWidth(options.maxWidth > 0 ? options.maxWidth : Integer.MAX_VALUE);
				imageView.setMaxHeight(options.maxHeight > 0 ? options.maxHeight : Integer.MAX_VALUE);
			}
		}
		Context context = imageView.getContext();
		String fileName = NetworkUtils.getLastPathSegment(url);
		// This is checked before the fetch, so loadedFromCache tells whether the file named by the
		// URL's last path segment was already on disk when this load began.
		final boolean cached = new File(context.getFilesDir(), "tmpBitmapResources" + File.separator + fileName).exists();
		AssetCache.getAndCacheTempBitmap(context, url, fileName, new BitmapListener() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				imageView.setImageBitmap(bitmap);
				if (listener != null) {
					listener.onImageLoaded(imageView, bitmap, url, cached);
				}
			}

			@Override
			public void onBitmapError() {
			}
		}, null);
	}
}
