package com.lorvador.photoreport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Spinner selection as the phone does it: Robolectric's own shadow calls the listener at once with
 * no view; the phone reports the selection after layout, with the selected view.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAdapterView {
    @RealObject
    private AbsSpinner spinner;

    @Implementation
    protected void setSelection(int position) {
        reflector(Real.class, spinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct
        void setSelection(int position);
    }
}
