package com.lorvador.photoreport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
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
