/*
 * Reads facts about the host app from its Context and package manager: its label, package name and
 * version name, and whether the current foreground process belongs to it. isGoingBackToHostApp
 * relies on getForegroundPackageName, which scans the running processes, and getVersionName looks
 * up the host's own package through getPackageName.
 */
package com.weltaren.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.weltaren.Logger;

import java.util.List;

/**
 * Helpers for reading the host app data.
 */
@SuppressWarnings("deprecation")
public class AppInfo {

    public static String getAppLabel(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        int stringId = ai.labelRes;
        // A labelRes of 0 means the label is a plain string rather than a resource, or none, so
        // the package manager gives the plain label, or the package name when there is none.
        return stringId == 0 ? context.getPackageManager().getApplicationLabel(ai).toString() : context.getString(stringId);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppPackageName(Context ctx) {
        return ctx.getPackageName();
    }

    public static String getVersionName(Context ctx) {
        // The string "-1" is returned when the package manager does not know the host package, so
        // callers get a value instead of an exception.
        final String VERSION_NOT_FOUND = "-1";
        String versionName = VERSION_NOT_FOUND;
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(getPackageName(ctx), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName; // default value
        }
        return versionName;
    }

    public static boolean isGoingBackToHostApp(Activity activity) {
        String packageName = activity.getPackageName();

        String firstPkg = getForegroundPackageName(activity);
        // A null or empty foreground package counts as not the host, so having no foreground
        // process gives false.
        if (!TextUtils.isEmpty(firstPkg) && firstPkg.equals(packageName))
            return true;

        return false;
    }

    public static String getForegroundPackageName(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        // The first process with foreground importance wins, and only the first package in its
        // list is reported; with no foreground process, null is returned.
        for (ActivityManager.RunningAppProcessInfo appInfo : appProcesses) {
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Logger.logMessage("isGoingBackToHostApp | foreground appInfo: " + appInfo.pkgList[0].toString(), 0);
                return appInfo.pkgList[0];
            }
        }

        return null;
    }
}
