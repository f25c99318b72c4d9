/*
 * Looks for signs that an ad landed on a broken or empty page and reports them to the error
 * server. processHtml reads the ad and session ids from the page url. It then runs script in the
 * WebView that passes the page's HTML and both ids to a JavaScript interface named HTMLOUT.
 * reportSuspectedHtmlError takes such HTML and sends an asynchronous report, with no result
 * handler, when the HTML is empty or contains a known error phrase.
 */
package com.weltaren;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;

public class HtmlErrorChecker {
    private static final String sessionUrlFormat =
            WeltarenConfig.getErrorBaseUrl() + "?sessionId=%s&adId=%s&errorMsg=%s";

    /**
     * Phrases are matched case-insensitively in list order, and the first hit is the phrase quoted
     * in the report.
     */
    private final static ArrayList<String> errorPhrases = new ArrayList<String>() {
        {
            add("noads.gif");
            add("ad not available");
            add("http status 500");
            add("404 not found");
            add("We're sorry, the requested URL was not found on this server");
            add("502 bad gateway");
            add("HTTP Status 404");
        }
    };

    public static void processHtml(WebView webView, String url) {
        String adId = extractUrlParam("a", url);
        String sessionId = extractUrlParam("s", url);

        // Without both ids nothing can be reported, so no script is run.
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(sessionId)) {
            return;
        }

        // the values are placed inside quoted javascript strings
        String safeSessionId = sessionId.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled as well, and the quote would then end the
        // JavaScript string early.
        String safeAdId = adId.replace("\\", "\\\\").replace("'", "\\'");

        try {
            webView.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName"
                    + "('html')[0].innerHTML+'</html>','" + safeSessionId + "','" + safeAdId + "');");
        } catch (Exception ex) {
        }
    }

    public static void reportSuspectedHtmlError(Context context, String htmlString, String sessionId, String adId) {
        // Null or empty HTML is reported as an ad that stopped on an empty page; otherwise a
        // report goes out only when an error phrase is found.
        if (TextUtils.isEmpty(htmlString)) {
            reportSuspectedError(context, sessionId, adId, String.format(
                    "Suspected problem in client processed html: %s", "Ad stopped on empty HTML page."));
            return;
        }

        String suspectError = findErrorPhrase(htmlString);

        if (!TextUtils.isEmpty(suspectError)) {
            reportSuspectedError(context, sessionId, adId,
                    String.format("Suspected problem in client processed html: %s", suspectError));
        }
    }

    private static void reportSuspectedError(Context context, String sessionId, String adId, String errorMsg) {
        String finalUrl = String.format(sessionUrlFormat, Uri.encode(sessionId), Uri.encode(adId),
                Uri.encode(errorMsg));

        Logger.logObject("reportSuspectedError | finalUrl = " + finalUrl, 0);
        NetworkHelper.fetchStringAsync(context, finalUrl, null);
    }

    private static String findErrorPhrase(String htmlString) {
        String lowerCaseHtml = htmlString.toLowerCase();

        for (String errorString : errorPhrases) {
            String lowerCaseErrorString = errorString.toLowerCase();

            if (lowerCaseHtml.contains(lowerCaseErrorString)) {
                return errorString;
            }
        }
        return null;
    }

    /**
     * Returns the text after the first "key=" up to the next "&" or the end, or an empty string
     * when "key=" is absent; for key "s" and "x?s=42&a=7" it returns "42".
     */
    private static String extractUrlParam(String key, String url) {
        int start = url.indexOf(key.concat("="));

        if (start == -1) {
            return "";
        }

        int end;
        String tmpValue;

        tmpValue = url.substring(start + key.length() + 1);
        end = tmpValue.indexOf("&");

        if (end == -1) {
            end = tmpValue.length();
        }
        tmpValue = tmpValue.substring(0, end);

        return tmpValue;
    }

}
