/*
 * Callback contract that delivers three separate integer counts and reports failures as
 * WeltarenError values.
 */
package com.weltaren;

public interface WeltarenCountListener {
    void onOffersCount(int count);

    void onPopupCount(int count);

    void onWeltarenProCount(int count);

    void onError(WeltarenError error);
}
