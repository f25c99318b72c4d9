/*
 * Each constant carries the lowercase string the request sends, so LANDSCAPE goes out as
 * landscape.
 */
package com.weltaren;

/**
 * The orientation a video ad is requested in; getVal() is sent with the request.
 */
public enum VideoOrientation {
    PORTRAIT("portrait"), LANDSCAPE("landscape");

    private final String val;

    VideoOrientation(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
