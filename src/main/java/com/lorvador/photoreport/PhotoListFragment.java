/*
 * Shows the geotagged JPEG photos and map entries as a list that the user can edit, delete and
 * upload. onResume registers the upload receiver, shows a spinner dialog and starts a thread
 * running runnable. That thread builds the records through createLocalData, then swaps in the new
 * adapter on the handler's thread. Tapping a row opens showEditInfoDialog, which joins the form
 * fields into one comment string and saves it through DBAdapter. The delete and upload buttons
 * first gather the checked rows into selectedItems. Uploads go to the PhotoUploader created in
 * onResume, and UploadServiceReceiver turns its broadcasts into progress updates, upload flags and
 * a final message.
 */
package com.lorvador.photoreport;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;
import com.lorvador.dialog.PolicyDialog;
import com.lorvador.dialog.SimpleDialogListener;
import com.lorvador.excepion.DataNotFoundException;
import com.lorvador.http.OnResult;
import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;
import com.lorvador.util.RotateLockProgressDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for both buttons and as the policy dialog's listener, so a positive
 * answer in that dialog leads into upload.
 */
public class PhotoListFragment extends ListFragment implements SimpleDialogListener, View.OnClickListener {

    /**
     * Non-null only while the loading spinner is up; the loader's posted step dismisses and clears
     * it, and onResume builds a new one only when it is null.
     */
    private RotateLockProgressDialog progressDialog = null;

    private ListView localListView = null;
    /**
     * The rows currently shown. It is replaced whole on each load, shrunk by deletions and indexed
     * by list position in showEditInfoDialog.
     */
    private ArrayList<PhotoRecord> localData = null;
    private PhotoListAdapter photoAdapter = null;
    /**
     * Cleared and refilled by createFileList through getFileLists on every load, then read by
     * createLocalData.
     */
    private ArrayList<FileData> mFileList = new ArrayList<>();
    private SpinnerController mModeSpinner = null; //カテゴリー
    private SpinnerController mTypeSpinner = null; //種類
    /**
     * Handed to the first type spinner built for a dialog, then reset to empty in the mode
     * callback, so later mode changes build the type spinner with no preset.
     */
    private String mFirstType = ""; //最初のタイプ
    /**
     * Rebuilt by generateSelectedInfomations before each delete or upload, and read again when the
     * user confirms.
     */
    private List<PhotoRecord> selectedItems;

    /**
     * Checks the boolean extras in a fixed order: started wins over ended, ended over a failure,
     * and any other broadcast counts as one file done.
     */
    private class UploadServiceReceiver extends BroadcastReceiver {

        /**
         * Keeps the text of the last failed broadcast so the final message can show it when no
         * file succeeded; cleared when a run starts.
         */
        private String mError = "";

