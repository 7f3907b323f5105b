/*
 * Tests the photo list screen: which photos and text reports it shows, editing, deleting,
 * uploading, the CSV file, and the import of sidecar comments. Most tests start from
 * openListWithEntries. It writes photos into external storage and records into the database, then
 * opens the list from the top menu and waits for the adapter to load. Rows are read with
 * getChildAt only after populateItems has laid them out. Uploads need two steps: the list starts
 * UploadService, and uploadUntil runs that service by hand and waits for the result dialog. The
 * tests then check the result against the database and the files the test server stored.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.putPhoto;
import static com.lorvador.photoreport.AppTestSupport.stored;
import static com.lorvador.photoreport.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;
import com.lorvador.http.UploadService;
import com.lorvador.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The photo list: list, edit, delete, upload, the CSV file and sidecar comments. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoListTest {

    /**
     * The asterisk name marks a text report, as in CommentTest; it has no file on disk.
     */
    static final String TEXT_REPORT = "*1764590400000";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    /** Two photos with a GPS position, one without, a text report and a photo's record; then the list. */
    private void openListWithEntries() throws Exception {
        // The controller is kept so that later tests can pause and resume the activity.
        controller = AppTestSupport.launch();
        activity = controller.get();
        File dir = Config.FILE_EXTERNAL_PUBLIC_DIR;
        // Three photos, in the app's own folder, in Camera, and at the top of the directory. Only
        // the last one loses its GPS latitude below.
        putPhoto(new File(dir, "photoreport"), "20261201_102030.jpg", "2026:12:01 10:20:30");
        putPhoto(new File(dir, "Camera"), "IMG_0001.JPG", "2026:11:30 09:00:00");
        ExifInterface noGps = new ExifInterface(putPhoto(dir, "nogps.jpg", "2026:12:02 10:00:00").getPath());
        // Removing only the latitude is enough to keep this photo off the list, which then counts
        // 3 entries.
        noGps.setAttribute(ExifInterface.TAG_GPS_LATITUDE, null);
        noGps.saveAttributes();
        // Records exist for the text report and for IMG_0001.JPG, both marked uploaded. The photo
        // in the app's folder has no record.
        save(new PictureRecord(TEXT_REPORT, "2026/12/01 12:00:00", 35.5, 139.5,
                "路面に段差[{(]})段差[{(]})Road[{(]})[{(]})[{(]})中", true));
        save(new PictureRecord("IMG_0001.JPG", "2026/11/30 09:00:00", 35.681236, 139.767125,
                "穴[{(]})陥没[{(]})Road[{(]})12[{(]})[{(]})", true));
        reopenList();
    }

    /**
     * If the top menu is not on screen, a back key returns to it first, so the list button can be
     * clicked.
     */
    private void reopenList() {
        if (activity.findViewById(R.id.toPhotoList) == null) {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.toPhotoList).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list = activity.findViewById(android.R.id.list);
        // The adapter is set only after loading finishes, so the test waits for it. populateItems
        // then lays out the rows that getChildAt reads.
        waitFor(() -> list.getAdapter() != null);
        shadowOf(list).populateItems();
    }

    /**
     * Opens and closes the database for each record written.
     */
    private void save(PictureRecord record) {
        DBAdapter db = new DBAdapter(activity);
        db.open();
        db.save(record);
        db.close();
    }

    /**
     * Row indexes are child positions, valid only after populateItems and only for laid-out rows.
     */
    private String rowText(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * Idles first so that the dialog a click posted is showing before it is read.
     */
    private String lastDialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the UploadService the list started, as the host does, until the list shows MESSAGE. */
    private void uploadUntil(String message) {
        // Robolectric records a started service but does not run it, so this builds the service
        // from the recorded intent and calls startCommand.
        Robolectric.buildService(UploadService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        // String.valueOf turns a null message into "null", so a dialog without a message simply
        // fails the match and the wait continues.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /**
     * Clicks a button of the latest dialog and runs what that click posted.
     */
    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MediaStore with no row for a photo; it keeps the last cursor it handed out. */
    public static class NoMediaRows extends ContentProvider {
        /**
         * Static so that the test can check, after the list used it, that the cursor was closed.
         */
        static MatrixCursor handedOut;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with only an _ID column, and keeps it in handedOut.
            return handedOut = new MatrixCursor(new String[]{BaseColumns._ID});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void listShowsGpsPhotosAndTextReportsNewestFirst() throws Exception {
        openListWithEntries();

        // Three entries: the photo without GPS is left out.
        assertEquals(3, list.getAdapter().getCount());
        // The text report comes first because it is newest. It hides the file name, shows the
        // first two comment fields after two spaces, and shows the uploaded flag from its record.
        assertEquals("2026/12/01 12:00:00", rowText(0, R.id.textDatetime));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.textFilename).getVisibility());
        assertEquals("  路面に段差 / 段差", rowText(0, R.id.textComment));
        assertEquals(activity.getString(R.string.upload_status_uploaded), rowText(0, R.id.textUploadStatus));

        // A photo without a record shows its name and thumbnail, an empty comment, and
        // not-uploaded.
        assertEquals("2026/12/01 10:20:30", rowText(1, R.id.textDatetime));
        assertEquals("  20261201_102030.jpg", rowText(1, R.id.textFilename));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.imageThumbnail).getVisibility());
        assertEquals("", rowText(1, R.id.textComment));
        assertEquals(activity.getString(R.string.upload_status_not_upload), rowText(1, R.id.textUploadStatus));

        // The Camera folder photo takes its comment from its record.
        assertEquals("  IMG_0001.JPG", rowText(2, R.id.textFilename));
        assertEquals("  穴 / 陥没", rowText(2, R.id.textComment));

        // A photo with no EXIF thumbnail and none in MediaStore, bound to a recycled row that showed one.
        File bare = new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "bare.jpg");
        // A JPEG made from a bitmap, so it has no EXIF thumbnail. A position and time are added so
        // the list shows it.
        try (FileOutputStream out = new FileOutputStream(bare)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(bare.getPath());
        exif.setLatLong(35.5, 139.5);
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:12:03 08:00:00");
        exif.saveAttributes();
        // Registers the provider under MediaStore's authority, so the thumbnail lookup for this
        // photo finds no row.
        Robolectric.setupContentProvider(NoMediaRows.class, MediaStore.AUTHORITY);
        reopenList();
        // The new photo sorts first. It is bound to row 2's view, which showed a thumbnail, so the
        // test can check that the old image does not stay visible.
        View recycled = list.getAdapter().getView(0, list.getChildAt(2), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.imageThumbnail).getVisibility());
        // The empty cursor from the lookup is closed after use.
        assertTrue(NoMediaRows.handedOut.isClosed());
    }

    @Test
    public void editingAnEntryStoresTheChangeForTextReportsAndPhotos() throws Exception {
        openListWithEntries();
        // The dialog's type spinner fills only from the fetched lists.
        AppTestSupport.waitForLists();
        // Rows 0 and 2 are the text report and the photo that have records.
        for (int row : new int[]{0, 2}) {
            list.performItemClick(list.getChildAt(row), row, 0);
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText comment = dialog.findViewById(R.id.textCommentDialog);
            assertEquals(row == 0 ? "路面に段差" : "穴", comment.getText().toString());
            Spinner types = dialog.findViewById(R.id.spinner_select_type);
            // Waits for the type list and the selection restored from the record, so Save keeps
            // the stored type instead of refusing.
            waitFor(() -> types.getCount() == 4 && types.getSelectedItemPosition() > 0);
            comment.setText("修正" + row);
            dialog.findViewById(R.id.button_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // Only the text field changed; type, mode, levels and level choice stay as stored.
        assertEquals("修正0[{(]})段差[{(]})Road[{(]})[{(]})[{(]})中", stored(TEXT_REPORT).getComment());
        assertEquals("修正2[{(]})陥没[{(]})Road[{(]})12[{(]})[{(]})", stored("IMG_0001.JPG").getComment());
        // Editing keeps the uploaded flag as stored.
        assertTrue(stored(TEXT_REPORT).getUploaded() && stored("IMG_0001.JPG").getUploaded());
        // Saving an edit also rewrites the CSV file with the new text.
        assertTrue(Files.readString(new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "photoreport.txt").toPath()).contains("修正0"));

        reopenList();
        // After reopening, the list shows the edited comment.
        assertEquals("  修正0 / 段差", rowText(0, R.id.textComment));
    }

    @Test
    public void aRowTappedWhileTheListReloadsOpensThatRow() throws Exception {
        openListWithEntries();
        // Ten more photos, plus pause and resume, make the list load again while the test taps
        // right away.
        for (int i = 0; i < 10; i++) {
            Files.write(new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "more" + i + ".jpg").toPath(), AppTestSupport.photo());
        }
        controller.pause().resume();
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        EditText comment = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textCommentDialog);
        // The tap opens the entry that row 0 showed, the text report, even though a reload is in
        // progress.
        assertEquals("路面に段差", comment.getText().toString());
    }

    @Test
    public void checkedRowsAreDeletedAfterConfirmation() throws Exception {
        openListWithEntries();
        activity.findViewById(R.id.button_delete_image).performClick();
        // Delete with nothing checked only shows a toast.
        assertEquals(activity.getString(R.string.message_not_selected), ShadowToast.getTextOfLatestToast());

        // Row 2 is IMG_0001.JPG, a photo that has both a file and a record.
        list.getChildAt(2).findViewById(R.id.checkSelection).performClick();
        activity.findViewById(R.id.button_delete_image).performClick();
        assertEquals(activity.getString(R.string.message_delete_confirm), lastDialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        // Confirming removes the file from disk and its record, and the list drops to 2 entries.
        assertFalse(new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "Camera/IMG_0001.JPG").exists());
        assertNull(stored("IMG_0001.JPG"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void checkedEntriesAreUploadedToTheServerAfterPolicyAndConfirmation() throws Exception {
        openListWithEntries();
        // Signing in stores a terminal key that the test server accepts.
        AppTestSupport.signIn();
        activity.findViewById(R.id.button_upload_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first upload click shows the policy dialog. Agreeing with nothing checked ends in
        // the toast.
        press(AlertDialog.BUTTON_POSITIVE); // the policy: agree, and with nothing checked the toast
        assertEquals(activity.getString(R.string.message_not_selected), ShadowToast.getTextOfLatestToast());
        // Rows 0 and 1 are the text report and the photo in the app's folder.
        list.getChildAt(0).findViewById(R.id.checkSelection).performClick();
        list.getChildAt(1).findViewById(R.id.checkSelection).performClick();
        // The server creates one folder per upload, so the folders present now are listed and the
        // new ones are found by difference; the folder may not exist yet.
        List<File> before = Arrays.asList(AppTestSupport.UPLOADS.exists() ? AppTestSupport.UPLOADS.listFiles() : new File[0]);

        activity.findViewById(R.id.button_upload_image).performClick(); // agreement remembered: no policy
        assertEquals(activity.getString(R.string.message_share_confirm), lastDialogMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Runs the upload service until the list shows the success message.
        uploadUntil(activity.getString(R.string.message_photo_uploaded));
        // Lays out the rows again so that the refreshed upload status can be read.
        shadowOf(list).populateItems();

        assertEquals(activity.getString(R.string.upload_status_uploaded), rowText(1, R.id.textUploadStatus));
        assertTrue(stored("20261201_102030.jpg").getUploaded());
        assertTrue(stored(TEXT_REPORT).getUploaded());
        File[] after = AppTestSupport.UPLOADS.listFiles();
        // Two new folders, one for each checked entry.
        assertEquals(before.size() + 2, after.length);
        File photoUpload = null;
        // The photo's folder is the new one that holds its file.
        for (File dir : after) {
            if (!before.contains(dir) && new File(dir, "20261201_102030.jpg").exists()) photoUpload = dir;
        }
        // fields.txt holds one tab-separated name and value per form field sent.
        List<String> fields = Files.readAllLines(new File(photoUpload, "fields.txt").toPath());
        assertTrue(fields.contains("app_version_code\t1"));
        assertTrue(fields.contains("data[User][terminal_key]\t" + com.lorvador.util.PreferenceUtil.getTerminalKey()));
        assertTrue(fields.contains("filename\t20261201_102030.jpg"));
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(new File(photoUpload, "20261201_102030.jpg").getPath(), bounds);
        // The 1600x1200 test photo arrives 1024 pixels wide, so it is scaled down before sending.
        assertEquals(1024, bounds.outWidth);
    }

    @Test
    public void declinedPolicyStopsAndAnUploadBeforeSignInGetsTheServersError() throws Exception {
        openListWithEntries();
        list.getChildAt(1).findViewById(R.id.checkSelection).performClick();
        activity.findViewById(R.id.button_upload_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the policy starts no upload service.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedService());

        // The policy is asked again after a decline, then the share confirmation follows.
        activity.findViewById(R.id.button_upload_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        // Without sign-in, the server rejects the terminal key. The message is the upload error, a
        // newline, then the server's text.
        uploadUntil(activity.getString(R.string.message_err_upload) + "\nunknown terminal key");
        // A rejected upload leaves the photo marked not uploaded.
        assertFalse(stored("20261201_102030.jpg").getUploaded());
    }

    @Test
    public void uploadsTheServerCannotStoreEndWithTheUploadError() throws Exception {
        openListWithEntries();
        AppTestSupport.signIn();
        list.getChildAt(0).findViewById(R.id.checkSelection).performClick();
        list.getChildAt(1).findViewById(R.id.checkSelection).performClick();
        activity.findViewById(R.id.button_upload_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        // The upload folder is moved aside and a plain file is put at its path, so the server
        // cannot store anything.
        File kept = new File(AppTestSupport.UPLOADS.getPath() + ".kept");
        AppTestSupport.UPLOADS.renameTo(kept);
        try {
            AppTestSupport.UPLOADS.createNewFile(); // the stand-in answers 500 for each record
            uploadUntil(activity.getString(R.string.message_err_upload));
        } finally {
            // Restores the real upload folder even if the wait fails, for later tests.
            AppTestSupport.UPLOADS.delete();
            kept.renameTo(AppTestSupport.UPLOADS);
        }
    }

    @Test
    public void leavingTheAppWritesTheCsvAndAChangedCsvIsImportedByTheList() throws Exception {
        openListWithEntries();
        // Pausing the activity writes the CSV file.
        controller.pause();
        File csv = new File(Config.FILE_EXTERNAL_PUBLIC_DIR, "photoreport.txt");
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("picture_name,datetime,latitude,longitude,comment,uploaded,lastupdate", lines.get(0));
        // The header plus one line for each record; the photo without a record is not written.
        assertEquals(3, lines.size());

        // A new text report, not uploaded, appended as if edited outside the app.
        lines.add("*1764662400000,2026/12/02 08:00:00,35.1,139.1,外部から[{(]})落下物,0,x");
        Files.write(csv.toPath(), lines);
        // Moves the modified time 5 seconds later, so the file counts as changed since the app
        // wrote it.
        csv.setLastModified(csv.lastModified() + 5000);
        controller.resume();
        reopenList();
        // The imported report is the newest entry and appears first.
        assertEquals("2026/12/02 08:00:00", rowText(0, R.id.textDatetime));
        assertEquals("  外部から / 落下物", rowText(0, R.id.textComment));
    }

    @Test
    public void sidecarCommentBecomesThePhotosRecordAtLaunch() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "old");
        putPhoto(dir, "P1.JPG", "2026:10:20 16:30:45");
        File sidecar = new File(dir, "P1.txt");
        // A sidecar .txt beside a DCIM photo holds tab-separated lines for the comment and the
        // upload flag.
        Files.write(sidecar.toPath(), "comment\t古いコメント\nuploadFlag\ttrue\n".getBytes("UTF-8"));
        File undated = putPhoto(dir, "P2.JPG", null); // no EXIF date: the file time stands in
        File sidecar2 = new File(dir, "P2.txt");
        Files.write(sidecar2.toPath(), "comment\t日付なし\n".getBytes("UTF-8"));

        activity = AppTestSupport.launch().get();
        // The launch imports each sidecar into a record and then deletes it, so the files vanish
        // once the import is done.
        waitFor(() -> !sidecar.exists() && !sidecar2.exists());
        // With no EXIF date, the record takes the file's modified time in EXIF colon format.
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date(undated.lastModified())),
                stored("P2.JPG").getDatetime());
        PictureRecord record = stored("P1.JPG");
        // The record takes the sidecar's comment and upload flag, the EXIF date, and the position
        // from the photo's EXIF.
        assertEquals("古いコメント", record.getComment());
        assertEquals("2026:10:20 16:30:45", record.getDatetime());
        assertTrue(record.getUploaded());
        assertEquals(35.681236, record.getLatitude(), 1e-5);
    }
}
