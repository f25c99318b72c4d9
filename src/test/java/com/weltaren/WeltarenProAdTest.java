/*
 * Robolectric tests for WeltarenProAd. get loads an offer whose kind the server picks from
 * pro_offer.txt, show opens the screen that kind needs, and getAndShow first opens
 * WeltarenProDialogActivity. setUp registers one listener that puts onReady results into ready and
 * errors into the list SdkTestSupport.collectErrors fills. App-level and pro-level errors
 * therefore land in the same list, which is why one failure can appear twice. Before another show,
 * the tests reset GlobalState.sUIState whenever the previous ad screen was not closed.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltaren.model.WeltarenProObj;
import com.weltaren.sourcekit.vast.activity.VastVideoActivity;
import com.weltaren.view.OfferIncentiveAppDescrptionPopupActivity;
import com.weltaren.view.OfferPopupActivity;
import com.weltaren.view.WeltarenProDialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class WeltarenProAdTest {

    private StandInAdServer server;
    private Activity activity;
    private WeltarenProAd pro;
    private final List<WeltarenProObj> ready = new ArrayList<>();
    private List<WeltarenError> errors;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        // Every media source reports a 1000 ms duration with no preparation delay, so VAST offers
        // can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        errors = SdkTestSupport.collectErrors();
        pro = Weltaren.getWeltarenPro(activity, "app-1").setWeltarenProListener(new WeltarenProListener() {
            public void onReady(WeltarenProObj weltarenProObj) { ready.add(weltarenProObj); }
            public void onError(WeltarenError error) { errors.add(error); }
        });
    }

    /**
     * Switches the offer kind, then clears ready so the wait below sees only this call's result.
     */
    private WeltarenProObj get(String offerKind) throws Exception {
        server.setData("pro_offer.txt", offerKind);
        ready.clear();
        pro.get();
        SdkTestSupport.waitFor(() -> !ready.isEmpty());
        return ready.get(0);
    }

    private Intent nextStarted() throws Exception {
        Intent[] started = new Intent[1];
        SdkTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void showOpensTheScreenTheOffersTypeCallsFor() throws Exception {
        WeltarenProObj appInstall = get("appInstall");
        assertEquals(7001, appInstall.getAdid());
        pro.setWeltarenProDataObj(appInstall).show();
        Intent popup = nextStarted();
        assertEquals(OfferIncentiveAppDescrptionPopupActivity.class.getName(), popup.getComponent().getClassName());
        List<Activity> created = new ArrayList<>();
        // Counts activity creations from this point on, to prove building the popup creates
        // exactly one activity.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            public void onActivityCreated(Activity createdActivity, Bundle state) { created.add(createdActivity); }
        });
        ActivityController<OfferIncentiveAppDescrptionPopupActivity> popupController = Robolectric.buildActivity(OfferIncentiveAppDescrptionPopupActivity.class, popup).setup();
        assertEquals("the popup is created once", 1, created.size());
        // Recreating the popup runs it again from its saved state; it must still show the offer's
        // title.
        popupController.recreate();
        assertTrue("the recreated popup shows its offer", SdkTestSupport.find(popupController.get().getWindow().getDecorView(), TextView.class)
                .stream().anyMatch(t -> t.getText().toString().equals("Stand-in Puzzle")));
        SdkTestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/impReport?aid=app-1")));

        // The popup is never closed here, so the UI state is reset by hand before the next show.
        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        pro.setWeltarenProDataObj(get("webVideo")).show();
        Intent webVideo = nextStarted();
        assertEquals(OfferPopupActivity.class.getName(), webVideo.getComponent().getClassName());
        OfferPopupActivity webPopup = Robolectric.buildActivity(OfferPopupActivity.class, webVideo).setup().recreate().get();
        WebView webView = SdkTestSupport.find(webPopup.getWindow().getDecorView(), WebView.class).get(0);
        // Loading a page on another host must not add the HTMLOUT JavaScript interface to the web
        // view.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.example/app");
        assertNull("another host gets no bridge", shadowOf(webView).getJavascriptInterface("HTMLOUT"));
        // A page starting at the server's apk URL finishes the popup and starts no activity.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.baseUrl() + "/media/standin.apk", null);
        assertTrue("a download closes the popup", webPopup.isFinishing());
        assertNull("without asking first", shadowOf(webPopup).getNextStartedActivity());

        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        pro.setWeltarenProDataObj(get("vast")).show();
        Intent player = nextStarted();
        assertEquals(VastVideoActivity.class.getName(), player.getComponent().getClassName());
        // Back closes the player. The next show below runs without a reset and must still start a
        // player with no errors.
        Robolectric.buildActivity(VastVideoActivity.class, player).setup().get().onBackPressed();

        pro.setWeltarenProDataObj(get("vast")).show();
        assertEquals("the closed player frees the next pro ad", List.of(), errors);
        assertEquals(VastVideoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getAndShowOpensTheDialogWhoseAcceptOpensTheOfferAndBackReportsTheClose() throws Exception {
        server.setData("pro_offer.txt", "appInstall");
        pro.getAndShow();
        Intent dialogIntent = nextStarted();
        assertEquals(WeltarenProDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        View dialog = Robolectric.buildActivity(WeltarenProDialogActivity.class, dialogIntent).setup().get().getWindow().getDecorView();
        TextView label = SdkTestSupport.find(dialog, TextView.class).stream().filter(t -> t.getText().toString().equals("Earn")).findFirst().get();
        // The button is taken to be the label's grandparent in the dialog layout.
        View button = (View) label.getParent().getParent();
        Bitmap drawn = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(drawn));
        // Adds the parent's offset to the label's offset to place the label in the button's
        // coordinates. The test then looks for a white pixel in the label's columns.
        int left = ((View) label.getParent()).getLeft() + label.getLeft();
        assertTrue("the label is drawn over its button", IntStream.range(left, left + label.getWidth())
                .anyMatch(x -> IntStream.range(0, drawn.getHeight()).anyMatch(y -> drawn.getPixel(x, y) == Color.WHITE)));
        // Tapping "Earn" accepts the offer; the offer popup must open and the brand image must be
        // fetched.
        SdkTestSupport.tap(dialog, "Earn");

        assertEquals(OfferIncentiveAppDescrptionPopupActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(server.requests().contains("GET /media/brand.png"));

        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        pro.getAndShow();
        // A recreated dialog that is closed with back must still send the closeOffer report.
        Robolectric.buildActivity(WeltarenProDialogActivity.class, nextStarted()).setup().recreate().get().onBackPressed();
        SdkTestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/closeOffer?aid=app-1")));
    }

    @Test
    public void aFailedGetAndShowReportsItAndFreesTheNextOne() throws Exception {
        // An empty bid reply gives a single API_ERROR_NO_OFFERS; setting null afterwards restores
        // the server's default bid.
        server.setData("pro_bid.json", "");
        pro.getAndShow();
        SdkTestSupport.waitFor(() -> !errors.isEmpty());
        assertEquals(List.of(WeltarenError.API_ERROR_NO_OFFERS), errors);

        errors.clear();
        server.setData("pro_bid.json", null);
        server.setData("pro_offer.txt", "noFeed");
        // An offer of kind noFeed with conversion type 5 must fail with API_ERROR_SERVER, heard
        // once by each listener.
        server.setData("pro_offers/noFeed.json", "{\"adId\": 7004, \"conversionType\": 5, \"vastPrecached\": true, \"brandImage\": \"${BASE}/media/brand.png\"}");
        pro.getAndShow();
        SdkTestSupport.waitFor(() -> errors.size() == 2);
        assertEquals("the app and the pro listener hear it", List.of(WeltarenError.API_ERROR_SERVER, WeltarenError.API_ERROR_SERVER), errors);

        errors.clear();
        server.setData("pro_offer.txt", "appInstall");
        // After two failed getAndShow calls, a valid offer still opens the dialog with no errors,
        // so failures don't block later ads.
        pro.getAndShow();
        assertEquals(WeltarenProDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(List.of(), errors);
    }

    @Test
    public void getBrandImageHandsTheBrandImageToTheApp() throws Exception {
        List<Bitmap> images = new ArrayList<>();
        pro.setWeltarenProDataObj(get("appInstall")).getBrandImage(new WeltarenBrandImageListener() {
            public void onBrandImageLoaded(Bitmap bitmap) { images.add(bitmap); }
            public void onBrandImageError() { }
            public void onBitmapLoaded(Bitmap bitmap) { }
            public void onBitmapError() { }
        });
        SdkTestSupport.waitFor(() -> !images.isEmpty());
        // The appInstall offer's brand image arrives as a bitmap 80 pixels wide.
        assertEquals(80, images.get(0).getWidth());
    }

    @Test
    public void showWithoutDataObjectOrTwiceReportsTheError() throws Exception {
        // show with no data object set reports CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT.
        pro.show();
        assertEquals(List.of(WeltarenError.CLIENT_ERROR_MISSING_WELTAREN_PRO_DATA_OBJECT), errors);

        errors.clear();
        pro.setWeltarenProDataObj(get("vast")).show();
        assertNotNull(nextStarted());
        // The same data object was already shown once, so a second show reports
        // CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED.
        pro.show();
        assertEquals(List.of(WeltarenError.CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED), errors);
    }

    /** Lifecycle callbacks that do nothing unless overridden. */
    private static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) { }
        public void onActivityStarted(Activity activity) { }
        public void onActivityResumed(Activity activity) { }
        public void onActivityPaused(Activity activity) { }
        public void onActivityStopped(Activity activity) { }
        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        public void onActivityDestroyed(Activity activity) { }
    }
}