        public void onReceive( Context context, Intent intent ){
            boolean started = intent.getExtras().getBoolean("started");
            boolean ended = intent.getExtras().getBoolean("ended");
            boolean hasError = intent.getExtras().getBoolean("has_error");
            boolean success = intent.getExtras().getBoolean("success");

            if (started) {
                int max = intent.getExtras().getInt("max");
                controller.startProgress(max);
                mError = "";
            } else if (ended) {
                controller.cancelUpload(); //ダイアログを閉じる

                String msg = "";
                // Example: an error run with successNum 2 shows the partial message with __num__
                // replaced by 2; with successNum 0 it shows the stored error text instead.
                if (hasError) {
                    int successNum = intent.getExtras().getInt("successNum");
                    if (successNum > 0) {
                        msg = (String) getText(R.string.message_photo_uploaded_partially);
                        msg = msg.replaceAll("__num__", successNum + "");
                    } else {
                        msg = mError;
                    }
                } else {
                    msg = (String) getText(R.string.message_photo_uploaded);
                }

                new AlertDialog.Builder(getActivity())
                        .setMessage(msg)
                        .setPositiveButton(PhotoListFragment.this.getString(android.R.string.ok),
                                (dialog, which) -> {
                                    dialog.cancel();
                                })
                        .show();

                // メッセージ内容の更新
                photoAdapter.notifyDataSetChanged();
            } else if (!success) {
                // A failure closes the progress dialog at once and keeps its message for the ended
                // broadcast that follows.
                mError = intent.getExtras().getString("error");
                controller.cancelUpload();
            } else {
                // value moves the progress bar, and fileName marks the rows with that picture name
                // as uploaded in memory and in the database.
                int value = intent.getExtras().getInt("value");
                controller.setProgress(value);

                String fileName = intent.getExtras().getString("fileName");
                for (PhotoRecord item : localData) {
                    // Every row whose picture name equals fileName is marked, not only the first
                    // match.
                    if (item.getPictureName().equals(fileName)) {
                        item.setUploaded(true);
                        // Names not starting with "*" are photo files, saved through
                        // savePictureInfo; map entries are rewritten as a whole PictureRecord with
                        // the upload flag set.
                        if (fileName.indexOf("*") != 0) {
                            DBAdapter adapter = new DBAdapter(getActivity());
                            adapter.savePictureInfo(item.getFileName(), item.getComment(), true);
                        } else { //地図の場合
                            DBAdapter adapter = new DBAdapter(getActivity());
                            adapter.open();
                            adapter.save(new PictureRecord(item.getFileName(), item.getDatetime(), item.getLatitude(), item.getLongitude(), item.getComment(), true));
                            adapter.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * ファイル一覧の読み込みを別スレッドで行う
     */
    private Handler handler = new Handler();
    /**
     * Runs on a worker thread. The list, dialog and toast are touched only inside handler.post, on
     * the handler's thread, so localData changes only there.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Cleared before the build so a toast from an earlier failed load is not shown again;
            // createLocalData sets it only when it catches an exception.
            hasToast = false;
            ArrayList<PhotoRecord> data = createLocalData();

            PhotoListAdapter adapter = new PhotoListAdapter(getActivity(), data);
            localListView = getListView();
            handler.post(() -> {
                localData = data;
                photoAdapter = adapter;
                localListView.setAdapter(photoAdapter);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (hasToast)
                    Toast.makeText(getActivity(), ToastMessage, Toast.LENGTH_SHORT).show();

            });
        }
    };

    /**
     * One instance for the fragment's life, so onPause unregisters the same object that onResume
     * registered.
     */
    private final BroadcastReceiver receiver = new UploadServiceReceiver();

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // Both buttons route to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.button_upload_image).setOnClickListener(this);
        rootView.findViewById(R.id.button_delete_image).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //アップロード状況の受信
        IntentFilter filter = new IntentFilter("jp.traffichazard.LorvaDor.UploadService");
        // RECEIVER_NOT_EXPORTED exists from TIRAMISU on and keeps other apps from delivering to
        // this receiver; older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }

        // Guarded so a resume while a load is still showing its dialog reuses that dialog instead
        // of stacking a second one.
        if (progressDialog == null) {
            progressDialog = new RotateLockProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.message_data_file_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        //ファイル一覧処理
        Thread thread = new Thread(runnable);
        // Each resume starts a fresh load, so returning to the screen rereads both the folder and
        // the database.
        thread.start();

        // Replaced on every resume; startUpload and the receiver both call through this field.
        controller = new PhotoUploader(getActivity());
    }

    @Override
    public void onPause() {
        // Balances the registration in onResume, so broadcasts sent while paused are not received
        // here.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position indexes localData directly, since the adapter is built over that same list.
        showEditInfoDialog(position);
    }

    /**
     * Set by the loader when createLocalData catches an exception, and read in the posted step to
     * decide whether ToastMessage is shown.
     */
    private boolean hasToast;
    private String ToastMessage;

    /**
     * Builds the list for localData from two sources. First come JPEG files under the public
     * directory. Then come database rows for map entries, whose names start with "*". Any exception
     * is turned into the toast text. Loaders of quick resumes take turns, as they share mFileList.
     */
    private synchronized ArrayList<PhotoRecord> createLocalData() {

        ArrayList<PhotoRecord> data = new ArrayList<PhotoRecord>();
        try {

            // Refills mFileList with the geotagged JPEGs, newest first by EXIF time.
            createFileList();

            DBAdapter adapter = new DBAdapter(getActivity());
            adapter.open();
            try {
                // The import runs before any lookups. Its failure is only logged, so the list
                // still builds from what the database already holds.
                adapter.importFrom(Config.FILE_EXTERNAL_PUBLIC_DIR.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                for (FileData fData : mFileList) {

                    // Rows are looked up by bare file name. A photo with no row gets null
                    // coordinates, a false upload flag and an empty comment.
                    PictureRecord record = adapter.getPicture(fData.file.getName());
                    if (record != null) {

                        data.add(new PhotoRecord(
                                fData.file.getPath(),
                                fData.dateTime,
                                record.getLatitude(),
                                record.getLongitude(),
                                record.getUploaded(),
                                record.getComment(),
                                false));

                    } else {

                        data.add(new PhotoRecord(
                                fData.file.getPath(),
                                fData.dateTime,
                                null,
                                null,
                                false,
                                "",
                                false));
                    }
                }

                // This second pass walks every database row but adds only map entries, since
                // file-backed rows were already added from mFileList.
                Cursor cursor = adapter.getAll();

                int records = cursor.getCount();
                int columns = cursor.getColumnCount();

                String pictureName = "";
                String datetime = "";
                // Declared outside the row loop but overwritten for every row, since each row of
                // the cursor has the same columns.
                Double latitude = 999.0;
                Double longitude = 999.0;
                boolean uploaded = false;
                String comment = "";

                cursor.moveToFirst();

                // moveToFirst plus one moveToNext per pass walks all records rows; with zero rows
                // the loop body never runs.
                for (int r = 0; r < records; r++) {

                    boolean flg = false;
                    // カラムを走査
                    for (int c = 0; c < columns; c++) {
                        // Columns are matched by name, so their order in the cursor does not
                        // matter; flg is set only for rows whose picture_name starts with "*".
                        if (cursor.getColumnName(c).equals("picture_name")) {
                            if (cursor.getString(c).indexOf("*") == 0) {
                                flg = true;
                                pictureName = cursor.getString(c);
                            }

                        } else if (cursor.getColumnName(c).equals("datetime")) {
                            // 計測時刻
                            datetime = cursor.getString(c);

                        } else if (cursor.getColumnName(c).equals("latitude")) {
                            // 緯度
                            latitude = cursor.getDouble(c);

                        } else if (cursor.getColumnName(c).equals("longitude")) {
                            // 経度
                            longitude = cursor.getDouble(c);

                        } else if (cursor.getColumnName(c).equals("uploaded")) {
                            // アップロード済フラグ
                            uploaded = Integer.parseInt(cursor.getString(c)) == 1;

                        } else if (cursor.getColumnName(c).equals("comment")) {
                            // コメント
                            comment = cursor.getString(c);
                        }
                    }

                    // The name keeps its "*" prefix, so PhotoRecord stores it as both the file
                    // name and the picture name.
                    if (flg)
                        data.add(new PhotoRecord(
                                pictureName,
                                datetime,
                                latitude,
                                longitude,
                                uploaded,
                                comment,
                                false));

                    cursor.moveToNext();
                }
                cursor.close();

                //ソートする
                Collections.sort(
                        data,
                        (o1, o2) -> {
                            String dt1 = o1.getDatetime();
                            String dt2 = o2.getDatetime();
                            // Comparing dt2 with dt1 sorts in descending order, so the newest row
                            // comes first. The strings compare as text, so this follows time only
                            // while all datetimes share one fixed-width format.
                            return dt2.compareTo(dt1);
                        });

            } finally {
                // Runs even when a lookup throws, so the database is closed before the outer catch
                // sets the toast.
                adapter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rows built before the failure are still returned and shown, together with the
            // exception message as a toast.
            hasToast = true;
            ToastMessage = e.getMessage();
        }
        return data;
    }

    private void createFileList() {
        // Cleared first so a new load does not keep files from the previous one.
        mFileList.clear();
        getFileLists(Config.FILE_EXTERNAL_PUBLIC_DIR);

        // ソートする
        Collections.sort(mFileList, (o1, o2) -> {
            String dt1 = o1.exifDateTime;
            String dt2 = o2.exifDateTime;
            // Sorts newest first by the EXIF text "yyyy:MM:dd HH:mm:ss", whose field order makes
            // text order match time order.
            return dt2.compareTo(dt1);
        });
    }

    /**
     * Walks the tree depth first and skips hidden entries. It keeps only files ending in .JPG in
     * any case whose EXIF has a GPS latitude, so photos without a position never reach the list.
     */
    public void getFileLists(File file) {
        // listFiles returns null for a non-directory or an unreadable folder, which ends that
        // branch without an error.
        File files[] = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.exists() && !f.isHidden()) {
                    if (f.isDirectory()) {
                        //再帰的にファイル一覧を取得する
                        getFileLists(f);
                    } else {
                        if (f.isFile() && f.getName().toUpperCase(Locale.JAPANESE).endsWith(".JPG")) {
                            try {
                                ExifInterface ei = new ExifInterface(f.getPath());
                                if (ei.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                                    FileData data = new FileData();
                                    data.file = f;
                                    // When there is no EXIF time, the file's last-modified time is
                                    // written in the same EXIF text format, so both kinds sort
                                    // together.
                                    if (ei.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                                        data.exifDateTime = ei.getAttribute(ExifInterface.TAG_DATETIME);
                                    } else {
                                        Date date = new Date(f.lastModified());
                                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.JAPANESE);
                                        data.exifDateTime = simpleDateFormat.format(date);
                                    }

                                    // exifDateTime feeds the sort in createFileList, and the
                                    // converted dateTime goes into the PhotoRecord.
                                    data.dateTime = DBAdapter.convertExifDateTime(data.exifDateTime);
                                    mFileList.add(data);
                                }
                            } catch (IOException e) {
                                // An unreadable file is logged and skipped, and the walk goes on.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the edit dialog for row pos from the parts returned by getComments: index 0 is the
     * comment, 1 the type, 2 the mode, 3 and 4 the level inputs and 5 the radio level. A comment
     * with fewer parts leaves the later fields empty.
     */
    private void showEditInfoDialog(final int pos) {

        PhotoRecord localRecord = localData.get(pos);
        //写真の情報を開く
        final ArrayList<String> details = localRecord.getComments();
        final String fileName = localRecord.getFileName();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View thisView = inflater.inflate(R.layout.photo_comment_dialog,
                (ViewGroup) getActivity().findViewById(R.id.layout_root));

        // Makes the dialog content at least as wide as the window.
        thisView.setMinimumWidth(getActivity().getWindow().getDecorView().getWidth());

        final TextView dateTimeView = (TextView) thisView.findViewById(R.id.text_datetime);
        final FrameLayout mapFrameLayout = (FrameLayout) thisView.findViewById(R.id.frame_map_image);
        final ImageView mapImageView = (ImageView) thisView.findViewById(R.id.button_map_image);

        final Spinner selectTypeSpinner = (Spinner) thisView.findViewById(R.id.spinner_select_type);

        dateTimeView.setText(localRecord.getDatetime());

        // Photo files show a scaled preview; map entries, whose names start with "*", hide the
        // preview frame.
        if (fileName.indexOf("*") != 0) {
            mapFrameLayout.setVisibility(View.VISIBLE);

            Bitmap bitmap = BitmapFactory.decodeFile(localRecord.getFileName());
            Display disp = getActivity().getWindowManager().getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            // Example: on a 1080x1920 screen the box is 1026x1824. A 4000x3000 photo scales by
            // min(0.2565, 0.608) = 0.2565, to about 1026x770.
            float newW = metrics.widthPixels * 0.95f;
            float newH = metrics.heightPixels * 0.95f;

            Matrix matrix = new Matrix();
            // The smaller of the two ratios is used for both axes, so the whole image fits the box
            // without distortion.
            matrix.postScale(Math.min(newW / bitmap.getWidth(), newH / bitmap.getHeight()), Math.min(newW / bitmap.getWidth(), newH / bitmap.getHeight()));

            Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            mapImageView.setImageBitmap(bmp);

            mModeSpinner = null;
            mTypeSpinner = null;
        } else {
            mapFrameLayout.setVisibility(View.GONE);
        }

        selectTypeSpinner.setVisibility(View.VISIBLE);
        mFirstType = "";
        if (1 < details.size()) {
            mFirstType = details.get(1);
        }
        String firstMode = "";
        if (2 < details.size()) {
            firstMode = details.get(2);
        }

        try {
            // With mode items configured, the type spinner is built inside the mode spinner's
            // success callback, using the index passed in. Without them it is built once, with
            // index 0.
            if (PreferenceUtil.getItems(getActivity(), R.string.pref_key_mode_items).size() > 0) {
                mModeSpinner = new SpinnerController(
                        getActivity(),
                        thisView,
                        firstMode,
                        R.string.pref_key_mode_items,
                        R.id.spinner_select_mode,
                        0,
                        new OnResult() {
                            @Override
                            public void success(Object object) {
                                // The int passed back selects which type list the new spinner
                                // shows.
                                int index = (int) object;

                                mTypeSpinner = new SpinnerController(
                                        getActivity(),
                                        thisView,
                                        mFirstType,
                                        R.string.pref_key_observations,
                                        R.id.spinner_select_type,
                                        index,
                                        null);

                                mFirstType ="";
                            }

                            @Override
                            public void error(Exception e) {

                            }
                        });

            } else {
                mTypeSpinner = new SpinnerController(
                        getActivity(),
                        thisView,
                        mFirstType,
                        R.string.pref_key_observations,
                        R.id.spinner_select_type,
                        0,
                        null);
            }
        } catch (Exception e) {
            // If building the spinners throws, the dialog still opens without them.
            e.printStackTrace();
        }

        EditText commentView = (EditText) thisView.findViewById(R.id.textCommentDialog);
        if (details.size() > 0) {
            commentView.setText(details.get(0));
        } else {
            commentView.setText("");
        }

        EditText levelInputView = (EditText) thisView.findViewById(R.id.text_level_input);
        if (3 < details.size()) {
            levelInputView.setText(details.get(3));
        } else {
            levelInputView.setText("");
        }

        EditText levelInputView2 = (EditText) thisView.findViewById(R.id.text_level_input2);
        if (4 < details.size()) {
            levelInputView2.setText(details.get(4));
        } else {
            levelInputView2.setText("");
        }

        if (5 < details.size()) {
            String levelString = details.get(5);
            RadioGroup missingLevelRadio = (RadioGroup) thisView.findViewById(R.id.radio_level_select);
            for (int i = 0; i < missingLevelRadio.getChildCount(); i++) {
                RadioButton radio = (RadioButton) missingLevelRadio.getChildAt(i);
                // The stored level is matched against the radio button labels, so a level that
                // equals no label leaves every button unchecked.
                if (radio.getText().toString().equals(levelString)) {
                    radio.setChecked(true);
                    break;
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(thisView);
        AlertDialog dialog = builder.create();
        // The save and cancel buttons are looked up only after show, since the dialog's content
        // views exist only once it is shown.
        dialog.show();

        Button saveButton = (Button) dialog.findViewById(R.id.button_save);
        // Validates the form, then writes the joined comment to the row, to the database and to
        // the list.
        saveButton.setOnClickListener(v -> {

            boolean isInputOk = true;

            //種類の入力チェック
            // No type spinner is built while the lists were never fetched; no type is selected
            // then.
            String type = mTypeSpinner != null ? mTypeSpinner.getSelectedType() : "";
            if (type.equals(""))
                isInputOk = false;

            //level入力チェック
            String missingLevel = "";
            String missingLevel2 = "";
            // Level inputs are required only while their layout is visible, and the second field
            // only while it too is visible.
            if (thisView.findViewById(R.id.layout_level_input).getVisibility() == View.VISIBLE) {
                missingLevel = ((EditText) thisView.findViewById(R.id.text_level_input)).getText().toString();
                if (missingLevel.equals(""))
                    isInputOk = false;

                EditText secondLevelView = (EditText) thisView.findViewById(R.id.text_level_input2);
                if (secondLevelView.getVisibility() == View.VISIBLE) {
                    missingLevel2 = secondLevelView.getText().toString();
                    if (missingLevel2.equals(""))
                        isInputOk = false;
                }
            }

            //段差のレベルが選択されているか
            String missingLevelRadio = "";
            if (thisView.findViewById(R.id.layout_level_select).getVisibility() == View.VISIBLE) {
                RadioGroup levelRadio = (RadioGroup) thisView.findViewById(R.id.radio_level_select);
                int radioButtonId = levelRadio.getCheckedRadioButtonId();
                // -1 means no button is checked, which leaves missingLevelRadio empty and fails
                // the check.
                if (radioButtonId != -1) {
                    RadioButton checkedWorkType = (RadioButton) thisView.findViewById(radioButtonId);
                    missingLevelRadio = checkedWorkType.getText().toString();
                }

                if (missingLevelRadio.equals("")) {
                    isInputOk = false;
                }
            }

            // Any missing field shows one shared message and keeps the edit dialog open, so
            // nothing is saved.
            if (!isInputOk) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setMessage(getString(R.string.error_type_required));
                builder1.setPositiveButton(
                        getString(R.string.button_ok),
                        (dialog1, id) -> {
                        });
                builder1.show();
                return;
            }

            String category= "";
            if (mModeSpinner!=null)
                category = mModeSpinner.getSelectedType();

            // Fields are joined with the literal "[{(]})" in the same order the indexes are read
            // at the top of this method. Example: comment "crack", type "A", no category, levels
            // "3" and "", and no radio level give "crack[{(]})A[{(]})[{(]})3[{(]})[{(]})".
            String comment = commentView.getText().toString() + "[{(]})"
                    + mTypeSpinner.getSelectedType() + "[{(]})"
                    + category + "[{(]})"
                    + missingLevel + "[{(]})"
                    + missingLevel2 + "[{(]})"
                    + missingLevelRadio;

            //変更反映

            PhotoRecord record = localData.get(pos);
            // record is the same object that localData holds, so notifyDataSetChanged shows the
            // new comment.
            record.setComment(comment);

            DBAdapter adapter = new DBAdapter(getActivity());
            // A map entry has no file for saveComment to read, so its record is saved whole, as
            // the upload receiver does; saveComment then writes the CSV file.
            if (fileName.indexOf("*") == 0) {
                adapter.open();
                adapter.save(new PictureRecord(record.getFileName(), record.getDatetime(), record.getLatitude(), record.getLongitude(), comment, record.getUploaded()));
                adapter.close();
            }
            adapter.saveComment(record.getFileName(), comment);

            photoAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        // Cancel only closes the dialog; nothing is written before save.
        cancelButton.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * 選択したデータをファイル一覧から削除する。
     */
    private void deleteFromList() {
        // Removes the selected records from localData; the confirm handler in delete runs this
        // after deleteSelectedFiles.
        for (PhotoRecord record : selectedItems) {
            //ファイル一覧から削除する
            localData.remove(record);
        }
    }

    private void deleteSelectedFiles() {
        // For each selected row, deletes the file at its full path and the database row under its
        // bare picture name. File.delete returns false rather than throwing when there is no file,
        // so a map entry still loses its row.
        for (PhotoRecord record : selectedItems) {
            //選択されたデータファイルの削除をファイルからも行う。
            File file = new File(record.getFileName());
            file.delete();
            //DBからも削除
            DBAdapter adapter = new DBAdapter(getActivity());
            adapter.open();
            adapter.deletePicture(record.getPictureName());
            adapter.close();
        }
    }

    /**
     * Throws DataNotFoundException before any dialog when nothing is checked; onClick turns that
     * into a toast.
     */
    private void delete() throws DataNotFoundException {
        //選択されたアイテムを変数に保存
        generateSelectedInfomations();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(getString(R.string.message_delete_confirm));
        builder.setPositiveButton(
                getString(R.string.button_yes),
                (dialog, which) -> {
                    // Files and database rows go first, then the list entries, then the adapter
                    // refresh.
                    deleteSelectedFiles();
                    deleteFromList();
                    photoAdapter.notifyDataSetChanged();
                });
        builder.setNegativeButton(
                getString(R.string.button_no),
                (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * アップロード処理
     */
    private void upload() throws DataNotFoundException {
        //選択されたアイテムを変数に保存
        generateSelectedInfomations();

        if (selectedItems.size() > 0) {
            //選択されたアイテムを送信する
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The message depends on whether a group id is set; both answers lead to the same
            // upload.
            if (PreferenceUtil.hasGroupId()) {
                builder.setMessage(getString(R.string.message_upload_confirm));
            } else {
                builder.setMessage(getString(R.string.message_share_confirm));
            }
            builder.setPositiveButton(getString(R.string.button_yes),
                    (dialog, which) -> {
                        // すべての情報を保存しておく
                        for (PhotoRecord record : selectedItems) {
                            DBAdapter adapter = new DBAdapter(getActivity());
                            // Each selected comment is saved before startUpload reads the records
                            // back from the database by name.
                            adapter.saveComment(record.getFileName(), record.getComment());
                        }
                        startUpload();
                    });
            builder.setNegativeButton(getString(R.string.button_no),
                    (dialog, which) -> dialog.cancel());

            builder.show();
        }
    }

    /**
     * Set in every onResume; startUpload and the receiver both call it, so a resume must come
     * first.
     */
    private PhotoUploader controller;

    /**
     * アップロード開始
     */
    public void startUpload() {

        // records and fileNames are parallel lists with one entry per selected row, in selection
        // order.
        List<PictureRecord> records = new ArrayList<>();
        List<String> fileNames = new ArrayList<>();

        DBAdapter adapter = new DBAdapter(getActivity());
        adapter.open();
        try {
            for (PhotoRecord record : selectedItems) {
                String fileName = record.getFileName();

                PictureRecord picture = adapter.getPicture(new File(fileName).getName());

                records.add(picture);
                fileNames.add(fileName);
            }

            controller.upload(Config.URL_PHOTO_UPLOAD, records, fileNames);

        } finally {
            // Closes the database even when upload throws.
            adapter.close();
        }
    }

    /**
     * ファイル一覧画面で選択されたアイテムを生成する。
     *
     * @throws DataNotFoundException
     */
    private void generateSelectedInfomations() throws DataNotFoundException {

        //送信リストを新規作成
        selectedItems = new ArrayList<>();

        // Walks localData in order, so selectedItems keeps list order. An empty result throws, so
        // callers stop before any dialog.
        int length = localData.size();
        PhotoRecord item = null;
        for (int i = 0; i < length; i++) {
            item = localData.get(i);

            //選択してあるファイルのみリスト化
            if (item.getSelectFlag())
                selectedItems.add(item);
        }
        //選択されたアイテムがない場合
        if (selectedItems.size() == 0) {
            throw new DataNotFoundException();
        }
    }

    @Override
    public void onPositiveClick() {
        try {
            upload();
        } catch (DataNotFoundException e) {
            String errorMessage = getActivity().getResources().getString(R.string.message_not_selected);
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNegativeClick() {

    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.button_delete_image) {
            try {
                delete();
            } catch (DataNotFoundException e) {
                String errorMessage = getActivity().getResources().getString(R.string.message_not_selected);
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.button_upload_image) {
            //アップロードボタンが押下されたらポリシー表示する
            if (PreferenceUtil.getShowPolicy(getActivity())) {
                PolicyDialog policyDialog = new PolicyDialog(getActivity());

                policyDialog.setSimpleDialogListener(this);
                policyDialog.show();

            } else {
                try {
                    upload();
                } catch (DataNotFoundException e) {
                    String errorMessage = getActivity().getResources().getString(R.string.message_not_selected);
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * One geotagged JPEG found by getFileLists: exifDateTime holds the EXIF text used for sorting,
     * and dateTime holds the converted form stored in the record.
     */
    private class FileData {
        File file;
        String exifDateTime = null;
        String dateTime = null;
    }
}
