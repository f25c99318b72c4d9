/*
 * Pairs a Bitmap with the name of its file. setBitmap changes only the bitmap, while
 * setBitmapAndFileName replaces both together.
 */
package com.weltaren.view;

import android.graphics.Bitmap;

/**
 * Helper to store a bitmap and its filename.
 */
public class BitmapHolder {

	private Bitmap bitmap;

	private String fileName;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setBitmapAndFileName(Bitmap bitmap, String fileName) {
		this.bitmap = bitmap;
		this.fileName = fileName;
	}
	
	public String getFileName() {
		if ( fileName != null)
			return fileName;
		
		return null;
	}
}
