package com.weltaren;

/**
 * Class containing global configurations for the exit-dialog popup in videos.
 */
public class ExitDialogSettings {
    /**
     * Process-wide setting that defaults to true and applies to every video.
     */
    private static boolean shouldClickDisableExitDialog = true;

    /**
     * Sets whether a click in the exit-dialog should disable the exit-dialog.
     */
    public static void setShouldClickDisableExitDialog(boolean shouldClickDisableExitDialog) {
        ExitDialogSettings.shouldClickDisableExitDialog = shouldClickDisableExitDialog;
    }

    public static boolean isShouldClickDisableExitDialog() {
        return shouldClickDisableExitDialog;
    }
}
