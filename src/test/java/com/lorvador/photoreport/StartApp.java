package com.lorvador.photoreport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): MainActivity launched under Robolectric as the phone's launcher starts
 * it, with CAMERA and location granted, printing the texts the top screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorvador.photoreport");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ViewGroup menu = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.container).getView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("[" + ((TextView) menu.getChildAt(i)).getText().toString().replace("\n", " / ") + "]");
        }
    }
}
