/*
 * EARLY is sent as 1, MIDDLE as 2 and LATE as 3, so declaration order matters.
 */
package com.weltaren;

/**
 * The stage the user has reached in the app, sent with ad requests as ordinal() + 1.
 */
public enum StageText {
    EARLY, MIDDLE, LATE
}
