/*
 * Checks that a launch from the launcher intent shows the top menu fragment, with its five
 * navigation buttons visible and the settings button labelled for an unset ID.
 */
package com.lorvador.photoreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTopMenuWithFiveButtons() {
        MainActivity activity = AppTestSupport.launch().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof TopScreenFragment);
        for (int id : new int[]{R.id.toCamera, R.id.toComment, R.id.toMap, R.id.toPhotoList, R.id.toSetting}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // With no ID stored, the settings label carries this fixed placeholder text after a
        // newline.
        assertEquals("設定\nID : not settilng", ((Button) activity.findViewById(R.id.toSetting)).getText().toString());
    }
}
