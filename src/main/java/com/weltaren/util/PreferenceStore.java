/*
 * Opens the SDK's private SharedPreferences file by one fixed name, so every caller reads and
 * writes the same store.
 */
package com.weltaren.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one SharedPreferences file the SDK keeps its values in (app token, client id, consent,
 * APK download ids).
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "weltaren_prefs";

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
