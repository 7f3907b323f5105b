package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.prefs;
import static com.lorvador.photoreport.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.lorvador.http.Observation;
import com.lorvador.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app's calls to the report server: lists at launch, sign-in, the old device's key. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    @Test
    public void launchFetchesAndStoresTheLists() throws Exception {
        AppTestSupport.launch();
        AppTestSupport.waitForLists();

        List<Observation> modes = PreferenceUtil.getItems(AppTestSupport.context(), R.string.pref_key_mode_items);
        List<Observation> types = PreferenceUtil.getItems(AppTestSupport.context(), R.string.pref_key_observations);
        assertEquals(2, modes.size());
        assertEquals(5, types.size());
        assertEquals(3, types.get(1).getLevelInput());
    }

    @Test
    public void signInStoresKeyAndListsThenCloses() {
        AppTestSupport.launch();
        AppTestSupport.waitForLists();
        prefs().edit().remove("mode_items").remove("observations").apply();
        AppTestSupport.signIn();

        AppTestSupport.waitForLists();
        assertEquals("surveyor", PreferenceUtil.getUserName(AppTestSupport.context()));
        assertEquals("secret", PreferenceUtil.getPassword(AppTestSupport.context()));
        assertEquals(32, PreferenceUtil.getTerminalKey().length());
        assertFalse(PreferenceUtil.hHasGroupId());
    }

    @Test
    public void refusedSignInShowsTheReasonAndStoresNothing() {
        AppTestSupport.launch();
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUserName)).setText("surveyor");
        activity.findViewById(R.id.btnActivation).performClick();

        TextView message = activity.findViewById(R.id.textMessage);
        waitFor(() -> message.getText().toString().startsWith(activity.getString(R.string.message_fail)));
        assertEquals(activity.getString(R.string.message_fail) + "(user name and password are required)",
                message.getText().toString());
        assertFalse(activity.isFinishing());
        assertEquals("", PreferenceUtil.getTerminalKey());
    }

    @Test
    public void deviceWithTerminalIdHasSignInDisabled() {
        prefs().edit().putString("terminal_id", "7").apply();
        AppTestSupport.launch();
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertFalse(activity.findViewById(R.id.btnActivation).isEnabled());
    }

    @Test
    public void oldDeviceFetchesItsKeyOnResume() {
        prefs().edit().putString("user_id", "3").putString("terminal_id", "7").apply();
        AppTestSupport.launch();

        waitFor(() -> !PreferenceUtil.getTerminalKey().isEmpty());
        assertEquals(32, PreferenceUtil.getTerminalKey().length());
        assertTrue(PreferenceUtil.isActivate());
    }
}
