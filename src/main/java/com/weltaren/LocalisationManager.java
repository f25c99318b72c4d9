/*
 * Supplies user-facing strings, looking first in a loaded JSON config and falling back to built-in
 * English defaults. formatString fills numbered placeholders such as {0} into a looked-up string.
 * localisePriceTerm maps the three known price terms to their localised text. The defaults map is
 * rebuilt by loadLocalisation and created on demand by getString.
 */
package com.weltaren;

import android.content.Context;

import com.weltaren.util.CacheDirResolver;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalisationManager {

    private static HashMap<String, String> localisedStrings;
    private static JSONObject loadedConfig;

    /**
     * Resets the default strings and then calls the listener before returning, so the caller
     * continues synchronously; loadedConfig is not changed here.
     */
    public static void loadLocalisation(Context context, LoadedListener listener) {

        loadDefaultStrings();

        String cacheDir = CacheDirResolver.resolveCacheDir(context);
        String packageName = context.getPackageName();

        String finalLocalUrl = WeltarenConfig.getLocalisationBaseUrl() + cacheDir + "/" + packageName + "/"
                + Weltaren.getVersion();

        listener.onLocalisationLoaded();

    }

    /**
     * Replaces every occurrence of each {i} with the i-th value; with "Earn {0} {1} Now!" and the
     * values "50" and "coins", the result is "Earn 50 coins Now!". If a replacement throws, the
     * exception is logged and the string as built so far is returned.
     */
    public static String formatString(String key, String defaultValue, String... dataValueStrings) {

        String localisedString = getStringOrDefault(key, defaultValue);

        try {
            for (int i = 0; i < dataValueStrings.length; i++) {

                // Braces are special in regular expressions, so the placeholder goes through
                // Pattern.quote to be matched as plain text.
                String placeholder = "{".concat(String.valueOf(i)).concat("}");
                // The value is quoted, so a "$" or "\" in it is put in as it stands.
                localisedString = localisedString.replaceAll(Pattern.quote(placeholder), Matcher.quoteReplacement(dataValueStrings[i]));

            }
        } catch (Exception e) {
            Logger.logException(e, 0);

        }

        return localisedString;

    }

    /**
     * Returns the config value when a config is loaded and has the key, and defaultValue when no
     * config is loaded. When the config lacks the key, JSONObject.getString throws, and the
     * built-in default for the key is returned instead of defaultValue; that is null for keys not
     * in the defaults.
     */
    public static String getStringOrDefault(String key, String defaultValue) {

        try {

            if ((loadedConfig != null) && (loadedConfig.getString(key) != null)) {
                return loadedConfig.getString(key);
            }

            return defaultValue;
        } catch (JSONException e) {
            Logger.logException(e, 0);
            return getString(key);

        }
    }

    /**
     * Replaces the map on every call, so all entries come from this list; {0} and {1} in the
     * reward texts are filled in by formatString.
     */
    private static void loadDefaultStrings() {

        localisedStrings = new HashMap<String, String>();

        localisedStrings.put("DOWNLOADING_POPUP_MSG", "Downloading...");
        localisedStrings.put("INCENT_ACCEPT_BUTTON", "Earn");
        localisedStrings.put("OW_MENU_PRIVACY", "Privacy");
        localisedStrings.put("OW_MENU_TERMS", "Terms Of Service");
        localisedStrings.put("NON_INCENT_ACCEPT_BUTTON", "Install");
        localisedStrings.put("OPTOUT_DIAG_TEXT_ANDROID",
                "Your device is not Ads enabled. Please go to Google Settings -> Ads and enable ad tracking.");
        localisedStrings.put("OPTOUT_DIAG_TITLE", "Mobile ad tracking");
        localisedStrings.put("OW_OFFER_ITEM_PTERM_FREE", "Free");
        localisedStrings.put("OW_OFFER_ITEM_PTERM_PAID", "Paid");
        localisedStrings.put("OW_OFFER_ITEM_PTERM_SUBSCRIPTION", "Subscription");

        localisedStrings.put("OW_NO_OFFERS", "Sorry, no offers available. Please try again later.");
        localisedStrings.put("OW_MENU_SUPPORT", "Support");
        localisedStrings.put("OW_MENU_OFFERS", "Offers");

        localisedStrings.put("OPTOUT_DIAG_OK", "Ok");

        localisedStrings.put("INCENT_SQUARE_AD_WIDE_LAYOUT_ACCEPT_BUTTON", "Earn {0} {1} Now!");
        localisedStrings.put("INCENT_SQUARE_AD_LONG_LAYOUT_REWARD_TEXT", "Earn {0} {1} Now!");
        localisedStrings.put("INCENT_SQUARE_AD_LONG_LAYOUT_ACCEPT_BUTTON", "Earn Now!");
        localisedStrings.put("INCENT_SQUARE_AD_SQUARE_LAYOUT_ACCEPT_BUTTON", "Earn {0} {1} Now!");

        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_DOWNLOAD", "Downloading");
        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_IN_PROGRESS", "Pending");
        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_INSTALL", "Install");
        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_CPE_TERM", "Play");
        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_PTERM_FREE", "Free");
        localisedStrings.put("OW_OFFER_DESCRIPTION_APK_PTERM_PAID", "Paid");
        localisedStrings.put("OW_OFFER_DESCRIPTION_OPEN", "Open");
        localisedStrings.put("CAROUSEL_INSTALL_BUTTON", "INSTALL");

    }

    /**
     * Builds the defaults if they are not loaded yet; returns null for a key that is not in the
     * list.
     */
    public static String getString(String key) {
        if (localisedStrings == null) {
            loadDefaultStrings();
        }
        return localisedStrings.get(key);
    }

    /**
     * Compares ignoring case, so "FREE" gives the Free text; any other term is returned unchanged.
     * The argument must be non-null because it is lowercased.
     */
    public static String localisePriceTerm(String originalPriceTerm) {
        if (originalPriceTerm.toLowerCase().equals("Free".toLowerCase())) {
            return getStringOrDefault("OW_OFFER_ITEM_PTERM_FREE", getString("OW_OFFER_ITEM_PTERM_FREE"));
        } else if (originalPriceTerm.toLowerCase().equals("Paid".toLowerCase())) {

            return getStringOrDefault("OW_OFFER_ITEM_PTERM_PAID", getString("OW_OFFER_ITEM_PTERM_PAID"));
        } else if (originalPriceTerm.toLowerCase().equals("Subscription".toLowerCase())) {
            return getStringOrDefault("OW_OFFER_ITEM_PTERM_SUBSCRIPTION", getString("OW_OFFER_ITEM_PTERM_SUBSCRIPTION"));
        }

        return originalPriceTerm;
    }

    public static interface LoadedListener {
        public void onLocalisationLoaded();
    }
}
