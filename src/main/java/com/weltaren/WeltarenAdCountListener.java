/*
 * Per-request result of an ad count: the total, or an error.
 */
package com.weltaren;

public interface WeltarenAdCountListener {

    void onError(WeltarenError error);

    void onCount(int count);

}
