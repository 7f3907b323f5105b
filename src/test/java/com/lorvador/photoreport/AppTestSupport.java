package com.lorvador.photoreport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import reportserver.ReportServer;

/** Starts the report server's stand-in where photoreport.host points, and launches the app. */
public class AppTestSupport {
    public static final File UPLOADS = new File("target/stub-uploads");
    private static ReportServer server;

    public static synchronized void startServer() {
        if (server != null) return;
        try {
            server = new ReportServer(URI.create(System.getProperty("photoreport.host")).getPort(),
                    new File("stubs/reportserver"), UPLOADS);
            server.start();
        } catch (BindException e) {
            // Already started by another sandbox of this run.
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** MainActivity as the launcher starts it, CAMERA and location granted. */
    public static ActivityController<MainActivity> launch() {
        startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Waits for the mode and observation lists that the launch fetches. */
    public static void waitForLists() {
        waitFor(() -> prefs().contains("mode_items") && prefs().contains("observations"));
    }

    /** Signs in through ActivationActivity, so the stand-in has issued the stored terminal key. */
    public static void signIn() {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editUserName)).setText("surveyor");
        ((EditText) activity.findViewById(R.id.editPassword)).setText("secret");
        activity.findViewById(R.id.btnActivation).performClick();
        waitFor(activity::isFinishing);
    }

    /** The test photo's JPEG: 1600x1200, with an EXIF GPS position and thumbnail, as the camera writes it. */
    public static byte[] photo() throws IOException {
        try (InputStream in = AppTestSupport.class.getResourceAsStream("/photo.jpg")) {
            return in.readAllBytes();
        }
    }

    /** The test photo as NAME in dir, with the given EXIF date and original date (null: none). */
    public static File putPhoto(File dir, String name, String exifDate) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), photo());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
        exif.saveAttributes();
        return file;
    }

    /** The stored record of a photo or text report, or null. */
    public static PictureRecord stored(String name) {
        DBAdapter db = new DBAdapter(context());
        db.open();
        PictureRecord record = db.getPicture(name);
        db.close();
        return record;
    }

    /** How many records, photos and text reports, are stored. */
    public static int storedRecords() {
        DBAdapter db = new DBAdapter(context());
        db.open();
        try (Cursor all = db.getAll()) {
            return all.getCount();
        } finally {
            db.close();
        }
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
