/*
 * Tests for WeltarenVidgetAd. get fetches a bid and caches its video, then signals through the
 * cache listener, which sets ready. show starts VastVideoActivity, and playback end leads to
 * WeltarenEndCard. Every media source reports a 1000 ms duration, so idling the main looper past
 * that finishes playback. Further tests cover a missing bid, an emptied reply, expiry after 31
 * minutes, and the consent and app name fields of the bid body.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;

import com.weltaren.sourcekit.vast.MediaPlayerManager;
import com.weltaren.sourcekit.vast.activity.VastVideoActivity;
import com.weltaren.sourcekit.vast.activity.WeltarenEndCard;
import com.weltaren.sourcekit.vast.model.CompanionAd;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class WeltarenVidgetAdTest {

    private StandInAdServer server;
    private Activity activity;
    private List<WeltarenError> errors;
    /**
     * Set by the cache listener of the latest getAd call; the first test resets it by hand before
     * fetching a second ad.
     */
    private boolean ready;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        errors = SdkTestSupport.collectErrors();
    }

    private WeltarenVidgetAd getAd() throws Exception {
        WeltarenVidgetAd ad = Weltaren.getWeltarenVidgetAd(activity, "app-1");
        ad.setWeltarenCacheListener(() -> ready = true);
        ad.get();
        return ad;
    }

    @Test
    public void getPreparesTheVideoAndShowPlaysItThenTheEndCardThenTheNextAdPlays() throws Exception {
        WeltarenVidgetAd ad = getAd();
        SdkTestSupport.waitFor(() -> ready);
        assertTrue(server.requests().contains("GET /media/ad.mp4"));

        ad.show();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VastVideoActivity.class.getName(), player.getComponent().getClassName());
        Robolectric.buildActivity(VastVideoActivity.class, player).setup();
        // The player must send the win notice for app-1 once it is set up.
        SdkTestSupport.waitFor(() -> server.requests().contains("GET /win?aid=app-1"));

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MediaPlayerManager.getInstance().getMediaPlayer()).getState());
        // Advancing 1100 ms passes the 1000 ms duration, so playback completes and the end card is
        // started.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Intent endCard = shadowOf(activity).getNextStartedActivity();
        assertEquals(WeltarenEndCard.class.getName(), endCard.getComponent().getClassName());
        CompanionAd companion = (CompanionAd) endCard.getSerializableExtra("extra_key_companion_ad");
        assertEquals(server.baseUrl() + "/media/endcard.png", companion.getStaticResource());
        WeltarenEndCard endCardActivity = Robolectric.buildActivity(WeltarenEndCard.class, endCard).setup().get();
        SdkTestSupport.waitFor(() -> server.requests().contains("GET /track?e=companionView")
                && server.requests().contains("GET /media/endcard.png"));
        // Clicking the end card's image button closes it. A fresh ad fetched afterwards must then
        // show without errors.
        SdkTestSupport.find(endCardActivity.getWindow().getDecorView(), ImageButton.class).get(0).performClick();

        ready = false;
        WeltarenVidgetAd next = getAd();
        SdkTestSupport.waitFor(() -> ready);
        next.show();
        assertEquals(List.of(), errors);
        assertEquals(VastVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noBidReportsNoOffersAndAnEmptiedReplyIsNotShown() throws Exception {
        // An empty bid reply gives API_ERROR_NO_OFFERS; null then restores the default bid so the
        // next get succeeds.
        server.setData("bid.json", "");
        WeltarenVidgetAd ad = getAd();
        SdkTestSupport.waitFor(() -> !errors.isEmpty());
        assertEquals(List.of(WeltarenError.API_ERROR_NO_OFFERS), errors);

        errors.clear();
        server.setData("bid.json", null);
        ad.get();
        SdkTestSupport.waitFor(() -> ready);
        // An empty offers reply after a successful get reports NO_OFFERS. The show that follows
        // reports CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED instead of playing the earlier cached ad.
        server.setData("bid.json", "{\"offers\": []}");
        ad.get();
        SdkTestSupport.waitFor(() -> !errors.isEmpty());
        ad.show();
        assertEquals(List.of(WeltarenError.API_ERROR_NO_OFFERS, WeltarenError.CLIENT_ERROR_AD_DATA_ALREADY_CONSUMED), errors);
    }

    @Test
    public void anExpiredAdIsRefusedButGetAndShowPlaysAFreshOne() throws Exception {
        WeltarenVidgetAd ad = getAd();
        SdkTestSupport.waitFor(() -> ready);
        // Advancing the looper 31 minutes leaves the cached ad expired, so show reports only
        // CLIENT_ERROR_AD_EXPIRED.
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        ad.show();
        assertEquals(List.of(WeltarenError.CLIENT_ERROR_AD_EXPIRED), errors);

        errors.clear();
        ad.getAndShow();
        Intent[] started = new Intent[1];
        // The wait ends on either an error or a started activity, so a failing getAndShow stops
        // the wait and then fails on the errors check.
        SdkTestSupport.waitFor(() -> !errors.isEmpty() || (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(List.of(), errors);
        assertEquals(VastVideoActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void consentAndTheAppReachTheBidBody() throws Exception {
        // Keeps the label resource so it can be restored. Clearing both labels makes the bid fall
        // back to the package name.
        int label = activity.getApplicationInfo().labelRes;
        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = null;
        Weltaren.setConsentAndGDPRState(activity, true, "consent-1");
        getAd();
        SdkTestSupport.waitFor(() -> ready);
        String request = server.requests().stream().filter(r -> r.startsWith("POST /bid/app-1 ")).findFirst().get();
        // The recorded request is the method and path followed by a space and the JSON body, so
        // the body starts right after that prefix.
        JSONObject body = new JSONObject(request.substring("POST /bid/app-1 ".length()));

        assertEquals(1, body.getJSONObject("regs").getJSONObject("ext").getInt("gdpr"));
        assertEquals("consent-1", body.getJSONObject("user").getJSONObject("ext").getString("consent"));
        assertEquals("an app without a label is named by its package", activity.getPackageName(), body.getJSONObject("app").getString("name"));
        activity.getApplicationInfo().labelRes = label;
    }
}
