/*
 * Checks, under Robolectric, the data rules behind the photo list. It covers DBAdapter's export to
 * photoreport.txt and the import that reads the file again only after its modification time moves,
 * and PictureRecord's comment splitting and parceling. It also covers DBAdapter's and
 * ExifUtility's reading of EXIF dates and hemispheres, UploadService's downscaling of large
 * photos, and SimpleDialogFragment's button callbacks. The CSV and EXIF tests reach the app
 * database through AppTestSupport.context(). The EXIF test reads back what savePictureInfo stored
 * through AppTestSupport.stored.
 */
package com.lorvador.photoreport;

import static com.lorvador.photoreport.AppTestSupport.context;
import static com.lorvador.photoreport.AppTestSupport.putPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.exifinterface.media.ExifInterface;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;
import com.lorvador.dialog.SimpleDialogFragment;
import com.lorvador.dialog.SimpleDialogListener;
import com.lorvador.http.UploadService;
import com.lorvador.util.ExifUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the photo list's jobs rest on: the CSV file, comment fields, EXIF values, upload scaling; SimpleDialogFragment. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Exports two records, then imports twice: once straight after the export and once after the
     * file has been changed, to show that the import depends on the file's modification time.
     */
    @Test
    public void csvRoundTripImportsOnlyAChangedFileAndSkipsShortRows() throws Exception {
        File dir = Files.createTempDirectory("csv").toFile();
        DBAdapter db = new DBAdapter(context());
        db.open();
        // The comment holds commas, double quotes and the comment-field separator, so the export
        // has to quote it for the comment to come back whole through the CSV.
        db.save(new PictureRecord("a.jpg", "2026/12/01 10:00:00", 35.5, -139.25, "x, \"y\"[{(]})z", true));
        // A name starting with an asterisk, a negative latitude and uploaded false, so signs and
        // the false flag are checked as well.
        db.save(new PictureRecord("*1", "2026/12/02 10:00:00", -35.5, 139.25, "z", false));
        db.exportTo(dir.getPath());
        // Deleting the record first means that only an import that reads the file can bring it
        // back.
        db.deletePicture("a.jpg");
        db.importFrom(dir.getPath());
        // The file has not been touched since the export, so the import reads nothing and the
        // deleted record stays gone.
        assertNull(db.getPicture("a.jpg")); // unchanged since this export: not read

        File csv = new File(dir, "photoreport.txt");
        // A row with five fields and no uploaded flag; the null at the end shows that a short row
        // is skipped rather than stored.
        Files.write(csv.toPath(), "short.jpg,2026/12/03 10:00:00,35.0,139.0,c\n".getBytes(), StandardOpenOption.APPEND);
        // Pushing the modification time 5000 ms later makes the file count as changed; without
        // this, the second import would skip the file as the first one did.
        csv.setLastModified(csv.lastModified() + 5000);
        // Deleting *1 as well means its return proves that the whole file was read, not only the
        // new row.
        db.deletePicture("*1");
        db.importFrom(dir.getPath());
        PictureRecord a = db.getPicture("a.jpg");
        assertEquals("2026/12/01 10:00:00", a.getDatetime());
        assertEquals(-139.25, a.getLongitude(), 0);
        assertEquals("x, \"y\"[{(]})z", a.getComment());
        assertTrue(a.getUploaded());
        assertFalse(db.getPicture("*1").getUploaded());
        assertEquals(-35.5, db.getPicture("*1").getLatitude(), 0);
        assertNull(db.getPicture("short.jpg"));
        db.close();
    }

    /**
     * The separator splits the comment text into fields, and empty text between two separators
     * stays as an empty field.
     */
    @Test
    public void commentFieldsSplitOnTheSeparatorKeepingInnerEmptyFields() {
        assertEquals(Arrays.asList("a", "b"), new PictureRecord("p", "", 0.0, 0.0, "a[{(]})b", false).getComments());
        // A leading separator gives an empty first field: "" and then "b".
        assertEquals(Arrays.asList("", "b"), new PictureRecord("p", "", 0.0, 0.0, "[{(]})b", false).getComments());
        // Five separators give five entries here: "x", "y" and three empty strings.
        assertEquals(Arrays.asList("x", "y", "", "", ""),
                new PictureRecord("p", "", 0.0, 0.0, "x[{(]})y[{(]})[{(]})[{(]})[{(]})", false).getComments());
        // A null comment gives an empty list, not null.
        assertEquals(0, new PictureRecord("p", "", 0.0, 0.0, null, false).getComments().size());
    }

    /**
     * A record built from a split CSV row whose latitude and longitude fields are empty.
     */
    @Test
    public void aRecordWithoutAPositionGoesThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        // split(",") keeps the two inner empty fields because the row ends in "1". That makes six
        // fields, and the last one sets uploaded to true.
        new PictureRecord("*2,2026/12/01 10:00:00,,,c,1".split(",")).writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the parcel, so it is rewound before the record
        // is read back.
        parcel.setDataPosition(0);
        PictureRecord record = PictureRecord.CREATOR.createFromParcel(parcel);
        // Latitude is an object value: an empty field comes back as null, not 0.
        assertNull(record.getLatitude());
        assertEquals("c", record.getComment());
        assertTrue(record.getUploaded());
    }

    @Test
    public void exifDateBecomesSlashedAndSouthAndWestPositionsAreNegative() throws Exception {
        // Only the colons in the date part become slashes; the time keeps its colons.
        assertEquals("2015/02/16 19:05:19", DBAdapter.convertExifDateTime("2015:02:16 19:05:19"));

        // The photo from putPhoto carries the position 35.681236, 139.767125, as the unsigned
        // values asserted further down show.
        File photo = putPhoto(Files.createTempDirectory("exif").toFile(), "sw.jpg", "2015:02:16 19:05:19");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        // The new reference tags reach the file only when saveAttributes runs; savePictureInfo
        // reads the file at its path.
        exif.saveAttributes();
        // The record is stored under the file name, which is what AppTestSupport.stored looks up.
        new DBAdapter(context()).savePictureInfo(photo.getPath(), "c", null);
        PictureRecord record = AppTestSupport.stored("sw.jpg");
        assertEquals(-35.681236, record.getLatitude(), 1e-5);
        assertEquals(-139.767125, record.getLongitude(), 1e-5);
        assertEquals("2015/02/16 19:05:19", record.getDatetime());
        // ExifUtility applies the same S and W signs as the stored record.
        assertEquals(-35.681236, new ExifUtility(photo.getPath()).getLatitude(), 1e-5);
        assertEquals(-139.767125, new ExifUtility(photo.getPath()).getLongitude(), 1e-5);

        // With no reference tags the position counts as N and E; with no date the file time stands in.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, null);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, null);
        exif.setAttribute(ExifInterface.TAG_DATETIME, null);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, null);
        exif.saveAttributes();
        // Saving the same path again replaces the stored values, so the next lookup sees the
        // record without the tags.
        new DBAdapter(context()).savePictureInfo(photo.getPath(), "c", null);
        record = AppTestSupport.stored("sw.jpg");
        assertEquals(35.681236, record.getLatitude(), 1e-5);
        // The fallback date is the file's modification time in the yyyy/MM/dd HH:mm:ss form that
        // stored dates use.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(photo.lastModified())), record.getDatetime());
        assertEquals(139.767125, new ExifUtility(photo.getPath()).getLongitude(), 1e-5);
        // ExifUtility itself gives null for the date, so the fallback to the file time happens in
        // savePictureInfo.
        assertNull(new ExifUtility(photo.getPath()).getDateTime());
    }

    /**
     * Native graphics mode makes BitmapFactory decode and encode real pixels, so the sizes checked
     * below are real ones.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadScalesOnlyPhotosLargerThan1024Pixels() throws Exception {
        UploadService service = Robolectric.setupService(UploadService.class);
        File photo = putPhoto(Files.createTempDirectory("scale").toFile(), "big.jpg", "2026:12:01 10:20:30");

        // The photo from putPhoto is wider than 1024 pixels, so a new file is written and its path
        // returned.
        String small = service.saveSmallImage(photo.getPath());
        assertNotEquals(photo.getPath(), small);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size into outWidth and outHeight, without decoding the
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small, bounds);
        // The longer side is cut to 1024 and the height follows the 4:3 shape: 1024 by 768.
        assertEquals(1024, bounds.outWidth);
        assertEquals(768, bounds.outHeight);
        // A photo 1024 pixels wide is not larger than the limit, so its own path comes back
        // unchanged.
        assertEquals(small, service.saveSmallImage(small));
        // A path with no file behind it is returned as given.
        assertEquals("missing.jpg", service.saveSmallImage("missing.jpg"));
    }

    @Test
    public void simpleDialogReportsTheButtonPressed() {
        MainActivity activity = AppTestSupport.launch().get();
        Bundle arguments = new Bundle();
        arguments.putString("title", "確認");
        arguments.putString("message", "送信しますか？");
        // positive and negative are string resource ids, not texts.
        arguments.putInt("positive", R.string.button_yes);
        arguments.putInt("negative", R.string.button_no);
        SimpleDialogFragment fragment = new SimpleDialogFragment();
        fragment.setArguments(arguments);
        List<String> pressed = new ArrayList<>();
        fragment.setSimpleDialogListener(new SimpleDialogListener() {
            public void onPositiveClick() { pressed.add("positive"); }
            public void onNegativeClick() { pressed.add("negative"); }
        });
        // The dialog is shown through the framework FragmentManager, the one that MainActivity's
        // screens use.
        fragment.show(activity.getFragmentManager(), "simple");
        // Running the main looper commits the show, so getDialog returns the created dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals("送信しますか？", shadowOf(dialog).getMessage().toString());
        // The button text is R.string.button_no resolved from the resources.
        assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the negative callback ran, once, and the dialog closed after the click.
        assertEquals(Arrays.asList("negative"), pressed);
        assertFalse(dialog.isShowing());
    }
}
