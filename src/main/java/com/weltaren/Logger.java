/*
 * Writes SDK log lines to Android's log, tagged with the class that called the logger, and only
 * when Weltaren.verbose is set. logException and logObject turn their input into text and pass it
 * to logMessage.
 */
package com.weltaren;

import android.text.TextUtils;
import android.util.Log;

public class Logger {
    public static void logException(Exception exception, int level) {
        // An exception with no message gives null text, which logMessage drops.
        logMessage(exception.getLocalizedMessage(), level);
    }

    public static void logObject(Object content, int level) {
        try {
            logMessage(String.valueOf(content), level);
        } catch (Exception e) {
            logMessage("Logged argument is of unexpected type.", 0);
        }
    }

    public static void logMessage(String content, int level) {
        // Nothing is logged unless Weltaren.verbose is set. Empty messages are always dropped.
        if (!Weltaren.verbose || TextUtils.isEmpty(content)) {
            return;
        }

        String loggingClass = getCallerClassName();

        // level 0: debug, level 1: info
        if ((level == 0) || (level == 1)) {
            switch (level) {

                case 0:
                    if (isDebugLogging()) {
                        Log.d(loggingClass, content);
                    }
                    break;

                case 1:
                    Log.d(loggingClass, content);
                    break;

                default:
                    break;
            }
        } else {
            Log.e(loggingClass, "Log level unkown. Please choose level according to WeltarenLog values.");
        }
    }

    private static boolean isDebugLogging() {
        return true;
    }

    /**
     * Walks the current stack from index 1 and returns the first class that is not Logger and does
     * not start with java.lang.Thread, or an empty tag when none is found.
     */
    private static String getCallerClassName() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        for (int i = 1; i < stElements.length; i++) {
            StackTraceElement ste = stElements[i];

            if (!ste.getClassName().equals(Logger.class.getName()) && ste.getClassName().indexOf("java.lang.Thread") != 0) {
                return ste.getClassName();
            }
        }
        return "";
    }
}
