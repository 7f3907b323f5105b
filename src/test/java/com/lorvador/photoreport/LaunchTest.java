package com.lorvador.photoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTopMenuWithFiveButtons() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lorvador.photoreport");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof TopScreenFragment);
        for (int id : new int[]{R.id.toCamera, R.id.toComment, R.id.toMap, R.id.toPhotoList, R.id.toSetting}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals("設定\nID : not settilng", ((Button) activity.findViewById(R.id.toSetting)).getText().toString());
    }
}
