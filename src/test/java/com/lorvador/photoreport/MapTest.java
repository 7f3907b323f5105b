/*
 * Tests the map screen's WebView through Robolectric's WebView shadow, calling the WebViewClient
 * callbacks directly as page loads would. The first test checks three things: the URL built from
 * the terminal key and the stored map centre, that a location moves that centre, and that a load
 * error swaps in the bundled error page. The second test checks that the progress dialog and the
 * portrait lock last from the first page start to a page finish, even when a redirect starts
 * another page in between.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.ScreensTest.fix;
import static com.lorvador.photoreport.ScreensTest.open;
import static com.lorvador.photoreport.ScreensTest.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void mapLoadsForTheKeyAtTheStoredCentreFollowsFixesAndShowsTheErrorPage() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        // The terminal key and centre are stored before the screen opens, because the URL is built
        // from them when the map loads.
        PreferenceUtil.setTerminalKey("key123");
        PreferenceUtil.setMapCenter(activity, 35.5, 139.75);
        open(activity, R.id.toMap);
        WebView map = activity.findViewById(R.id.webview);
        // Example: key "key123" and centre 35.5, 139.75 give the key, then
        // "#zoom=16&lat=35.5&lon=139.75", after URL_MAP.
        assertEquals(Config.URL_MAP + "key123#zoom=16&lat=35.5&lon=139.75", shadowOf(map).getLastLoadedUrl());

        // A location moves the stored centre to exactly its coordinates, hence the zero delta.
        sendFix(activity, fix(35.25, 139.125, 10));
        assertEquals(35.25, PreferenceUtil.getMapLatitude(activity), 0);
        assertEquals(139.125, PreferenceUtil.getMapLongitude(activity), 0);

        // A host lookup error makes the client load the bundled error page in place of the map.
        shadowOf(map).getWebViewClient().onReceivedError(map, WebViewClient.ERROR_HOST_LOOKUP, "offline", Config.URL_MAP);
        assertEquals("file:///android_asset/web_error.html", shadowOf(map).getLastLoadedUrl());
        // The error page asset exists and is not empty.
        assertTrue(activity.getAssets().open("web_error.html").read() > 0);
    }

    @Test
    public void progressDialogLocksRotationWhileAPageLoads() {
        MainActivity activity = AppTestSupport.launch().get();
        open(activity, R.id.toMap);
        WebView map = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(map).getWebViewClient();

        // A page start shows the progress dialog and locks the screen to portrait while the page
        // loads.
        client.onPageStarted(map, Config.URL_MAP, null);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        client.onPageStarted(map, Config.URL_MAP + "redirected", null); // a redirect before the first page finished
        // A single finish after two starts must close every progress dialog and release the
        // orientation lock, so the redirect leaves no dialog showing.
        client.onPageFinished(map, Config.URL_MAP + "redirected");
        assertFalse(progress.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
