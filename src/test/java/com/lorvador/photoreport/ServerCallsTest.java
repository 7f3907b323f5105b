/*
 * Checks the app's HTTP exchanges with the report server on loopback that AppTestSupport starts,
 * plus one gzip server built inside a test. The tests cover the mode and observation lists fetched
 * at launch and kept in preferences, and gzip replies read by BumpHttpClient and UploadData. They
 * also cover sign-in through ActivationActivity, both accepted and refused, and a device with a
 * stored user_id and terminal_id that fetches its terminal key on resume. The asynchronous steps
 * are awaited with waitFor or waitForLists before anything is asserted.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.prefs;
import static com.lorvador.photoreport.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lorvador.http.BumpHttpClient;
import com.lorvador.http.Observation;
import com.lorvador.http.UploadData;
import com.lorvador.util.PreferenceUtil;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** The app's calls to the report server: lists at launch, sign-in, the old device's key. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Test
    public void launchFetchesAndStoresTheLists() throws Exception {
        AppTestSupport.launch();
        // waitForLists blocks until both lists are in the preferences, so the reads below see the
        // server's data.
        AppTestSupport.waitForLists();

        List<Observation> modes = PreferenceUtil.getItems(AppTestSupport.context(), R.string.pref_key_mode_items);
        List<Observation> types = PreferenceUtil.getItems(AppTestSupport.context(), R.string.pref_key_observations);
        // The counts come from the server's list files: 2 modes and 5 observation types, the
        // second with level input 3.
        assertEquals(2, modes.size());
        assertEquals(5, types.size());
        assertEquals(3, types.get(1).getLevelInput());
    }

    @Test
    public void gzipRepliesAreUnpackedAndReadAsUtf8() throws Exception {
        // Port 0 has the system pick a free port, which is read back into the URL.
        HttpServer gzipServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gzipServer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write("{\"success\":\"true\",\"message\":\"受付\"}".getBytes(StandardCharsets.UTF_8));
            }
            // The Content-Encoding header tells the client that the body is gzip-packed, and the
            // length sent is that of the packed bytes.
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, packed.size());
            exchange.getResponseBody().write(packed.toByteArray());
            exchange.close();
        });
        gzipServer.start();
        try {
            String url = "http://127.0.0.1:" + gzipServer.getAddress().getPort() + "/";
            JSONObject[] reply = new JSONObject[1];
            BumpHttpClient client = new BumpHttpClient();
            client.setOnFinish(result -> reply[0] = result);
            // doInBackground is called directly on the test thread, and the assertion right after
            // it needs the callback to have run by then.
            client.doInBackground(url, "a=1");
            assertEquals("受付", reply[0].getString("message"));

            UploadData upload = new UploadData(url);
            // The path names no file, yet uploadFile still returns true and keeps the parsed
            // reply.
            assertTrue(upload.uploadFile("no-file", 5000));
            assertEquals("受付", upload.getResult().getString("message"));
        } finally {
            gzipServer.stop(0);
        }
    }

    @Test
    public void signInStoresKeyAndListsThenCloses() {
        AppTestSupport.launch();
        AppTestSupport.waitForLists();
        // The stored lists are removed first, so the second waitForLists proves that the sign-in
        // fetched them again.
        prefs().edit().remove("mode_items").remove("observations").apply();
        AppTestSupport.signIn();

        AppTestSupport.waitForLists();
        assertEquals("surveyor", PreferenceUtil.getUserName(AppTestSupport.context()));
        assertEquals("secret", PreferenceUtil.getPassword(AppTestSupport.context()));
        // The key has 32 characters, the random UUID without its hyphens that the server issues.
        assertEquals(32, PreferenceUtil.getTerminalKey().length());
        // The server answers has_group_id false, so no group id is recorded.
        assertFalse(PreferenceUtil.hasGroupId());
    }

    @Test
    public void refusedSignInShowsTheReasonAndStoresNothing() {
        AppTestSupport.launch();
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUserName)).setText("surveyor");
        activity.findViewById(R.id.btnActivation).performClick();

        TextView message = activity.findViewById(R.id.textMessage);
        waitFor(() -> message.getText().toString().startsWith(activity.getString(R.string.message_fail)));
        // The server's reason is shown after the R.string.message_fail text.
        assertEquals(activity.getString(R.string.message_fail) + "(user name and password are required)",
                message.getText().toString());
        assertFalse(activity.isFinishing());
        // A refused sign-in leaves the terminal key as the empty string.
        assertEquals("", PreferenceUtil.getTerminalKey());
    }

    @Test
    public void deviceWithTerminalIdHasSignInDisabled() {
        // A stored terminal_id alone is enough to turn the sign-in button off.
        prefs().edit().putString("terminal_id", "7").apply();
        AppTestSupport.launch();
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.btnActivation).isEnabled());
    }

    @Test
    public void oldDeviceFetchesItsKeyOnResume() {
        // Both ids are positive numbers, which the server's get_key call needs before it issues a
        // key.
        prefs().edit().putString("user_id", "3").putString("terminal_id", "7").apply();
        AppTestSupport.launch();

        waitFor(() -> !PreferenceUtil.getTerminalKey().isEmpty());
        assertEquals(32, PreferenceUtil.getTerminalKey().length());
        assertTrue(PreferenceUtil.isActivate());
    }
}
