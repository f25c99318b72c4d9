/*
 * Recognizes Play Store links, checks whether the store app is installed, and converts between a
 * store URL and an app package id. extractPackageIdFromUrl reads the id query parameter, and
 * buildPlayStoreUrl puts it back into the details URL.
 */
package com.weltaren.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PlayStoreUtils {

    /**
     * isPlayStoreUrl
     * @param url - the click url
     * @return true if the input url is of the google-play uri structre. else, returns false
     */
    public static boolean isPlayStoreUrl(String url) {
        if (url.startsWith("https://play.google.com/store/apps/details")) {
            return true;
        }

        Uri uri = Uri.parse(url);
        String uriScheme = uri.getScheme();

        if ("market".equals(uriScheme)) {
            return true;
        }

        return false;
    }

    /**
     * isGooglePlayStoreInstalled
     * @param ctx application ctx
     * @return TRUE if the google play store app already installed. Otherwise, returns false.
     */
    @SuppressLint("WrongConstant")
    public static boolean isPlayStoreInstalled(Context ctx) {
        final String GooglePlayStorePackageNameOld = "com.google.market";
        final String GooglePlayStorePackageNameNew = "com.android.vending";

        PackageManager pm = ctx.getPackageManager();

        if (pm == null) {
            return false;
        }

        // This flag also returns packages that were uninstalled but kept their data directories,
        // so a store app removed that way can still count as installed.
        List<PackageInfo> packagesList = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        if (null == packagesList) {
            return false;
        }

        for (PackageInfo pi : packagesList) {
            if (TextUtils.isEmpty(pi.packageName)) {
                continue;
            }

            if (pi.packageName.equals(GooglePlayStorePackageNameOld) ||
                pi.packageName.equals(GooglePlayStorePackageNameNew)) {
                return true;
            }
        }

        return false;
    }

    public static String extractPackageIdFromUrl(String storeUrl) {
        if (TextUtils.isEmpty(storeUrl)) {
            return "";
        }

        int questionMarkPos = storeUrl.indexOf("?");
        if (questionMarkPos == -1) { // no params
            return "";
        }

        String params = storeUrl.substring(questionMarkPos + 1);

        // Pairs are checked in order. For example, "?id=com.example.app&hl=en" gives
        // "com.example.app", while "?ref&id=com.example.app" gives "" because "ref" has no '=' and
        // any pair that does not split into two parts ends the search. "id=" also splits into one
        // part and gives "".
        String[] paramsArr = params.split("&");
        for (String singleParam : paramsArr) {
            String[] paramKeyVal = singleParam.split("=");
            if (paramKeyVal.length != 2) { // invalid key-val pair
                return "";
            }

            String key = paramKeyVal[0];
            String val = paramKeyVal[1];

            if (TextUtils.isEmpty(key)) { // invalid key
                continue;
            }

            if (key.equals("id")) {
                if (TextUtils.isEmpty(val)) {
                    return "";
                } else {
                    return val;
                }
            }
        }

        return "";
    }

    public static String buildPlayStoreUrl(String packageName) {
        // The package name is appended as it stands, with no URL encoding.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }
}
