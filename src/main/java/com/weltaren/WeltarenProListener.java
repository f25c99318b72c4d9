package com.weltaren;

import com.weltaren.model.WeltarenProObj;

/**
 * Per-request callback for a Weltaren Pro ad: onReady with the data object, or onError.
 */
public interface WeltarenProListener {
    void onReady(WeltarenProObj weltarenProObj);

    void onError(WeltarenError error);
}
