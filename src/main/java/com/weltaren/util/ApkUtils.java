package com.weltaren.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.weltaren.ErrorReporter;
import com.weltaren.Logger;

/**
 * Helpers for downloaded APK files: reading their package name, finding them through the
 * DownloadManager, and checking them against the package an ad declared.
 */
public class ApkUtils {

    /**
     * returns the packageName of a specified apk file path
     * @param context app context
     * @param apkFilePath path of an apk file
     * @return the package name of the apk file, or an empty string if it can't be read.
     */
    public static String getApkPackageName(Context context, String apkFilePath) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 asks only for basic package info. The archive is parsed without being installed,
        // and null comes back when the file is not a readable APK.
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFilePath, 0);
        if (packageInfo == null) { // apk could not be parsed
            return "";
        }
        return packageInfo.packageName;
    }

    /**
     * returns the local uri of a download id, from the download manager
     * @param context app context
     * @param downloadedAppId the download manager id of the download
     * @return the local uri of the download, or null
     */
    public static Uri getApkDownloadUri(Context context, long downloadedAppId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadedAppId);
        Cursor c = downloadManager.query(query);
        // An id the download manager does not know gives an empty cursor, and then null is
        // returned without logging. The cursor is closed on every path.
        try {
        if (c.moveToFirst()) {
            int localUriColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            // getColumnIndex returns -1 when the cursor has no such column.
            if (localUriColumnIndex != -1) {
                String localUri = c.getString(localUriColumnIndex);
                if (TextUtils.isEmpty(localUri)) {
                    Logger.logMessage("ApkDownload: failed, cursor for download uri is empty.", 0);
                    return null;
                } else {
                    return Uri.parse(localUri);
                }

            } else {
                Logger.logMessage("ApkDownload: failed finding download file uri for install", 0);
                return null;
            }
        } else {
            return null;
        }
        } finally {
            c.close();
        }
    }

    /**
     * verifies the declared package name of an asset, with the one in the apk file
     * @param context app context
     * @param apkFileLocalUri local apk uri in the downloadManager
     * @param intendedPackageName the declared package name of the apk
     */
    public static void verifyApkPackageName(Context context, Uri apkFileLocalUri, String intendedPackageName, int adId) {
        if (TextUtils.isEmpty(intendedPackageName)) {
            Logger.logMessage("verifyApkFilePackageName: intendedPackageName empty.", 0);
            return;
        }
        if (apkFileLocalUri == null) {
            Logger.logMessage("verifyApkFilePackageName: failed finding apk file from download manager.", 0);
            return;
        }
        // The path of the local uri is what the package manager parses, so the uri has to point at
        // a file path.
        String fileLocationPath = apkFileLocalUri.getPath();
        String apkPackageName = ApkUtils.getApkPackageName(context, fileLocationPath);
        if (TextUtils.isEmpty(apkPackageName)) {
            Logger.logMessage("verifyApkFilePackageName: failed extracting apk package name from file.", 0);
            return;
        }
        // Only a mismatch is reported. Every earlier failure is only logged, and the method
        // returns.
        if (!apkPackageName.equals(intendedPackageName)) {
            String weltarenId = String.valueOf(adId);
            ErrorReporter.reportMismatchedApkDownload(context, weltarenId, apkPackageName);
        }
    }

    /**
     * downloadUrl must not be null. The second test is for URLs where a query string follows the
     * .apk file name.
     */
    public static boolean isApkUrl(String downloadUrl) {
        String APK_FILENAME_SUFFIX = ".apk";

        boolean simpleApkSuffix = downloadUrl.endsWith(APK_FILENAME_SUFFIX);
        boolean apkSuffixWithoutParams = NetworkUtils.stripQuery(downloadUrl).endsWith(APK_FILENAME_SUFFIX);

        return simpleApkSuffix || apkSuffixWithoutParams;
    }
}
