package com.weltaren;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.weltaren.util.PlayStoreUtils;

/**
 * Reports errors to the Weltaren server. e.g. for mismatches of loaded app package
 * names vs. ad feed intended ones.
 */
public class ErrorReporter {

    /*
     * Format string for the report url of server response errors.
     * 
     * params: error code, calling url
     */
    private static final String serverErrorUrlFormat = WeltarenConfig.getServerErrorBaseUrl() + "errorCode=%s&callingUrl=%s";

    /*
     * Format string for the report url of mismatches of the market package name
     * vs. the one provided by the ad feed.
     * 
     * params: adid, final url
     */
    private static final String wrongMarketUrlFormat =
            WeltarenConfig.getErrorBaseUrl() + "/wrongMakretLink?adId=%s&finalUrl=%s";

    /*
     * Format string for the report url of mismatches of downloaded (APK) app
     * package name vs. the one provided by the ad feed.
     * 
     * params: adid, package
     */
    private static final String wrongApkUrlFormat =
            WeltarenConfig.getErrorBaseUrl() + "/wrongApkPkg?adId=%s&finalPkgName=%s";

    /**
     * Fire-and-forget report. The code is sent as decimal text, and the calling URL is
     * percent-encoded so that its own query string stays inside the single callingUrl parameter.
     */
    public static void reportServerResponseError(Context context, String originalCallingUrl, int errorCode) {
        String finalUrl = String.format(serverErrorUrlFormat, String.valueOf(errorCode),
                Uri.encode(originalCallingUrl));

        Logger.logObject("reportErrorForServerReponseCode | finalUrl = " + finalUrl, 0);
        // No listener is passed, so the server response and any network failure are ignored.
        NetworkHelper.fetchStringAsync(context, finalUrl, null);
    }

    public static void reportMismatchedMarketUrl(Context context, String adId, String finalOverrideUrl) {
        // String.valueOf turns a null ad id into the text "null" rather than throwing.
        String finalUrl = String.format(wrongMarketUrlFormat, String.valueOf(adId), Uri.encode(finalOverrideUrl));

        Logger.logObject("reportErrorForMismatchMarketUrl | finalUrl = " + finalUrl, 0);
        NetworkHelper.fetchStringAsync(context, finalUrl, null);
    }

    public static void reportMismatchedApkDownload(Context context, String adId, String finalPackageName) {
        String finalUrl = String.format(wrongApkUrlFormat, String.valueOf(adId), Uri.encode(finalPackageName));

        Logger.logObject("reportErrorForMismatchedApkDownload | finalUrl = " + finalUrl, 0);
        NetworkHelper.fetchStringAsync(context, finalUrl, null);

    }

    /**
     * Reports the ad if the final url is empty, is no market link or points to
     * another package than the expected one.
     */
    public static void checkMarketPackageName(Context context, String expectedPackageName, String finalUrl,
            String originalUrl, int adId) {
        // Sent in place of the final URL, so an empty URL still produces a report.
        String EMPTY_FINAL_URL = "FinalUrlWasEmpty";

        String adIdString = String.valueOf(adId);

        if (TextUtils.isEmpty(finalUrl)) {
            ErrorReporter.reportMismatchedMarketUrl(context, adIdString, EMPTY_FINAL_URL);
            return;
        }

        // A URL with neither a Play Store web host nor the market scheme counts as a mismatch, for
        // example a plain web landing page.
        if (!finalUrl.contains("play.google.com") && !finalUrl.contains("market://")) {
            ErrorReporter.reportMismatchedMarketUrl(context, adIdString, finalUrl);
            return;
        }

        String loadedMarketPackageName = PlayStoreUtils.extractPackageIdFromUrl(finalUrl);

        // A missing extracted or expected package name only writes a log line and sends no report.
        if (TextUtils.isEmpty(loadedMarketPackageName)) {
            Logger.logObject("reportIfMarketPackagenameMismatchesAdFeedIntendedOne: "
                    + "loadedMarketPackageName empty.", 0);

            return;
        }

        if (TextUtils.isEmpty(expectedPackageName)) {
            Logger.logObject("reportIfMarketPackagenameMismatchesAdFeedIntendedOne: "
                    + "expectedPackageName empty.", 0);

            return;
        }

        // Reached only when both names are non-empty. The comparison is exact and case-sensitive.
        if (!loadedMarketPackageName.equals(expectedPackageName)) {
            ErrorReporter.reportMismatchedMarketUrl(context, adIdString, finalUrl);
        }
    }
}
