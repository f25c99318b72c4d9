/*
 * One static conversion: base64 text to bytes, bytes to a Bitmap, and the Bitmap to a
 * BitmapDrawable tied to the given Resources.
 */
package com.weltaren.sourcekit.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

/**
 * Turns base64-encoded image data (PNG, JPEG) into a Drawable; null when it does not decode.
 */
public class BitmapDecoder {

	public static Drawable decodeBase64Drawable(Resources resources, String base64Image) {
		// Malformed base64 makes Base64.decode throw IllegalArgumentException; null comes back
		// only for bytes that are not a readable image.
		byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
	}
}
