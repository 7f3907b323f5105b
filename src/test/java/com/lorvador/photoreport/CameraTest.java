/*
 * Exercises the camera screen under Robolectric, step by step as the phone would drive it. Each
 * test launches MainActivity, opens CameraFragment and calls its surface callbacks by hand, then
 * sends a location through ScreensTest.sendFix. It then presses the shutter and passes a JPEG to
 * onPictureTaken, standing in for the camera's callback. The tests then check the toasts, the
 * camera's GPS parameters, the save dialog and the database record. The location must arrive
 * before the shutter is pressed, and the mode and type lists must be fetched before the dialog's
 * spinners can fill. The select helper is shared with CommentTest.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.photo;
import static com.lorvador.photoreport.AppTestSupport.prefs;
import static com.lorvador.photoreport.AppTestSupport.waitFor;
import static com.lorvador.photoreport.ScreensTest.fix;
import static com.lorvador.photoreport.ScreensTest.open;
import static com.lorvador.photoreport.ScreensTest.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvador.db.PictureRecord;
import com.lorvador.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** Picks an entry once the spinner holds its choices (placeholder first) from SpinnerController. */
    static void select(Spinner spinner, int choices, int position) {
        // SpinnerController fills the adapter only after the lists are available, so this waits
        // for the exact count, placeholder included. For example, the mode spinner counts 3: a
        // placeholder and two modes. Selecting earlier would hit an empty or stale adapter.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == choices);
        spinner.setSelection(position);
        // Spinner selection callbacks are posted to the main looper, so idling runs them before
        // the caller looks at anything that depends on the choice, such as the type list that
        // follows the mode.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera screen with its surface made, as the phone does when it shows. */
    static CameraFragment camera(MainActivity activity) {
        CameraFragment fragment = open(activity, R.id.toCamera);
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // Robolectric never creates a real surface, so the test calls the fragment's SurfaceHolder
        // callbacks itself, with a 480x640 portrait size.
        fragment.surfaceCreated(surface.getHolder());
        fragment.surfaceChanged(surface.getHolder(), 0, 480, 640);
        return fragment;
    }

    @Test
    public void shotWithFixIsSavedAndItsCommentStoredWithTheExifPosition() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        AppTestSupport.waitForLists();
        CameraFragment fragment = camera(activity);
        // A location with 8 m accuracy, so the shutter is allowed.
        sendFix(activity, fix(35.681236, 139.767125, 8));

        activity.findViewById(R.id.button_take_image).performClick();
        // The shutter is accepted once a location is held, and it writes the position into the
        // camera parameters checked below.
        assertEquals(activity.getString(R.string.message_taked), ShadowToast.getTextOfLatestToast());
        Camera camera = Camera.open(); // the same camera: the phone keeps parameters per camera id
        // The camera parameters hold the coordinates as the same six-decimal strings that were
        // sent.
        assertEquals("35.681236", camera.getParameters().get("gps-latitude"));
        assertEquals("139.767125", camera.getParameters().get("gps-longitude"));

        // The phone hands the JPEG it wrote, with the fix in its EXIF, to the picture callback.
        fragment.onPictureTaken(photo(), camera);
        // Runs the work onPictureTaken posted to the main thread, such as showing the save dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The shutter click alone already creates entries in this folder (the two-shot test counts
        // them without any picture callback). The length filter keeps only the file that received
        // the JPEG.
        File[] shots = new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "photoreport").listFiles(file -> file.length() > 1000);
        assertEquals(1, shots.length);
        String name = shots[0].getName();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the shot's time in the slash format that the record also stores (see
        // the datetime assertion below).
        assertEquals("2026/12/01 10:20:30", ((android.widget.TextView) dialog.findViewById(R.id.text_datetime)).getText().toString());
        // The map image frame is visible because the photo carries a position.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.frame_map_image).getVisibility());
        // Mode index 1 of 3 entries, then type index 3 of 4 entries. That is the type whose single
        // level field takes "12".
        select(dialog.findViewById(R.id.spinner_select_mode), 3, 1);
        select(dialog.findViewById(R.id.spinner_select_type), 4, 3);
        ((EditText) dialog.findViewById(R.id.text_level_input)).setText("12");
        ((EditText) dialog.findViewById(R.id.textCommentDialog)).setText("穴があります");
        // Save stores the record and closes the dialog; idling runs whatever the click posted.
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PictureRecord record = AppTestSupport.stored(name);
        // The stored comment joins six fields with "[{(]})": the text, the type, the mode, the
        // first level, the second level and the level choice. Here "12" fills the fourth field and
        // the last two are empty.
        assertEquals("穴があります[{(]})陥没[{(]})Road[{(]})12[{(]})[{(]})", record.getComment());
        // The position is read back within 1e-5, looser than the text-report test, because it
        // comes through the photo rather than directly from the location.
        assertEquals(35.681236, record.getLatitude(), 1e-5);
        assertEquals(139.767125, record.getLongitude(), 1e-5);
        assertEquals("2026/12/01 10:20:30", record.getDatetime());
        // A successful save dismisses the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void twoShotsWhileOneFixIsHeldAreSavedUnderTwoNames() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        camera(activity);
        sendFix(activity, fix(35.681236, 139.767125, 8));
        activity.findViewById(R.id.button_take_image).performClick();
        Thread.sleep(1000); // the shot's time names the file, to the second
        activity.findViewById(R.id.button_take_image).performClick();
        // Both clicks left an entry, so the two names differ.
        assertEquals(2, new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "photoreport").list().length);
    }

    @Test
    public void shutterIsRefusedWithoutFixOrWithLocationOffAndSaveNeedsAType() throws Exception {
        MainActivity activity = AppTestSupport.launch().get();
        CameraFragment fragment = camera(activity);
        // No location has been sent yet, so the shutter only shows the refusal toast.
        activity.findViewById(R.id.button_take_image).performClick();
        assertEquals(activity.getString(R.string.message_can_not_take), ShadowToast.getTextOfLatestToast());

        sendFix(activity, fix(35.681236, 139.767125, 8));
        // apply() updates the in-memory preferences at once, so the next click already sees
        // location turned off even though a location is held.
        prefs().edit().putBoolean(activity.getString(R.string.pref_key_use_location), false).apply();
        // Clears the previous toast so the assertion below checks a toast shown by this click.
        ShadowToast.reset();
        activity.findViewById(R.id.button_take_image).performClick();
        assertEquals(activity.getString(R.string.message_can_not_take), ShadowToast.getTextOfLatestToast());

        // Waits for the launch's fetch first, so it cannot write the lists back after they are
        // removed below; the saved strings are restored afterwards.
        AppTestSupport.waitForLists();
        String modes = prefs().getString("mode_items", ""), types = prefs().getString("observations", "");
        prefs().edit().remove("mode_items").remove("observations").commit(); // lists never fetched
        fragment.onPictureTaken(photo(), Camera.open());
        // With no lists, the type stays unset and Save shows the type-required message.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_save).performClick();
        assertEquals(activity.getString(R.string.error_type_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // commit() writes synchronously, so the next dialog reads the restored lists.
        prefs().edit().putString("mode_items", modes).putString("observations", types).commit();

        fragment.onPictureTaken(photo(), Camera.open());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        select(dialog.findViewById(R.id.spinner_select_mode), 3, 1);
        // The mode is chosen but the type is left on its placeholder. The wait ensures the refusal
        // comes from the empty choice, not from an unfilled list.
        waitFor(() -> ((Spinner) dialog.findViewById(R.id.spinner_select_type)).getCount() == 4);
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_type_required),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused save leaves the dialog open, and neither attempt stored a record.
        assertTrue(dialog.isShowing());
        assertEquals(0, AppTestSupport.storedRecords());
    }
}
