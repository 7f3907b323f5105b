/*
 * Holds the latest location fix: setLocation stores it, and timeOut clears it to null.
 */
package com.lorvador.photoreport;

import android.app.Fragment;
import android.location.Location;

public class LocationFragment extends Fragment {

    protected Location location_;

    public void setLocation(Location location) {
        location_ = location;
    }

    public void timeOut() {
        location_ = null;
    }
}
