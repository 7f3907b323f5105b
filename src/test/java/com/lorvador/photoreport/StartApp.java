package com.lorvador.photoreport;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the report server's stand-in on loopback, where photoreport.host
 * points, then MainActivity launched under Robolectric as the phone's launcher starts it, with
 * CAMERA and location granted, printing the texts the top screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = AppTestSupport.launch().get();
        ViewGroup menu = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.container).getView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            System.out.println("[" + ((TextView) menu.getChildAt(i)).getText().toString().replace("\n", " / ") + "]");
        }
    }
}
