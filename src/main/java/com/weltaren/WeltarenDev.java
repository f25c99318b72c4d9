/*
 * Holds SDK-wide developer switches as static state; the mixed-content flag starts false and no
 * method here changes it.
 */
package com.weltaren;

/**
 * Developer options of the SDK.
 */
public class WeltarenDev {

    private static boolean allowMixedContentInWebviews = false;

    /**
     * Whether the SDK's WebViews load http content into https pages.
     */
    public static boolean getAllowMixedContentInWebviews() {
        return allowMixedContentInWebviews;
    }
}
