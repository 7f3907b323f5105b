/*
 * Records a text observation with the current coordinates and no photo. onResume builds the mode
 * and type spinners, then calls timeOut so saving stays disabled until setLocation delivers a fix
 * accurate to 25 m or better. The save button checks the same required fields as the camera
 * dialog, joins the comment and choices with the [{(]}) marker and writes a PictureRecord through
 * DBAdapter. setLocation and timeOut keep mLatitude, mLongitude, the coordinate labels and the
 * save button's state in step before passing on to LocationFragment.
 */
package com.lorvador.photoreport;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;
import com.lorvador.http.OnResult;
import com.lorvador.util.PreferenceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommentFragment extends LocationFragment
        implements View.OnClickListener {

    /**
     * Set in onCreateView; onClick and the status helpers reach the comment box, level inputs and
     * save button through it.
     */
    private View mRootView = null;

    /**
     * Saved with each record; setLocation copies them from every fix, including inaccurate ones,
     * and timeOut puts back this starting value of 999.
     */
    private double mLatitude = 999;
    private double mLongitude = 999;

    /**
     * Rebuilt on each onResume; the type spinner stays null if building it throws, which the save
     * check treats as no type selected.
     */
    private SpinnerController mTypeSpinner = null;
    private SpinnerController mModeSpinner = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        mRootView = inflater.inflate(R.layout.fragment_comment, container, false);

        mRootView.findViewById(R.id.button_save).setOnClickListener(this);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up list changes made while the fragment was away;
        // getView() is the view onCreateView returned.
        try {
            if( PreferenceUtil.getItems(getActivity(), R.string.pref_key_mode_items).size() > 0 ){
                mModeSpinner = new SpinnerController(
                        getActivity(), getView(), "",
                        R.string.pref_key_mode_items, R.id.spinner_select_mode, 0, new OnResult() {
                    @Override
                    public void success(Object object) {
                        // The selected mode index picks the type spinner's contents, replacing the
                        // previous type spinner.
                        int index = ((Integer) object).intValue();
                        mTypeSpinner = new SpinnerController(
                                getActivity(), getView(), "",
                                R.string.pref_key_observations, R.id.spinner_select_type, index, null);
                    }

                    @Override
                    public void error(Exception e) {
                    }
                });
            }else{
                mTypeSpinner = new SpinnerController(
                        getActivity(), getView(), "",
                        R.string.pref_key_observations, R.id.spinner_select_type, 0, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every resume starts in the no-fix state, disabling save until the next setLocation.
        timeOut();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_save:

                // Same required-field rule as the photo dialog. Type is required. level1 and
                // level2 are required when their fields are visible, and a radio button must be
                // checked when the radio group shows.
                // No type spinner is built while the lists were never fetched; no type is selected
                // then.
                String selectString = mTypeSpinner != null ? mTypeSpinner.getSelectedType() : "";
                // Type is required; level1 and level2 are required when their fields are visible,
                // and a radio button must be checked when the radio group shows.
                boolean isTypeSelected = (!selectString.equals(""));

                String level1 = "";
                String level2 = "";
                LinearLayout layoutLevelInput = (LinearLayout) getActivity().findViewById(R.id.layout_level_input);
                if (layoutLevelInput.getVisibility() == View.VISIBLE) {
                    EditText inputLevel1 = (EditText)mRootView.findViewById(R.id.text_level_input);
                    level1 = inputLevel1.getText().toString();
                    if (level1.equals("")) isTypeSelected = false;
                    EditText inputLevel2 = (EditText)mRootView.findViewById(R.id.text_level_input2);
                    if (inputLevel2.getVisibility() == View.VISIBLE) {
                        level2 = inputLevel2.getText().toString();
                        if (level2.equals("")) isTypeSelected = false;
                    }
                }

                String level3 = "";
                LinearLayout layoutLevelSelect = (LinearLayout) getActivity().findViewById(R.id.layout_level_select);
                if(layoutLevelSelect.getVisibility() == View.VISIBLE) {
                    RadioGroup radioGroupLevelSelect = (RadioGroup)mRootView.findViewById(R.id.radio_level_select);
                    int radioButtonSelectId = radioGroupLevelSelect.getCheckedRadioButtonId();
                    // -1 means no radio button is checked.
                    if (radioButtonSelectId != -1) {
                        RadioButton radioButtonSelect = (RadioButton)getActivity().findViewById(radioButtonSelectId);
                        level3 = radioButtonSelect.getText().toString();
                    }
                    // An empty level3 forces a failure; otherwise the earlier result stands.
                    isTypeSelected = (!level3.equals("")) ? isTypeSelected : false;
                }

                // 種別の入力が必須なのでチェック
                if(isTypeSelected == false) {
                    // 種別が未入力であることを表示
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.error_type_required));
                    builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                    });
                    builder.show();
                    // Leaves the switch with nothing saved.
                    break;
                }

                // 現在日時を取得して時刻情報を取得する
                Calendar calendar = Calendar.getInstance();
                Date date = calendar.getTime();
                // The record time uses yyyy/MM/dd HH:mm:ss, built from the current clock rather
                // than from the fix.
                String datetime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE)
                        .format(date);

                String mode = mModeSpinner != null ? mModeSpinner.getSelectedType() : "";

                // コメントを取得して保存
                EditText addText = (EditText) mRootView.findViewById(R.id.text_comment);
                // mTypeSpinner is non-null here, since a null spinner fails the check above.
                String comment = addText.getText().toString()
                        + "[{(]})" + mTypeSpinner.getSelectedType()
                        + "[{(]})" + mode
                        + "[{(]})" + level1
                        + "[{(]})" + level2
                        + "[{(]})" + level3;

                // データベースに登録
                DBAdapter adapter = new DBAdapter(getActivity());
                // open must precede save and close must follow it. The id is an asterisk plus the
                // current milliseconds, e.g. *12345. Save is clickable only after an accurate fix
                // with no later inaccurate fix or timeout, so the coordinates are from a fix with
                // accuracy of 25 m or better.
                adapter.open();
                adapter.save(new PictureRecord(
                        "*" + System.currentTimeMillis(), datetime,
                        mLatitude, mLongitude, comment, false));
                adapter.close();

                // 保存完了メッセージを表示
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.message_saved));
                // Inputs are cleared only when the saved message is confirmed: the text fields are
                // emptied, the first radio button is re-checked and the type spinner is reset.
                builder.setPositiveButton(getString(R.string.button_ok), (dialog, which) -> {
                    // 入力内容を消去
                    addText.setText("");
                    EditText inputLevel1 = (EditText)mRootView.findViewById(R.id.text_level_input);
                    inputLevel1.setText("");
                    EditText inputLevel2 = (EditText)mRootView.findViewById(R.id.text_level_input2);
                    inputLevel2.setText("");
                    RadioGroup radioGroupLevelSelect = (RadioGroup)mRootView.findViewById(R.id.radio_level_select);
                    RadioButton select = (RadioButton)radioGroupLevelSelect.getChildAt(0);
                    select.setChecked(true);

                    mTypeSpinner.resetSelectedType(mRootView);
                });
                builder.show();

        }
    }

    /**
     * The boundary is inclusive: accuracy 25.0 enables saving in dark green, rgb(0,102,0), while
     * 25.1 shows the cannot-save status in red, rgb(204,0,51). The coordinates are stored either
     * way.
     */
    @Override
    public void setLocation(Location location) {

        int color = Color.rgb(0x00, 0x66, 0x00);

        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();

        // 精度が十分な場合のみ保存可能にする
        if (location.getAccuracy() <= 25.0f) {
            setTextCanSave(color);
        } else {
            color = Color.rgb(204, 0, 51);
            setTextCanNotSave(color);
        }
        TextView titleLat = (TextView) getActivity().findViewById(R.id.title_latitude);
        TextView lat = (TextView) getActivity().findViewById(R.id.text_latitude);
        titleLat.setTextColor(color);
        lat.setTextColor(color);
        // %.6f rounds to six decimals, e.g. 12.3456789 shows as 12.345679.
        lat.setText(String.format("%.6f", location.getLatitude()));

        TextView titleLon = (TextView) getActivity().findViewById(R.id.title_longitude);
        TextView lon = (TextView) getActivity().findViewById(R.id.text_longitude);
        titleLon.setTextColor(color);
        lon.setTextColor(color);
        lon.setText(String.format("%.6f", location.getLongitude()));

        TextView titleAcc = (TextView) getActivity().findViewById(R.id.title_accuracy);
        TextView acc = (TextView) getActivity().findViewById(R.id.text_accuracy);
        titleAcc.setTextColor(color);
        acc.setTextColor(color);
        // %.0f rounds to whole meters, e.g. 12.6 shows as 13 [m].
        acc.setText(String.format("%.0f [m]", location.getAccuracy()));


        // The base class keeps the fix in location_.
        super.setLocation(location);
    }

    @Override
    public void timeOut() {
        // 保存ボタンを無効化しておく

        int color = Color.rgb(204, 0, 51);

        // Back to the starting coordinates, so no earlier fix's values remain stored.
        mLatitude = 999;
        mLongitude = 999;

        setTextCanNotSave(color);

        TextView titleLat = (TextView) getActivity().findViewById(R.id.title_latitude);
        TextView lat = (TextView) getActivity().findViewById(R.id.text_latitude);
        titleLat.setTextColor(color);
        lat.setTextColor(color);
        lat.setText(getString(R.string.text_latitude));

        TextView titleLon = (TextView) getActivity().findViewById(R.id.title_longitude);
        TextView lon = (TextView) getActivity().findViewById(R.id.text_longitude);
        titleLon.setTextColor(color);
        lon.setTextColor(color);
        lon.setText(getString(R.string.text_longitude));

        TextView titleAcc = (TextView) getActivity().findViewById(R.id.title_accuracy);
        TextView acc = (TextView) getActivity().findViewById(R.id.text_accuracy);
        titleAcc.setTextColor(color);
        acc.setTextColor(color);
        // The labels return to their default texts, and everything is shown in red.
        acc.setText(getString(R.string.text_accuracy));

        // The base class clears location_.
        super.timeOut();
    }

    /**
     * Used only for an accurate fix; the status text and the save button's enabled state change
     * together.
     */
    private void setTextCanSave(int color) {

        TextView text = (TextView) getActivity().findViewById(R.id.text_status);
        text.setTextColor(color);
        text.setText(getString(R.string.message_can_save));
        mRootView.findViewById(R.id.button_save).setEnabled(true);
    }

    /**
     * Used for inaccurate fixes and timeouts, disabling save alongside the status text.
     */
    private void setTextCanNotSave(int color) {

        TextView text = (TextView) getActivity().findViewById(R.id.text_status);
        text.setTextColor(color);
        text.setText(getString(R.string.message_can_not_save));
        mRootView.findViewById(R.id.button_save).setEnabled(false);
    }

}
