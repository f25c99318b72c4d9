/*
 * Starts the SDK with a fixed app id and logs each SDK callback. Once init reports success, it
 * reads the example.ad property and asks for one kind of ad: a video shown when ready, a pro ad
 * shown by the app or by the SDK, a carousel with a points listener, a popup count, or the
 * offerwall screen. Every outcome goes through print, so a run's output has one prefixed line per
 * event.
 */
package com.weltaren.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltaren.Weltaren;
import com.weltaren.WeltarenAdCountListener;
import com.weltaren.WeltarenAdCounter;
import com.weltaren.WeltarenCarouselAd;
import com.weltaren.WeltarenError;
import com.weltaren.WeltarenEventListener;
import com.weltaren.WeltarenGetPointsListener;
import com.weltaren.WeltarenProAd;
import com.weltaren.WeltarenProListener;
import com.weltaren.WeltarenVidgetAd;
import com.weltaren.model.WeltarenCacheListener;
import com.weltaren.model.WeltarenProObj;
import com.weltaren.view.WeltarenBoardActivity;

/**
 * A short host app: it starts the SDK and prints what the SDK tells it. The system property
 * example.ad chooses the ad it asks for once init has succeeded.
 */
public class ExampleActivity extends Activity {

    /**
     * The app id passed to init and to every ad object, and put in the offerwall Intent, so every
     * request names the same app.
     */
    static final String APP_ID = "example-app";
    /** The secret key the ad server gave this app, which signs its points replies. */
    static final String SECRET_KEY = "example-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Weltaren.init(this, APP_ID, new WeltarenEventListener() {
            @Override
            public void onInitialized() {
                print("onInitialized");
                // Ads are asked for only here, after init succeeds; the default none matches no
                // branch of showAd, so nothing is requested.
                showAd(System.getProperty("example.ad", "none"));
            }

            @Override
            public void onError(WeltarenError error) {
                print("onError " + error);
            }

            @Override
            public void onShowVidget() {
                print("onShowVidget");
            }

            @Override
            public void onCloseVidget() {
                print("onCloseVidget");
            }
        });
    }

    private void showAd(final String ad) {
        if (ad.equals("video")) {
            final WeltarenVidgetAd video = Weltaren.getWeltarenVidgetAd(this, APP_ID);
            // The ready listener is set before get() is called, and it shows the same video object
            // it closes over.
            video.setWeltarenCacheListener(new WeltarenCacheListener() {
                @Override
                public void onReady() {
                    print("onReady");
                    video.show();
                }
            });
            video.get();
        } else if (ad.equals("pro") || ad.equals("pro-dialog")) {
            final WeltarenProAd pro = Weltaren.getWeltarenPro(this, APP_ID);
            pro.setWeltarenProListener(new WeltarenProListener() {
                @Override
                public void onReady(WeltarenProObj weltarenProObj) {
                    print("onReady " + weltarenProObj.getDialogTitle());
                    // Only the pro mode hands the received data to the ad and shows it itself; in
                    // pro-dialog mode getAndShow was used, so this listener only logs the title.
                    if (ad.equals("pro")) {
                        pro.setWeltarenProDataObj(weltarenProObj);
                        pro.show();
                    }
                }

                @Override
                public void onError(WeltarenError error) {
                    print("pro onError " + error);
                }
            });
            if (ad.equals("pro")) {
                pro.get();
            } else {
                pro.getAndShow();
            }
        } else if (ad.equals("carousel")) {
            // The calls are chained, so the points listener and SECRET_KEY are set on the same
            // object before getAndShow runs.
            new WeltarenCarouselAd(this, APP_ID).setGetPointsListener(new WeltarenGetPointsListener() {
                @Override
                public void onPointsRetrieved(double points) {
                    print("onPointsRetrieved " + points);
                }

                @Override
                public void onError(WeltarenError error) {
                    print("points onError " + error);
                }
            }, SECRET_KEY).getAndShow();
        } else if (ad.equals("count")) {
            new WeltarenAdCounter(this, APP_ID, WeltarenAdCounter.COUNT_TYPE_POPUP, new WeltarenAdCountListener() {
                @Override
                public void onCount(int count) {
                    print("onCount " + count);
                }

                @Override
                public void onError(WeltarenError error) {
                    print("count onError " + error);
                }
            }).get();
        } else if (ad.equals("offerwall")) {
            // The offerwall is its own Activity; the app id travels in the APP_ID_EXTRA extra of
            // the Intent.
            startActivity(new Intent(this, WeltarenBoardActivity.class).putExtra("APP_ID_EXTRA", APP_ID));
        }
    }

    /**
     * Every line starts with [example] so this app's output can be picked out of the test log;
     * ExampleRun prints through it too.
     */
    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
