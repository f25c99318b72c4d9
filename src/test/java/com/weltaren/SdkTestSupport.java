/*
 * Test helpers around StandInAdServer and Robolectric: startServer clears the SDK's static state
 * so each test begins as if freshly loaded, collectErrors records reported errors, find and tap
 * walk and touch the view tree, and waitFor drives the main looper until an asynchronous result
 * shows.
 */
package com.weltaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weltaren.model.PointsFetcher;
import com.weltaren.sourcekit.vast.VastVideoController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandInAdServer;

/** Starts the stand-in server, resets the SDK's static state and pumps the main looper. */
public class SdkTestSupport {

    public static StandInAdServer startServer() throws Exception {
        StandInAdServer server = StandInAdServer.start();
        server.reset();
        GlobalState.sInitState = GlobalState.InitState.NOT_STARTED;
        GlobalState.sUIState = GlobalState.UiState.NOT_SHOWING_AD;
        Weltaren.setEventListener(null);
        // Restored to true so a test that changed it does not affect the next.
        Weltaren.setShouldClickDisableExitDialogInVideos(true);
        PointsFetcher.markRequestFinished();
        VastVideoController.getInstance().setListener(null);
        // A verification that an earlier test left running would hold every later one.
        Field checkInProgress = VerificationManager.class.getDeclaredField("checkInProgress");
        checkInProgress.setAccessible(true);
        ((AtomicBoolean) checkInProgress.get(null)).set(false);
        return server;
    }

    /** Sets an event listener that collects the errors the SDK reports. */
    public static List<WeltarenError> collectErrors() {
        final List<WeltarenError> errors = new ArrayList<>();
        // Replaces any listener set before; only onError records anything.
        Weltaren.setEventListener(new WeltarenEventListener() {
            public void onInitialized() { }
            public void onError(WeltarenError error) { errors.add(error); }
            public void onShowVidget() { }
            public void onCloseVidget() { }
        });
        return errors;
    }

    /** The views of a type under a view, itself included. */
    public static <T extends View> List<T> find(View view, Class<T> type) {
        // Pre-order walk: a parent comes before its children and children keep index order, so
        // get(0) is the outermost match.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Touches the middle of the shown text that matches, through the window, as a finger would. */
    public static void tap(View root, String textPattern) {
        // matches needs the whole text to fit the pattern; with no shown match, get throws
        // NoSuchElementException.
        TextView label = find(root, TextView.class).stream()
                .filter(t -> t.isShown() && t.getText().toString().matches(textPattern)).findFirst().get();
        int[] at = new int[2];
        label.getLocationInWindow(at);
        // Window coordinates are used, so root must sit at the window's origin, as the decor view
        // does, for the touch to land on the label.
        float x = at[0] + label.getWidth() / 2f;
        float y = at[1] + label.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a click.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs posted main-thread work, such as runOnUiThread callbacks from background
            // threads; the short sleep lets those threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
