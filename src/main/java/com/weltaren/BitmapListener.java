/*
 * Callback for a bitmap load: the decoded image, or an error.
 */
package com.weltaren;

import android.graphics.Bitmap;

public interface BitmapListener {

    void onBitmapLoaded(Bitmap bitmap);

    void onBitmapError();
}
