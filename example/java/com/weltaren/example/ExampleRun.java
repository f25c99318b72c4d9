/*
 * Drives ExampleActivity under Robolectric as a device would. It starts StandInAdServer, makes
 * every video one second long and sets the activity up. Then, for example.seconds, it alternates
 * idling the main looper with sleeping, so callbacks posted from worker threads run. Robolectric
 * records started activities without creating them, so each pass takes the next recorded Intent,
 * builds that screen itself, and taps accept on a pro dialog. At the end it prints the last
 * screen's texts, backs out, drains the looper for about a second and prints the server's request
 * log.
 */
package com.weltaren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltaren.SdkTestSupport;
import com.weltaren.view.WeltarenProDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.StandInAdServer;

/**
 * Runs the example host app under Robolectric, the host, against the stand-in server: it starts
 * ExampleActivity, then for a few seconds runs the main looper and opens each screen the app or
 * the SDK starts, as the system would. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StandInAdServer server = StandInAdServer.start();
        // The device's player: every video the stand-in serves plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<? extends Activity> shownController = Robolectric.buildActivity(ExampleActivity.class).setup();
        Activity shown = shownController.get();
        // Long.getLong reads the example.seconds system property; without it the run lasts 8 ×
        // 1000 = 8000 ms.
        long end = System.currentTimeMillis() + Long.getLong("example.seconds", 8) * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ExampleActivity.print("showing " + next.getComponent().getShortClassName());
                // The started Intent is passed to buildActivity, so the new screen sees the same
                // extras, such as APP_ID_EXTRA for the offerwall.
                shownController = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                shown = shownController.get();
                if (shown instanceof WeltarenProDialogActivity) {
                    // The user taps the sponsor's accept label.
                    ExampleActivity.print("user taps accept");
                    SdkTestSupport.tap(shown.getWindow().getDecorView(), "Earn|Watch");
                }
            }
            // Real sleeping gives network and worker threads wall-clock time; idling the looper
            // alone would not advance them.
            Thread.sleep(20);
        }
        ExampleActivity.print("last screen shows: " + texts(shown.getWindow().getDecorView(), new ArrayList<String>()));
        // The user leaves the screen.
        shown.onBackPressed();
        // Pausing and stopping after onBackPressed plays out leaving the screen; the next 50
        // rounds of 20 ms idle and sleep let close callbacks finish before the log is read.
        shownController.pause().stop();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ExampleActivity.print("stand-in log: " + server.requests());
    }

    /**
     * Walks the view tree depth first and collects the text of each shown, non-empty TextView;
     * Buttons are TextViews, so their labels are included.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
