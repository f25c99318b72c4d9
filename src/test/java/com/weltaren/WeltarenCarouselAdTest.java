/*
 * Robolectric tests for WeltarenCarouselAd, driven from a plain host activity. Each test calls
 * getAndShow, catches the CarouselActivity intent the ad starts, and builds that activity from it.
 * The tests then check the carousel's pages, its indicator, the errors it reports and the requests
 * the StandInAdServer recorded. setUp starts the server and begins collecting errors before any ad
 * is created. The server's default carousel data applies unless a test replaces it with setData.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.Button;

import com.weltaren.view.IndicatorView;
import com.weltaren.view.OfferActivity;
import com.weltaren.view.carousel.CarouselActivity;
import com.weltaren.view.carousel.CarouselPageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class WeltarenCarouselAdTest {

    private StandInAdServer server;
    private Activity activity;
    /**
     * Filled by SdkTestSupport.collectErrors, so the failure test can wait until it is non-empty
     * and then compare the whole list.
     */
    private List<WeltarenError> errors;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        errors = SdkTestSupport.collectErrors();
    }

    /**
     * Defaults the app id to "app-1", the value the request assertions expect in the aid
     * parameter.
     */
    private CarouselActivity showCarousel() throws Exception {
        return showCarousel("app-1");
    }

    private CarouselActivity showCarousel(String appId) throws Exception {
        new WeltarenCarouselAd(activity, appId).setClientId("client-1").getAndShow();
        // A one-element array lets the waitFor lambda store the intent it finds, so one condition
        // both polls for and captures it.
        Intent[] started = new Intent[1];
        SdkTestSupport.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(CarouselActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].hasExtra("ADVERTISER_ID_EXTRA"));
        // The started intent is only recorded, never launched, so the carousel is built from it
        // here to run its lifecycle.
        return Robolectric.buildActivity(CarouselActivity.class, started[0]).setup().get();
    }

    @Test
    public void showsACardPerOfferNotInstalledAndTheButtonOpensItsOffer() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.standin.racer";
        shadowOf(activity.getPackageManager()).installPackage(installed);

        CarouselActivity carousel = showCarousel();
        SdkTestSupport.waitFor(() -> !SdkTestSupport.find(carousel.getWindow().getDecorView(), CarouselPageView.class).isEmpty());
        View root = carousel.getWindow().getDecorView();
        assertEquals(2, SdkTestSupport.find(root, IndicatorView.class).get(0).getChildCount());
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/getCarousel?aid=app-1&cid=client-1")));

        CarouselPageView card = SdkTestSupport.find(root, CarouselPageView.class).get(0);
        String title = card.getTitleView().getText().toString();
        assertFalse(title.equals("Stand-in Racer"));
        SdkTestSupport.find(card, Button.class).get(0).performClick();
        Intent offer = shadowOf(carousel).getNextStartedActivity();
        assertEquals(OfferActivity.class.getName(), offer.getComponent().getClassName());
        String adId = title.equals("Stand-in Puzzle") ? "8001" : "8003";
        assertEquals(server.baseUrl() + "/click?ad=" + adId, offer.getStringExtra("clickURL"));
    }

    @Test
    public void noOffersReportsTheErrorAndCloses() throws Exception {
        // An empty offers array must produce exactly one API_ERROR_NO_OFFERS and make the carousel
        // finish itself.
        server.setData("carousel.json", "{\"offers\": []}");
        CarouselActivity carousel = showCarousel();
        SdkTestSupport.waitFor(() -> !errors.isEmpty());

        assertEquals(List.of(WeltarenError.API_ERROR_NO_OFFERS), errors);
        assertTrue(carousel.isFinishing());
    }

    @Test
    public void withoutAnAppIdTheCarouselAsksWithTheResolvedOne() throws Exception {
        showCarousel(null);
        // A null app id still sends a carousel request, with aid=0 in it.
        SdkTestSupport.waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /api/getCarousel?aid=0&")));
    }
}
