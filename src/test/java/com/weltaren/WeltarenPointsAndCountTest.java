/*
 * Tests for the points balance fetched when the carousel closes, and for WeltarenAdCounter.
 * closeCarousel shows a carousel with a points listener and secret key, builds the
 * CarouselActivity from the started intent and presses back. The server's points.properties
 * decides which secret and balance it answers with. heard records points and errors in call order,
 * so each test compares the full callback sequence.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.weltaren.util.HashUtils;
import com.weltaren.view.carousel.CarouselActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class WeltarenPointsAndCountTest {

    private StandInAdServer server;
    private Activity activity;
    private final List<Object> heard = new ArrayList<>();
    private final WeltarenGetPointsListener pointsListener = new WeltarenGetPointsListener() {
        public void onPointsRetrieved(double points) { heard.add(points); }
        public void onError(WeltarenError error) { heard.add(error); }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the carousel with a points listener and closes it, which fetches the points. */
    private void closeCarousel(String secretKey) throws Exception {
        // The secret key given here goes into the hs signature of the points request and is used
        // to check the reply.
        new WeltarenCarouselAd(activity, "app-1").setClientId("client-1").setGetPointsListener(pointsListener, secretKey).getAndShow();
        Intent[] started = new Intent[1];
        SdkTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Robolectric.buildActivity(CarouselActivity.class, started[0]).setup().get().onBackPressed();
    }

    /**
     * Counts only the points requests for app-1 and client-1, so retries can be counted.
     */
    private long pointsRequests() {
        return server.requests().stream().filter(r -> r.startsWith("GET /api/getPoints?aid=app-1&cid=client-1")).count();
    }

    @Test
    public void closingTheCarouselFetchesTheBalance() throws Exception {
        closeCarousel("secret-1");
        SdkTestSupport.waitFor(() -> !heard.isEmpty());

        assertEquals(List.of(120.0), heard);
        // The hs parameter must equal HashUtils.computeHash of the app id, client id and secret
        // joined with no separator, here "app-1client-1secret-1".
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/getPoints")
                && r.contains("&hs=" + HashUtils.computeHash("app-1client-1secret-1"))));
    }

    @Test
    public void aReplySignedWithAnotherSecretIsFraud() throws Exception {
        // This key differs from the secret the server holds for app-1, so the reply fails the
        // check and only API_ERROR_FRAUD is heard.
        closeCarousel("not-the-apps-secret");
        SdkTestSupport.waitFor(() -> !heard.isEmpty());
        assertEquals(List.of(WeltarenError.API_ERROR_FRAUD), heard);
    }

    @Test
    public void zeroPointsAreRetriedUntilABalanceArrives() throws Exception {
        // A zero balance is answered first; the listener must not hear it and the request must be
        // repeated.
        server.setData("points.properties", "secret.app-1=secret-1\npoints.client-1=0\n");
        closeCarousel("secret-1");
        SdkTestSupport.waitFor(() -> pointsRequests() >= 1);
        // The balance changes only after the first request, so only a later request can return 30.
        server.setData("points.properties", "secret.app-1=secret-1\npoints.client-1=30\n");
        SdkTestSupport.waitFor(() -> {
            // Each poll advances the main looper 50 ms, so retries scheduled with a delay get a
            // chance to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return !heard.isEmpty();
        });

        assertEquals(List.of(30.0), heard);
        assertTrue(pointsRequests() >= 2);
    }

    @Test
    public void theCountAddsOfferedAppsNotInstalled() throws Exception {
        // With this offered app installed, the counter must report exactly 4 for the server's
        // count data.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.standin.puzzle";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        List<Integer> counts = new ArrayList<>();
        new WeltarenAdCounter(activity, "app-1", WeltarenAdCounter.COUNT_TYPE_POPUP, new WeltarenAdCountListener() {
            public void onError(WeltarenError error) { }
            public void onCount(int count) { counts.add(count); }
        }).get();
        SdkTestSupport.waitFor(() -> !counts.isEmpty());

        assertEquals(List.of(4), counts);
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/count?aid=app-1")));
    }
}
