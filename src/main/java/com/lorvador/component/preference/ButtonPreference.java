/*
 * A preference row whose widget area holds a button; a tap on the row or on that button is
 * forwarded to the preference's click listener, if one is set.
 */
package com.lorvador.component.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.lorvador.photoreport.R;

public class ButtonPreference extends Preference implements View.OnClickListener {

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.button_preference);
    }

    @Override
    protected void onBindView(View view) {
        // The row and the view with id button share this handler.
        view.setOnClickListener(this);
        view.findViewById(R.id.button).setOnClickListener(this);
        super.onBindView(view);
    }

    @Override
    public void onClick(View v) {
        // The listener's return value is ignored, and without a listener a tap does nothing.
        OnPreferenceClickListener onPreferenceClickListener = getOnPreferenceClickListener();
        if (onPreferenceClickListener != null) {
            onPreferenceClickListener.onPreferenceClick(this);
        }
    }
}
