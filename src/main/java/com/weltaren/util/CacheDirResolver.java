/*
 * Static helpers that read device facts for ad requests from Build, system services, settings and
 * resources; every call reads afresh and nothing is cached. The identifier getters first check the
 * needed permission through PermissionHelper and return null rather than throw.
 */
package com.weltaren.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.webkit.WebSettings;

import com.weltaren.Logger;
import com.weltaren.PermissionHelper;

import java.util.List;
import java.util.Locale;

/**
 * Device information for ad requests. Identifiers that need a permission the app does not hold
 * are null.
 */
@SuppressWarnings("deprecation")
public class CacheDirResolver {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Mobile country and network code of the current operator, or null when there is none.
     */
    public static Pair<Integer, Integer> getMccMnc(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty operator string means no registered network; it fails the length check below.
        String operator = telephonyManager == null ? null : telephonyManager.getNetworkOperator();
        if (operator == null || operator.length() < 4) {
            return null;
        }
        try {
            // The first three digits are the MCC and the rest the MNC, e.g. "310260" gives (310,
            // 260); leading zeros are lost, so an MNC of "01" becomes 1.
            return new Pair<Integer, Integer>(Integer.parseInt(operator.substring(0, 3)), Integer.parseInt(operator.substring(3)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static List<PackageInfo> getInstalledPackages(Context context) {
        return context.getPackageManager().getInstalledPackages(0);
    }

    /**
     * Linear scan of a list such as getInstalledPackages returns; an empty or null name, or a null
     * list, gives false.
     */
    public static boolean isPackageInstalled(String packageName, List<PackageInfo> installedPackages) {
        if (TextUtils.isEmpty(packageName) || installedPackages == null) {
            return false;
        }
        for (PackageInfo packageInfo : installedPackages) {
            if (packageName.equals(packageInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static String getUserAgent(Context context) {
        try {
            // If the WebView default agent cannot be read, the JVM's http.agent property is
            // returned instead, which may itself be null.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            Logger.logException(e, 0);
            return System.getProperty("http.agent");
        }
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceLanguage(Context context) {
        return getLanguage(context);
    }

    public static boolean isTablet(Activity activity) {
        // Masking keeps only the size bits of screenLayout; large and xlarge count as a tablet,
        // normal and small do not.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isEmulator() {
        // A heuristic on build strings; any single match counts as an emulator.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static int getScreenPpi(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // densityDpi is the density bucket the system scales by, not the measured pixel density of
        // the panel.
        return metrics.densityDpi;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceId(Activity activity) {
        // Without READ_PHONE_STATE the telephony call is skipped and null returned; an exception
        // from the call also gives null.
        if (!PermissionHelper.isPermissionStringGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        try {
            return ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Logger.logException(e, 0);
            return null;
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Activity activity) {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Activity activity) {
        if (!PermissionHelper.isPermissionStringGranted(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
            return null;
        }
        // The Wi-Fi service comes from the application context; a missing service gives null.
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo().getMacAddress();
    }

    /**
     * The name of the app's cache folder, a path segment of the localisation URL.
     */
    public static String resolveCacheDir(Context context) {
        // Only the last path segment, e.g. "cache" for a path ending in /cache, not the full path.
        return context.getCacheDir().getName();
    }
}
