/*
 * Robolectric tests for SDK start-up. They cover Weltaren.init fetching the asset list, AssetCache
 * loading an icon from the asset host, and requestOptionalPermissions asking for location with or
 * without a rationale dialog. One listener records onInitialized and every error, in order, into
 * heard, so a test can compare the exact callback sequence. init's outcome is also read back from
 * GlobalState.sInitState.
 */
package com.weltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class WeltarenInitTest {

    private StandInAdServer server;
    /**
     * Holds both the string "onInitialized" and WeltarenError values, so a single list keeps the
     * order of success and error callbacks.
     */
    private final List<Object> heard = new ArrayList<>();
    private final WeltarenEventListener listener = new WeltarenEventListener() {
        public void onInitialized() { heard.add("onInitialized"); }
        public void onError(WeltarenError error) { heard.add(error); }
        // The vidget show and close callbacks are not part of these tests and are ignored.
        public void onShowVidget() { }
        public void onCloseVidget() { }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @Test
    public void initFetchesTheConfigAndReportsInitialized() throws Exception {
        Weltaren.init(RuntimeEnvironment.getApplication(), "app-1", listener);
        SdkTestSupport.waitFor(() -> !heard.isEmpty());

        assertEquals(List.of("onInitialized"), heard);
        assertEquals(GlobalState.InitState.SUCCESSFUL, GlobalState.sInitState);
        // Proves that init fetched the asset list from the /SDK path.
        assertTrue(server.requests().contains("GET /SDK/android_assets_list.json"));
    }

    @Test
    public void initWithoutRtbVersionReportsConfigError() throws Exception {
        // An asset list holding only an empty assets array must end init with
        // API_ERROR_FAILED_LOADING_CONFIG and the FAILED state.
        server.setData("android_assets_list.json", "{\"assets\": []}");
        Weltaren.init(RuntimeEnvironment.getApplication(), "app-1", listener);
        SdkTestSupport.waitFor(() -> !heard.isEmpty());

        assertEquals(List.of(WeltarenError.API_ERROR_FAILED_LOADING_CONFIG), heard);
        assertEquals(GlobalState.InitState.FAILED, GlobalState.sInitState);
    }

    @Test
    public void sdkIconsComeFromTheAssetHost() throws Exception {
        List<Bitmap> loaded = new ArrayList<>();
        AssetCache.loadAsset(RuntimeEnvironment.getApplication(), "ic_close_button.png", new BitmapListener() {
            public void onBitmapLoaded(Bitmap bitmap) { loaded.add(bitmap); }
            public void onBitmapError() { }
        });
        SdkTestSupport.waitFor(() -> !loaded.isEmpty());

        // A positive width shows the response was decoded into a real bitmap rather than handed
        // back empty.
        assertTrue(loaded.get(0).getWidth() > 0);
        assertTrue(server.requests().contains("GET /SDK/ic_close_button.png"));
    }

    @Test
    public void optionalPermissionsShowTheRationaleAndOkAsksForLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Weltaren.requestOptionalPermissions(activity);
        // With no rationale flagged, one request asks for coarse and then fine location together.
        assertEquals("without a rationale both are asked at once", List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Once coarse location is flagged for a rationale, the next call requests fine location
        // alone and shows a dialog. Only the dialog's button triggers the coarse request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);

        Weltaren.requestOptionalPermissions(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog's first Button is taken as its OK button.
        findButton(dialog.getWindow().getDecorView()).performClick();

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Depth-first search of the view tree. Returns the first Button found, or null when the tree
     * has none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
