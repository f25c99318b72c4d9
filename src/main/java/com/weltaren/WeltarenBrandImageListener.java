package com.weltaren;

/**
 * Adds nothing to BitmapListener; it exists only as a separate type name.
 */
public interface WeltarenBrandImageListener extends BitmapListener {
}
