/*
 * Plain value holder whose final package-level fields ImageLoader reads; a positive max on either
 * side also turns on adjustViewBounds.
 */
package com.weltaren.images;

/**
 * Bounds for a loaded image in pixels; 0 leaves a bound open, so (0, 0, 0, 0) shows the image as
 * it was decoded.
 */
public class ImageOptions {

	final int minWidth;
	final int minHeight;
	final int maxWidth;
	final int maxHeight;

	public ImageOptions(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}
}
