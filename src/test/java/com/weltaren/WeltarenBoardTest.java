/*
 * Robolectric tests that drive the offerwall against StandInAdServer: openBoard initialises the
 * SDK, waits for init to succeed and opens WeltarenBoardActivity, then each test clicks cells,
 * menu rows or web pages and checks the started intents, loaded URLs, server requests and reported
 * errors. Asynchronous steps are awaited with SdkTestSupport.waitFor, which pumps the main looper.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaren.model.WeltarenOffer;
import com.weltaren.sourcekit.vast.activity.VastVideoActivity;
import com.weltaren.view.OfferActivity;
import com.weltaren.view.OfferDescriptionActivity;
import com.weltaren.view.OfferItemView2;
import com.weltaren.view.OfferItemView;
import com.weltaren.view.OfferwallFragment;
import com.weltaren.view.VideoExitQueryDialogActivity;
import com.weltaren.view.WeltarenBoardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInAdServer;

/**
 * A 1500 dp tall screen lets the grid lay out all five cells at once, which cells waits for;
 * RecyclerView creates views only for visible rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class WeltarenBoardTest {

    private StandInAdServer server;
    /**
     * Filled only after openBoard or collectErrors installs the listener.
     */
    private List<WeltarenError> errors;

    @Before
    public void setUp() throws Exception {
        // Fresh server and SDK state before every test.
        server = SdkTestSupport.startServer();
    }

    private ActivityController<WeltarenBoardActivity> openBoard() throws Exception {
        Weltaren.init(RuntimeEnvironment.getApplication(), "app-1", null);
        SdkTestSupport.waitFor(() -> GlobalState.sInitState == GlobalState.InitState.SUCCESSFUL);
        // The collector is installed after init, so only errors raised from here on are recorded.
        errors = SdkTestSupport.collectErrors();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeltarenBoardActivity.class)
                .putExtra("APP_ID_EXTRA", "app-1").putExtra("CLIENT_ID_EXTRA", "client-1");
        // setup runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(WeltarenBoardActivity.class, intent).setup();
    }

    private static List<OfferItemView2> cells(WeltarenBoardActivity board) throws Exception {
        // Waits for exactly five cells, the number of offers in the server's default feed.
        SdkTestSupport.waitFor(() -> SdkTestSupport.find(board.getWindow().getDecorView(), OfferItemView2.class).size() == 5);
        return SdkTestSupport.find(board.getWindow().getDecorView(), OfferItemView2.class);
    }

    @Test
    public void withoutInitTheBoardClosesAtOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeltarenBoardActivity.class).putExtra("APP_ID_EXTRA", "app-1");
        // Without init the board finishes during create.
        assertTrue(Robolectric.buildActivity(WeltarenBoardActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void showsACellPerOfferAndReportsSeenAdsOnLeaving() throws Exception {
        ActivityController<WeltarenBoardActivity> controller = openBoard();
        // Titles in cell order must match the feed's order.
        List<String> titles = cells(controller.get()).stream().map(c -> c.getOfferTitleTextView().getText().toString()).collect(Collectors.toList());
        assertEquals(List.of("Stand-in Puzzle", "Stand-in Tools", "Stand-in trailer", "Stand-in video ad", "Stand-in store"), titles);
        // The offers request carries the app and client ids from the intent extras.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/mobile?aid=app-1&cid=client-1")));

        OfferwallFragment wall = (OfferwallFragment) controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OfferwallFragment).findFirst().get();
        Field offers = OfferwallFragment.class.getDeclaredField("offers");
        offers.setAccessible(true);
        Object loaded = offers.get(wall);
        wall.reloadOffers();
        // The reload is done once the fragment's offers field points at a different object than
        // before.
        SdkTestSupport.waitFor(() -> { try { return offers.get(wall) != loaded; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        // Pausing the board sends the impression report.
        controller.pause();
        SdkTestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/impReport")));
        String report = URLDecoder.decode(server.requests().stream().filter(r -> r.startsWith("GET /api/impReport")).findFirst().get(), StandardCharsets.UTF_8);
        for (String adId : List.of("6001", "6002", "6003", "6004", "6005")) {
            // The \b stops a longer id that starts with this one from matching.
            assertTrue(report, report.matches(".*Ads=([0-9,]*,)?" + adId + "\\b.*"));
            // split with limit -1 keeps trailing empty parts, so pieces minus one counts
            // occurrences even at the end, e.g. "Ads=6001,6002" split on "6002" gives
            // ["Ads=6001,", ""], one occurrence; the load and the reload must not report an ad
            // twice.
            assertEquals("reported once after a reload: " + report, 1, report.split(adId, -1).length - 1);
        }
    }

    @Test
    public void aCellOpensItsDescriptionWhoseButtonOpensTheClickUrl() throws Exception {
        WeltarenBoardActivity board = openBoard().get();
        // Clicking the fifth cell opens the description screen rather than the offer itself.
        cells(board).get(4).performClick();
        Intent description = shadowOf(board).getNextStartedActivity();
        assertEquals(OfferDescriptionActivity.class.getName(), description.getComponent().getClassName());

        // recreate rebuilds the description activity, so the offer must survive a saved-state
        // restore.
        OfferDescriptionActivity descriptionActivity = Robolectric.buildActivity(OfferDescriptionActivity.class, description).setup().recreate().get();
        SdkTestSupport.find(descriptionActivity.getWindow().getDecorView(), OfferItemView.class).get(0).getActionButton().performClick();
        Intent offer = shadowOf(descriptionActivity).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        OfferActivity offerActivity = Robolectric.buildActivity(OfferActivity.class, offer).setup().get();
        WebView webView = SdkTestSupport.find(offerActivity.getWindow().getDecorView(), WebView.class).get(0);
        // The offer page loads the click URL of ad 6004.
        assertEquals(server.baseUrl() + "/click?ad=6004", shadowOf(webView).getLastLoadedUrl());

        // A link on the server's own host keeps the HTMLOUT JavaScript bridge; a link to any other
        // host removes it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.baseUrl() + "/video?ad=6004");
        assertTrue("the ad's own host keeps the bridge", shadowOf(webView).getJavascriptInterface("HTMLOUT") != null);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://landing.example/app");
        assertNull("another host gets no bridge", shadowOf(webView).getJavascriptInterface("HTMLOUT"));
    }

    @Test
    public void aVastVideoCellPlaysTheVideo() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so the video can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        WeltarenBoardActivity board = openBoard().get();
        cells(board).get(3).performClick();
        Intent[] started = new Intent[1];
        // The VAST fetch is asynchronous, so the started intent is polled; the one-element array
        // lets the lambda hand it out.
        SdkTestSupport.waitFor(() -> (started[0] = shadowOf(board).getNextStartedActivity()) != null);

        assertEquals(VastVideoActivity.class.getName(), started[0].getComponent().getClassName());
        // Both the VAST document and its media file were requested from the server.
        assertTrue(server.requests().containsAll(List.of("GET /vast?ad=6005", "GET /media/ad.mp4")));
    }

    @Test
    public void aMenuRowShowsItsPage() throws Exception {
        WeltarenBoardActivity board = openBoard().get();
        ListView menu = SdkTestSupport.find(board.getWindow().getDecorView(), ListView.class).get(0);
        // Clicks the second menu row, with id 1.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        SdkTestSupport.waitFor(() -> !SdkTestSupport.find(board.getWindow().getDecorView(), WebView.class).isEmpty());

        WebView page = SdkTestSupport.find(board.getWindow().getDecorView(), WebView.class).get(0);
        // The page URL carries the app and client ids.
        assertEquals(server.baseUrl() + "/api/support?appId=app-1&clientId=client-1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void anOfferWithoutATypeIsShownWhole() throws Exception {
        // A feed with a single offer that has no type field.
        server.setData("mobile.json", "{\"creditsSingular\": \"coin\", \"creditsPlural\": \"coins\", \"creditsUrlImg\": \"${BASE}/media/credits.png\","
                + " \"offers\": [{\"adId\": 6009, \"title\": \"Stand-in untyped\", \"credits\": 5, \"priceTerm\": \"Free\","
                + " \"clickURL\": \"${BASE}/click?ad=6009\", \"thumbnail\": \"${BASE}/media/artwork_wide.png\", \"brandName\": \"Stand-in brand\"}]}");
        WeltarenBoardActivity board = openBoard().get();
        SdkTestSupport.waitFor(() -> SdkTestSupport.find(board.getWindow().getDecorView(), OfferItemView2.class).size() == 1);
        OfferItemView2 cell = SdkTestSupport.find(board.getWindow().getDecorView(), OfferItemView2.class).get(0);
        cell.performClick();
        // The offer travels as OFFER_EXTRA and keeps its brand name.
        WeltarenOffer offer = shadowOf(board).getNextStartedActivity().getParcelableExtra("OFFER_EXTRA");
        assertEquals("Stand-in brand", offer.getBrandName());
    }

    @Test
    public void anEmptyFeedShowsTheNoOffersLabel() throws Exception {
        server.setData("mobile.json", "{\"offers\": []}");
        WeltarenBoardActivity board = openBoard().get();
        // Waits for the error report rather than for views.
        SdkTestSupport.waitFor(() -> !errors.isEmpty());

        // Exactly one error is reported, and a shown label explains the empty list.
        assertEquals(List.of(WeltarenError.API_ERROR_NO_OFFERS), errors);
        assertTrue(SdkTestSupport.find(board.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(t -> t.isShown() && t.getText().toString().startsWith("Sorry, no offers")));
    }

    @Test
    public void anApkLinkIsDownloadedOnlyWithTheStoragePermission() throws Exception {
        // Installed without init, so the errors from openApkLink are recorded.
        errors = SdkTestSupport.collectErrors();
        // Without WRITE_EXTERNAL_STORAGE nothing is enqueued and a missing-permission error is
        // reported.
        assertEquals(0, openApkLink());
        assertEquals(List.of(WeltarenError.CLIENT_ERROR_MISSING_PERMISSION), errors);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, the download is enqueued.
        assertEquals(1, openApkLink());
    }

    private int openApkLink() {
        String apkUrl = server.baseUrl() + "/media/standin.apk";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class)
                .putExtra("clickURL", apkUrl).putExtra("conversionType", 6).putExtra("appId", "com.example.standin.tools");
        OfferActivity offerActivity = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        WebView webView = SdkTestSupport.find(offerActivity.getWindow().getDecorView(), WebView.class).get(0);
        // Starting the page load is what triggers the download handling; the activity finishes
        // either way.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, apkUrl, null);
        assertTrue(offerActivity.isFinishing());
        // The number of requests the download service's shadow has received.
        return shadowOf((DownloadManager) offerActivity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount();
    }

    @Test
    public void closingAPlayingVideoAsksFirstUnlessTheUserTouchedIt() {
        // Flag on and untouched: the exit dialog opens. Flag on and touched: back closes without
        // it. Flag off: the dialog opens even after a touch.
        assertEquals(VideoExitQueryDialogActivity.class.getName(), closeVideo(true, false).getComponent().getClassName());
        assertNull(closeVideo(true, true));
        assertEquals(VideoExitQueryDialogActivity.class.getName(), closeVideo(false, true).getComponent().getClassName());
    }

    private Intent closeVideo(boolean clickDisablesExitDialog, boolean touched) {
        Weltaren.setShouldClickDisableExitDialogInVideos(clickDisablesExitDialog);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class)
                .putExtra("clickURL", server.baseUrl() + "/click?ad=6003").putExtra("conversionType", 5);
        OfferActivity offerActivity = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        WebView webView = SdkTestSupport.find(offerActivity.getWindow().getDecorView(), WebView.class).get(0);
        // Starts the page load before the touch and the back press, as a real load would.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, server.baseUrl() + "/click?ad=6003", null);
        if (touched) {
            long now = SystemClock.uptimeMillis();
            // A lone ACTION_UP on the WebView counts as the user's touch.
            webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        offerActivity.onBackPressed();
        // Null when the back press started no activity.
        return shadowOf(offerActivity).getNextStartedActivity();
    }
}
