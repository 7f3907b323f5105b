/*
 * Shows a live camera preview and, while a location fix is held, takes a photo carrying that fix,
 * saves the JPEG and opens a dialog to record a comment for it. The surface callbacks own the
 * camera: surfaceCreated opens it, surfaceChanged sets orientation and the preview size and starts
 * the preview, and surfaceDestroyed releases it. setLocation and timeOut update a status text and
 * the location_ field kept by LocationFragment, which the shutter click checks. A click puts the
 * fix into the camera parameters and calls takePicture. onPictureTaken then writes the file, finds
 * its date and calls showEditInfoDialog, whose save button checks the required fields and stores a
 * marker-joined comment through DBAdapter.
 */
package com.lorvador.photoreport;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvador.db.DBAdapter;
import com.lorvador.http.OnResult;
import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the surface, focus, shutter, picture, touch and click callbacks itself, so `this` is
 * what gets registered with the holder, the views and takePicture.
 */
public class CameraFragment extends LocationFragment
        implements SurfaceHolder.Callback
        , Camera.AutoFocusCallback
        , Camera.ShutterCallback
        , Camera.PictureCallback
        , View.OnTouchListener
        , View.OnClickListener
{
    private View rootView_;
    /**
     * Set in surfaceCreated and nulled in surfaceDestroyed; onTouch and onClick check it for null,
     * while surfaceChanged relies on surfaceCreated having run first.
     */
    private Camera camera_;
    private SurfaceView surfaceView_;
    private TextView textGps_;
    /**
     * Assigned a fixed 640x480 in surfaceChanged and read only there.
     */
    private Camera.Size previewSize_;

    /**
     * Built in showEditInfoDialog only when the mode list has items; the save handler records an
     * empty mode while it is null.
     */
    private SpinnerController mModeSpinner = null;
    /**
     * Rebuilt when a dialog opens and again whenever the mode spinner reports a selection; it
     * stays null if building it throws, which the save check treats as no type selected.
     */
    private SpinnerController mTypeSpinner = null;

    /**
     * Shows the ready-to-shoot status in green, then lets the base class keep the fix that onClick
     * reads.
     */
    @Override
    public void setLocation(Location location) {

        textGps_.setTextColor(Color.GREEN);
        textGps_.setText(getString(R.string.message_can_take));

        super.setLocation(location);
    }

    /**
     * Shows the cannot-take status in red; the base class then clears location_, so the shutter
     * only shows a toast until the next fix arrives.
     */
    @Override
    public void timeOut() {
        textGps_.setTextColor(Color.RED);
        textGps_.setText(getString(R.string.message_can_not_take));

        super.timeOut();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        rootView_ = inflater.inflate(R.layout.fragment_camera, container, false);

        // プレビュー用サーフェイスビュー
        surfaceView_ = (SurfaceView) rootView_.findViewById(R.id.surface_view);
        textGps_ = (TextView) rootView_.findViewById(R.id.text_GPS);


        // Registering this fragment as the holder callback ties the camera's lifetime to the
        // surface's; SURFACE_TYPE_PUSH_BUFFERS is the legacy setting for camera preview surfaces,
        // ignored on newer platform levels.
        SurfaceHolder surfaceHolder = surfaceView_.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 画面をタッチした場合にオートフォーカスを行うリスナーを設定する
        rootView_.setOnTouchListener(this);

        // The shutter button is disabled for the length of a capture and enabled again by
        // surfaceCreated and onPictureTaken.
        rootView_.findViewById(R.id.button_take_image).setOnClickListener(this);

        return rootView_;
    }

    /**
     * Runs after surfaceCreated, so camera_ is open; the preview is stopped first because the
     * preview size can't be changed while it runs, and it is restarted once the new parameters are
     * set.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        camera_.stopPreview();

        // カメラのパラメータを設定
        Camera.Parameters params = camera_.getParameters();

        // Portrait when the root is taller than wide; a square or wider root takes the landscape
        // branch. setRotation sets the rotation recorded for the saved JPEG, setDisplayOrientation
        // that of the preview, and both always get the same angle.
        if(rootView_.getWidth() < rootView_.getHeight()){
            // カメラの回転
            if (Build.MODEL.equals("Nexus 5X")) {
                params.setRotation(270);
                camera_.setDisplayOrientation(270);
            }else{
                params.setRotation(90);
                camera_.setDisplayOrientation(90);
            }

        }else{
            // カメラの回転
            if (Build.MODEL.equals("Nexus 5X")) {
                params.setRotation(180);
                camera_.setDisplayOrientation(180);
            }else{
                params.setRotation(0);
                camera_.setDisplayOrientation(0);
            }
        }

        // The preview size ignores the width and height passed in; Size is an inner class of
        // Camera, hence the camera_.new form.
        previewSize_ = camera_.new Size(640, 480);
        params.setPreviewSize(previewSize_.width ,previewSize_.height);
        camera_.setParameters(params);
        camera_.startPreview();

    }

    /**
     * Camera.open() with no argument opens the first back-facing camera.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // カメラを開く
        camera_ = Camera.open();
        // A capture that the release in surfaceDestroyed cut off never calls onPictureTaken.
        rootView_.findViewById(R.id.button_take_image).setEnabled(true);

        // カメラのプレビュー表示先を設定
        try {
            // A failure here is only printed, leaving the camera open with no preview target.
            camera_.setPreviewDisplay(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing frees the camera for other apps, and the null tells onTouch and onClick there
        // is no camera to use.
        camera_.release();
        camera_ = null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        camera.autoFocus(null);
    }

    @Override
    public void onShutter() {
    }


    /**
     * Receives the JPEG bytes, as this fragment is the third callback given to takePicture. It
     * writes them to a file named by the shot time, reads a date for it and opens the comment
     * dialog, then restarts the preview, which the camera stops after each capture.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The capture has ended, so the shutter takes the next picture.
        rootView_.findViewById(R.id.button_take_image).setEnabled(true);
        // A null buffer returns at once: nothing is written and the preview is not restarted here.
        if (null == data) {
            return;
        }

        try {
            // 日付情報から保存ファイル名を決定
            // The time of the shot, not of the fix, which stays the same for every shot while it
            // is held.
            long nowTime = System.currentTimeMillis();
            // yyyyMMdd_HHmmss gives eight digits, an underscore and six digits, so names sort in
            // shot order with one-second resolution.
            String filename = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPANESE)
                    .format(new Date(nowTime));
            // The JPEG goes into a photoreport folder under Config.FILE_EXTERNAL_PUBLIC_DIR.
            String fullPath = Config.FILE_EXTERNAL_PUBLIC_DIR + "/photoreport/" + filename + ".jpg";

            // 出力先ディレクトリを作成
            File file = new File(fullPath);
            // mkdirs creates any missing folders; its result isn't checked, so a folder that can't
            // be made surfaces as an exception from FileOutputStream and is caught below.
            File dir = file.getParentFile();
            if (null != dir) {
                dir.mkdirs();
            }

            // ファイルに保存
            try (FileOutputStream output = new FileOutputStream(fullPath)) {
                output.write(data);
            }

            // Exif情報が欠損された場合に備えて
            // ファイルの更新日時と同じであることが多い事を利用して
            // ファイルの日時情報を取得しておく
            Date fileDate = new Date(file.lastModified());
            // The fallback uses the EXIF DateTime layout yyyy:MM:dd HH:mm:ss, so
            // convertExifDateTime receives one format whichever source supplies the date.
            String tempDate = new SimpleDateFormat(
                    "yyyy:MM:dd HH:mm:ss", Locale.JAPANESE).format(fileDate);
            try{
                ExifInterface exif_ = new ExifInterface(file.getPath());
                // A DateTime tag, when present, replaces the file time; an IOException leaves the
                // file time in place.
                if (exif_.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                    tempDate = exif_.getAttribute(ExifInterface.TAG_DATETIME);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any exception before this point skips the dialog, but the preview is still restarted
            // below.
            showEditInfoDialog(file.getPath(),
                    DBAdapter.convertExifDateTime(tempDate));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after the save or after a caught exception; without it the preview stays stopped
        // after the first shot.
        camera.startPreview();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Each finger-down starts an autofocus with no callback; returning false leaves the event
        // to the view's own touch handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (camera_ != null) {
                camera_.autoFocus(null);
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_take_image:
                if (camera_ != null) {

                    // A picture is taken only when the use-location preference is on and a fix is
                    // held, so with the preference off every tap only shows the cannot-take toast.
                    if (PreferenceUtil.getUseLocation(getActivity())
                            && location_ != null) {

                        // The fix goes into the camera parameters before takePicture so the camera
                        // writes it into the JPEG's EXIF GPS tags.
                        Camera.Parameters params = camera_.getParameters();
                        // The provider name is upper-cased, e.g. gps becomes GPS.
                        params.setGpsProcessingMethod(
                                location_.getProvider().toUpperCase(Locale.JAPANESE) );
                        params.setGpsLatitude(
                                location_.getLatitude());
                        params.setGpsLongitude(
                                location_.getLongitude());
                        params.setGpsAltitude(
                                location_.getAltitude());
                        // Location time is in milliseconds and the GPS timestamp in seconds;
                        // integer division drops the remainder, e.g. 12345 ms gives 12 s.
                        params.setGpsTimestamp(
                                location_.getTime() / 1000);
                        camera_.setParameters(params);

                        // 写真をとる
                        // The shutter stays disabled until onPictureTaken, as a second takePicture
                        // during a capture throws.
                        v.setEnabled(false);
                        // The raw-data callback is null, so only the shutter event and the
                        // compressed JPEG reach this fragment.
                        camera_.takePicture(this, null, this);

                        // This toast appears as soon as the capture starts, before onPictureTaken
                        // has written anything.
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.message_taked),
                                Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.message_can_not_take),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Only the save button writes to the database; cancelling leaves the JPEG on disk with no
     * comment. The path must decode as a bitmap: BitmapFactory returns null otherwise, and the
     * getWidth call below then throws into the catch in onPictureTaken.
     */
    private void showEditInfoDialog(final String photoPath, String exifDateTime){

        // レイアウトを読み込む
        final View thisView = LayoutInflater.from(getActivity())
                .inflate(R.layout.photo_comment_dialog,
                        (ViewGroup) getActivity().findViewById(R.id.layout_root)
                );
        // Makes the dialog content at least as wide as the activity window.
        thisView.setMinimumWidth( getActivity().getWindow().getDecorView().getWidth() );

        final TextView mDatetimeBox = (TextView) thisView.findViewById(R.id.text_datetime);
        final FrameLayout mShowPhotoFrame = (FrameLayout) thisView.findViewById(R.id.frame_map_image);
        final ImageView mShowMap = (ImageView) thisView.findViewById(R.id.button_map_image);


        final Spinner mSelectTypeSpinner = (Spinner) thisView.findViewById(R.id.spinner_select_type);

        // 日時を設定
        mDatetimeBox.setText(exifDateTime);

        // 写真を表示する
        mShowPhotoFrame.setVisibility(View.VISIBLE);

        Bitmap image = BitmapFactory.decodeFile(photoPath);

        // ディスプレイサイズを取得
        Display dispDef = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        dispDef.getMetrics(metrics);

        // The photo must fit within 95% of the display in both directions.
        float width = metrics.widthPixels * 0.95f;
        float height = metrics.heightPixels * 0.95f;

        Matrix mat = new Matrix();
        float scaleX = width / image.getWidth();
        float scaleY = height / image.getHeight();
        // Using the smaller factor on both axes keeps the aspect ratio, e.g. a 1080x1920 display
        // gives a 1026x1824 box, and a 2560x1920 photo gets min(0.4008, 0.95) = 0.4008 and becomes
        // about 1026x770; a photo smaller than the box is enlarged.
        mat.postScale( Math.min(scaleX, scaleY), Math.min(scaleX, scaleY) );

        // With filter true the matrix is applied with smoothing, and the scaled copy replaces the
        // full-size bitmap for display.
        image = Bitmap.createBitmap(image, 0, 0,
                image.getWidth(), image.getHeight(),
                mat, true);

        // 編集したビットマップを表示
        mShowMap.setImageBitmap(image);

        // タイプ選択が行われるようにして表示
        mSelectTypeSpinner.setVisibility(View.VISIBLE);

        try {
            // With mode items, the mode spinner is built first and the type spinner is created
            // from its callback; with none, the type spinner is built directly at index 0.
            if( PreferenceUtil.getItems(getActivity(), R.string.pref_key_mode_items).size() > 0 ){
                mModeSpinner = new SpinnerController(getActivity(), thisView, "",
                        R.string.pref_key_mode_items, R.id.spinner_select_mode, 0, new OnResult() {
                    @Override
                    public void success(Object object) {
                        // The mode spinner reports its selected index, and the type spinner is
                        // rebuilt from the observations list with that index, replacing the
                        // previous one.
                        int index = ((Integer) object).intValue();
                        mTypeSpinner = new SpinnerController(getActivity(), thisView, "",
                                R.string.pref_key_observations, R.id.spinner_select_type, index, null);
                    }

                    @Override
                    public void error(Exception e) {
                    }
                });
            }else{
                mTypeSpinner = new SpinnerController(getActivity(), thisView, "",
                        R.string.pref_key_observations, R.id.spinner_select_type, 0, null);
            }
        } catch (Exception e) {
            // The failure is only printed and the dialog still opens, possibly with no type
            // spinner.
            e.printStackTrace();
        }

        // コメント入力ボックス
        final EditText inSendComment = (EditText) thisView.findViewById(R.id.textCommentDialog);
        // コメントを空にしておく
        inSendComment.setText("");


        // The buttons are looked up only after show(), because the dialog installs its content
        // view when it is first shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(thisView);
        final AlertDialog dialog = builder.create();

        // ダイアログを表示
        dialog.show();

        Button mSave = (Button)dialog.findViewById(R.id.button_save);
        // Validation matches CommentFragment.onClick; any failure shows an error and keeps this
        // dialog open so the input isn't lost.
        mSave.setOnClickListener(view -> {

            // No type spinner is built while the lists were never fetched; no type is selected
            // then.
            String selectString = mTypeSpinner != null ? mTypeSpinner.getSelectedType() : "";
            boolean isTypeSelected = (!selectString.equals(""));

            String level1 = "";
            String level2 = "";
            LinearLayout layoutLevelInput = (LinearLayout) thisView.findViewById(R.id.layout_level_input);
            // Level fields count only while their layout is visible; hidden ones stay empty
            // strings in the stored comment.
            if (layoutLevelInput.getVisibility() == View.VISIBLE) {
                EditText inputLevel1 = (EditText)thisView.findViewById(R.id.text_level_input);
                level1 = inputLevel1.getText().toString();
                if (level1.equals("")) isTypeSelected = false;
                EditText inputLevel2 = (EditText)thisView.findViewById(R.id.text_level_input2);
                if (inputLevel2.getVisibility() == View.VISIBLE) {
                    level2 = inputLevel2.getText().toString();
                    if (level2.equals("")) isTypeSelected = false;
                }
            }

            String level3 = "";
            LinearLayout layoutLevelSelect = (LinearLayout) thisView.findViewById(R.id.layout_level_select);
            if(layoutLevelSelect.getVisibility() == View.VISIBLE) {
                RadioGroup radioGroupLevelSelect = (RadioGroup)thisView.findViewById(R.id.radio_level_select);
                int radioButtonSelectId = radioGroupLevelSelect.getCheckedRadioButtonId();
                // -1 is what getCheckedRadioButtonId returns when no button is checked.
                if (radioButtonSelectId != -1) {
                    RadioButton radioButtonSelect = (RadioButton)thisView.findViewById(radioButtonSelectId);
                    level3 = radioButtonSelect.getText().toString();
                }
                // An empty level3 forces a failure; a non-empty one keeps whatever the earlier
                // checks decided.
                isTypeSelected = (!level3.equals("")) ? isTypeSelected : false;
            }

            // 種別の入力が必須なのでチェック
            if(isTypeSelected == false) {
                // 種別が未入力であることを表示
                AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                builder2.setMessage(getString(R.string.error_type_required));
                builder2.setPositiveButton(getString(R.string.button_ok), (dialog2, which) -> {
                });
                builder2.show();
                return;
            }

            // mTypeSpinner is non-null from here on, since a null spinner fails the check above.
            String mode = mModeSpinner != null ? mModeSpinner.getSelectedType() : "";

            // コメントを取得して保存
            String comment = inSendComment.getText().toString()
                    + "[{(]})" + mTypeSpinner.getSelectedType()
                    + "[{(]})" + mode
                    + "[{(]})" + level1
                    + "[{(]})" + level2
                    + "[{(]})" + level3;

            // データベースに登録
            DBAdapter adapter = new DBAdapter(getActivity());

            // The stored text is six fields joined by five [{(]}) markers, e.g. comment crack,
            // type A, no mode and level1 3 give crack[{(]})A[{(]})[{(]})3[{(]})[{(]}).
            adapter.saveComment(photoPath, comment);
            // The dialog closes only after the save call returns.
            dialog.dismiss();
        });

        Button mCancel = (Button)dialog.findViewById(R.id.button_cancel);
        // Cancel closes the dialog without touching the database.
        mCancel.setOnClickListener(view -> dialog.dismiss());
    }
}
