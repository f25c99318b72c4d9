/*
 * Bridge whose @JavascriptInterface methods page JavaScript in a WebView can call: processHTML
 * logs the page HTML with its session and ad ids and passes it to HtmlErrorChecker, and
 * videoEventEnd clears the static video-showing flags of both offer activities.
 */
package com.weltaren;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.weltaren.view.OfferActivity;
import com.weltaren.view.OfferPopupActivity;

public class WeltarenBoardJavaScriptInterface {

    private Activity mActivity;

    public WeltarenBoardJavaScriptInterface(Activity activity) {
        mActivity = activity;
    }

    @JavascriptInterface
    public void processHTML(String html, String sessionId, String adId) {
        Logger.logMessage("processHTML | html = " + html + ", sessionId = " + sessionId + ", adId = " + adId, 0);
        HtmlErrorChecker.reportSuspectedHtmlError(mActivity, html, sessionId, adId);
    }

    @JavascriptInterface
    public void videoEventEnd() {
        Logger.logMessage("JavascriptInterface | videoEventEnd", 0);
        OfferPopupActivity.sIsShowingVideo = false;
        OfferActivity.sIsShowingVideo = false;
    }
}
