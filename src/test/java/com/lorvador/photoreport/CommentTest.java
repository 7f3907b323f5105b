/*
 * Tests the text-report screen, which sends no photo: the comment, the mode and type spinners, the
 * level fields, and the save rules. Each test launches the app and waits for the fetched lists. It
 * then opens the screen from the top menu and drives its widgets. The save helper clicks Save and
 * returns the message of the dialog that click produced. The spinner positions used follow the
 * lists the test server supplies: mode 1 gives 4 type entries, mode 2 gives 3.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.CameraTest.select;
import static com.lorvador.photoreport.ScreensTest.fix;
import static com.lorvador.photoreport.ScreensTest.open;
import static com.lorvador.photoreport.ScreensTest.sendFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvador.db.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The text report, and the rules its form rests on: SpinnerController's lists and levels, 25 m, required levels. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

    /**
     * Set by openTextReport; every helper below reads it.
     */
    private MainActivity activity;

    /**
     * The lists must be fetched before the screen opens, so that the spinners can fill.
     */
    private void openTextReport() {
        activity = AppTestSupport.launch().get();
        AppTestSupport.waitForLists();
        open(activity, R.id.toComment);
    }

    /**
     * The mode spinner always holds 3 entries. The type count depends on the chosen mode (4 for
     * mode 1, 3 for mode 2), so the caller passes it.
     */
    private void choose(int mode, int typeChoices, int type) {
        select(activity.findViewById(R.id.spinner_select_mode), 3, mode);
        select(activity.findViewById(R.id.spinner_select_type), typeChoices, type);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Resetting first ensures getLatestAlertDialog returns the dialog from this click, not from an
     * earlier save.
     */
    private String save() {
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void textReportIsStoredAtTheFixAndOkClearsTheInputs() {
        openTextReport();
        // An accuracy of 12.6 m is shown rounded, as "13 [m]", while the longitude is shown
        // exactly as sent.
        sendFix(activity, fix(35.681236, 139.767125, 12.6f));
        assertEquals("13 [m]", ((TextView) activity.findViewById(R.id.text_accuracy)).getText().toString());
        assertEquals("139.767125", ((TextView) activity.findViewById(R.id.text_longitude)).getText().toString());
        // Mode 1, then type 1 of 4 entries, a type with no level fields.
        choose(1, 4, 1);
        EditText comment = activity.findViewById(R.id.text_comment);
        comment.setText("落石あり");

        assertEquals(activity.getString(R.string.message_saved), save());
        DBAdapter db = new DBAdapter(activity);
        db.open();
        Cursor row = db.getAll();
        row.moveToFirst();
        // Text reports are stored under an asterisk followed by 13 digits, not a file name.
        assertTrue(row.getString(0).matches("\\*\\d{13}"));
        // Columns 2, 3 and 4 hold latitude, longitude and the joined comment. The position matches
        // the sent location to 1e-9.
        assertEquals(35.681236, row.getDouble(2), 1e-9);
        assertEquals(139.767125, row.getDouble(3), 1e-9);
        // With no level fields shown, the last three of the six joined fields are empty.
        assertEquals("落石あり[{(]})落下物[{(]})Road[{(]})[{(]})[{(]})", row.getString(4));
        db.close();

        // OK on the saved message clears the comment and returns the type spinner to its
        // placeholder, ready for the next report.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", comment.getText().toString());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_select_type)).getSelectedItemPosition());
    }

    @Test
    public void saveIsEnabledOnlyWithAFixOf25MetresOrBetter() {
        openTextReport();
        View save = activity.findViewById(R.id.button_save);
        assertFalse(save.isEnabled());
        sendFix(activity, fix(35.0, 139.0, 25.0f));
        assertTrue(save.isEnabled());
        sendFix(activity, fix(35.0, 139.0, 25.5f));
        assertFalse(save.isEnabled());
        // When a location is too coarse, the status line explains why Save is off.
        assertEquals(activity.getString(R.string.message_can_not_save),
                ((TextView) activity.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void typesFollowTheModeAndTheirLevelInputShowsTheFields() {
        openTextReport();
        choose(1, 4, 1); // 落下物, level_input 0
        Spinner types = activity.findViewById(R.id.spinner_select_type);
        assertEquals("段差", types.getItemAtPosition(2));
        // A type with level_input 0 hides both the number fields and the level choice.
        assertEquals(View.GONE, visibility(R.id.layout_level_input));
        assertEquals(View.GONE, visibility(R.id.layout_level_select));

        select(types, 4, 2); // 段差, level_input 3
        assertEquals(View.GONE, visibility(R.id.layout_level_input));
        // level_input 3 shows the radio level choice instead of number fields.
        assertEquals(View.VISIBLE, visibility(R.id.layout_level_select));

        select(types, 4, 3); // 陥没, level_input 1
        // level_input 1 shows one number field, with a cm unit, and keeps the second field hidden.
        assertEquals(View.VISIBLE, visibility(R.id.layout_level_input));
        assertEquals(View.GONE, visibility(R.id.layout_level_select));
        assertEquals(View.GONE, visibility(R.id.text_level_input2));
        assertEquals("cm", ((TextView) activity.findViewById(R.id.text_unit)).getText().toString());

        choose(2, 3, 2); // 施設 has 破損 and 通路幅 only; 通路幅, level_input 2
        assertEquals("破損", ((Spinner) activity.findViewById(R.id.spinner_select_type)).getItemAtPosition(1));
        // level_input 2 adds the second field, with its own unit, m.
        assertEquals(View.VISIBLE, visibility(R.id.text_level_input2));
        assertEquals("m", ((TextView) activity.findViewById(R.id.text_unit2)).getText().toString());
    }

    @Test
    public void shownLevelFieldsAreRequired() {
        openTextReport();
        // A 5 m location keeps Save enabled, so only the form rules decide the outcome.
        sendFix(activity, fix(35.0, 139.0, 5f));
        String required = activity.getString(R.string.error_type_required);
        assertEquals(required, save()); // no type

        choose(2, 3, 2); // two level fields
        ((EditText) activity.findViewById(R.id.text_level_input)).setText("1.5");
        // Only the first of the two shown level fields is filled, so the save is refused.
        assertEquals(required, save());

        choose(1, 4, 2); // level choice
        // A level-choice type with no radio checked is refused too. None of the three refusals
        // stored a record.
        assertEquals(required, save());
        assertEquals(0, AppTestSupport.storedRecords());
        ((RadioButton) activity.findViewById(R.id.radio_level_medium)).setChecked(true);
        // Checking a level radio is enough for the save to go through, and exactly one record is
        // stored.
        assertEquals(activity.getString(R.string.message_saved), save());
        assertEquals(1, AppTestSupport.storedRecords());
    }
}
