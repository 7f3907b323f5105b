/*
 * Drives MainActivity and the MyPreference settings activity under Robolectric, running every UI
 * step by idling the main looper. The helper fix builds a GPS Location. sendFix delivers it
 * through the shadow LocationManager and runs the work that this posts. open clicks a top-menu
 * button and returns the fragment that then sits in R.id.container. The tests cover the permission
 * request when CAMERA and location are not granted, Back from each screen to the top menu, the
 * display and timeout of fixes on the comment screen, and the settings rows.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvador.component.preference.ButtonPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The launcher's screen and what MainActivity joins to the screens: permissions, Back, fixes; settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A GPS-provider fix stamped with the current time; accuracy is in metres.
     */
    static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static void sendFix(MainActivity activity, Location location) {
        // simulateLocation hands the fix to the listeners registered with this LocationManager;
        // idling then runs what they post to the UI.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The cast is unchecked, so the caller's type T must match the fragment that the button shows.
     */
    static <T> T open(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the looper has idled is the fragment transaction committed and the new
        // fragment found in the container.
        return (T) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Builds MainActivity directly instead of through AppTestSupport.launch, so CAMERA and
     * location are not granted.
     */
    @Test
    public void missingPermissionsAreAskedForThenTheAppCloses() {
        AppTestSupport.startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog appears some time after setup, so the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_permission_not_enough), shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK requests two permissions, CAMERA first, and the activity finishes right
        // after asking.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length == 2);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backReturnsToTheTopMenuThenLeaves() {
        MainActivity activity = AppTestSupport.launch().get();
        // Each of the four menu buttons must lead away from the top menu, and Back, sent as a down
        // and up pair, must lead back without closing the activity.
        for (int button : new int[]{R.id.toCamera, R.id.toComment, R.id.toMap, R.id.toPhotoList}) {
            assertFalse(open(activity, button) instanceof TopScreenFragment);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof TopScreenFragment);
            assertFalse(activity.isFinishing());
        }
        // Back on the top menu itself closes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fixesReachTheScreenAndThreeSecondsWithoutOneTimeOut() {
        MainActivity activity = AppTestSupport.launch().get();
        open(activity, R.id.toComment);
        TextView latitude = activity.findViewById(R.id.text_latitude);

        // The fix is at 35.681236, 139.767125 with 10 m accuracy, and the latitude appears with
        // six decimals.
        sendFix(activity, fix(35.681236, 139.767125, 10));
        assertEquals("35.681236", latitude.getText().toString());
        // After 2500 ms with no new fix, the value is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("35.681236", latitude.getText().toString());
        // Another 1000 ms makes 3500 ms, and the text falls back to the R.string.text_latitude
        // placeholder. So the timeout lies between 2.5 and 3.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(activity.getString(R.string.text_latitude), latitude.getText().toString());
    }

    @Test
    public void settingsShowVersionSignInAndLocationSwitch() {
        // launch runs first for the server and the granted permissions, and only then is the
        // settings activity built.
        AppTestSupport.launch();
        ActivityController<MyPreference> controller = Robolectric.buildActivity(MyPreference.class).setup();
        MyPreference settings = controller.get();
        Preference version = settings.findPreference(settings.getString(R.string.pref_key_application_version));
        ButtonPreference login = (ButtonPreference) settings.findPreference(settings.getString(R.string.pref_key_login));
        SwitchPreference useLocation = (SwitchPreference) settings.findPreference(settings.getString(R.string.pref_key_use_location));

        assertEquals("バージョン : 1.0", version.getTitle().toString());
        // With no user stored, the sign-in row's summary is "not applicable".
        assertEquals("not applicable", login.getSummary().toString());
        assertTrue(useLocation.isChecked());

        // Pausing and resuming makes the screen read the stored user name again, and the summary
        // follows it.
        controller.pause();
        AppTestSupport.prefs().edit().putString(settings.getString(R.string.pref_key_login_user), "surveyor").apply();
        controller.resume();
        assertEquals("surveyor", login.getSummary().toString());

        ListView list = settings.getListView();
        // populateItems creates the list's child views, without which getChildAt returns nothing.
        shadowOf(list).populateItems();
        // Row 1 is the sign-in row, and clicking it starts ActivationActivity.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivationActivity.class.getName(), started.getComponent().getClassName());
    }
}
