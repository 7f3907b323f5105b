/*
 * Keeps one SQLite row per photo, keyed by its bare file name, holding the shot time, GPS
 * position, comment and uploaded flag, and mirrors the table to a comma-separated text file.
 * savePictureInfo reads a picture's EXIF tags, converts its degree/minute/second position and its
 * date, and upserts a record through save. saveComment keeps the stored uploaded flag, saves the
 * new comment and re-exports. exportTo writes every row under a header and stores the file's
 * modification time in preferences, and importFrom reads the file back only when that time has
 * changed. Queries and writes go through the db field, so open() must come before them and close()
 * after; saveComment and savePictureInfo open and close on their own.
 */
package com.lorvador.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.exifinterface.media.ExifInterface;

import com.lorvador.util.Config;
import com.lorvador.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SQLiteを使った写真リポート管理
 *
 */
public class DBAdapter {

    /**
     * テーブル名
     */
    public static final String TABLE_NAME = "pictures";
    /**
     * ファイルIDなしの場合につかう
     *
     */
    public static final String NO_FILE_ID = "*";


    /**
     * Used for the helper and for the preference calls that store and read the export file's
     * timestamp.
     */
    protected final Context context;
    /** データベースアダプター */
    protected DatabaseHelper dbHelper;
    /** SQLiteデータベース */
    protected SQLiteDatabase db;

    /**
     * Creates the pictures table on first open; picture_name has no declared type but is the
     * primary key, so each name occurs at most once.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DBAdapter.DATABASE_NAME, null, DBAdapter.DATABASE_VERSION);
        }

        /**
         * DB作成
         * 
         * @param db
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // 写真データ
            db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + //
                    COL_PICTURE_NAME + " PRIMARY KEY," + //
                    COL_DATETIME + " TEXT NOT NULL," + //
                    COL_LATITUDE + " REAL NOT NULL," + //
                    COL_LONGITUDE + " REAL NOT NULL," + //
                    COL_COMMENT + " TEXT," + //
                    COL_UPLOADED + " INTEGER NOT NULL," + //
                    COL_LASTUPDATE + " TEXT NOT NULL" + //
                    ");");

        }

        /**
         * アップグレード
         *
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Raising DATABASE_VERSION lands here, so every stored record is dropped and the table
            // is rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    /**
     * コンストラクタ
     * 
     * @param context
     */
    public DBAdapter(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Opens the database
     */
    public void open() {
        // Every query and write below uses this field, so this call must precede them.
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the database
     */
    public void close() {
        // Closes the connection held in db; the data methods fail until open() is called again.
        dbHelper.close();
    }

    /**
     * picture recordを削除
     *
     * @param pictureName
     */
    public void deletePicture(String pictureName) {
        // Deletes by exact file name; a name with no row deletes nothing.
        db.delete(TABLE_NAME, COL_PICTURE_NAME + "=?", new String[] { String.valueOf(pictureName) });
    }

    static final String DATABASE_NAME = "photoreport.db";
    static final String FILE_NAME = "photoreport.txt";
    /**
     * Changing this value to a higher number triggers onUpgrade, which discards all rows.
     */
    static final int DATABASE_VERSION = 2;

    /**
     * picture recordをすべて取り出す
     *
     * @return
     */
    public Cursor getAll() {
        // Returns every column, in table order, of every row; the caller must close the cursor, as
        // exportTo does.
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null); // ALL
        return c;
    }

    /**
     * picture recordを1件とりだし
     *
     * @param pictureName
     * @return
     */
    public PictureRecord getPicture(String pictureName) {
        // Stays null when no row has this name.
        PictureRecord ret = null;
        try (Cursor c = getCursor(pictureName)) {
            // On an empty result moveToFirst fails, so getCount decides whether any column is
            // read.
            c.moveToFirst();
            if (c.getCount() != 0) {
                ret = new PictureRecord();
                // The name comes from the argument, and lastupdate is not copied into the record.
                ret.setPictureName(pictureName);
                ret.setDatetime(c.getString(c.getColumnIndex(COL_DATETIME)));
                ret.setLatitude(c.getDouble(c.getColumnIndex(COL_LATITUDE)));
                ret.setLongitude(c.getDouble(c.getColumnIndex(COL_LONGITUDE)));
                ret.setComment(c.getString(c.getColumnIndex(COL_COMMENT)));
                ret.setUploaded(1 == c.getInt(c.getColumnIndex(COL_UPLOADED)));
            }
        }
        return ret;
    }

    /**
     * Matches picture_name exactly through a bound argument, so the cursor holds zero or one row;
     * the caller must close it.
     */
    private Cursor getCursor(String pictureName) {
        StringBuilder sb = new StringBuilder();
        sb.append(COL_PICTURE_NAME);
        sb.append(" = ?");
        Cursor c = db.query(TABLE_NAME, null, sb.toString(), new String[] { String.valueOf(pictureName) }, null,
                null, null);
        return c;
    }

    /**
     * 一件PictureRecord をDBに保存する
     *
     * @param record 保存するdata
     */
    public void save(PictureRecord record) {
        ContentValues updateValue = new ContentValues();
        // Every save, insert or update, stamps lastupdate with the current time.
        String lastupdate = (new Date()).toLocaleString();
        updateValue.put(COL_PICTURE_NAME, record.getPictureName());
        updateValue.put(COL_LASTUPDATE, lastupdate); // date時刻
        updateValue.put(COL_PICTURE_NAME, record.getPictureName());
        updateValue.put(COL_DATETIME, record.getDatetime());
        updateValue.put(COL_LATITUDE, record.getLatitude());
        updateValue.put(COL_LONGITUDE, record.getLongitude());
        updateValue.put(COL_COMMENT, record.getComment());
        updateValue.put(COL_UPLOADED, record.getUploadedInt());

        // The existence check picks insert or update, so saving the same name twice overwrites its
        // columns instead of hitting the primary key.
        Cursor c = getCursor(record.getPictureName());
        if (c.getCount() == 0) {
            // 存在しなければインサート
            db.insertOrThrow(TABLE_NAME, null, updateValue);
        } else {
            // 存在すればアップデート
            db.update(TABLE_NAME, updateValue, COL_PICTURE_NAME + "=?",
                    new String[] { String.valueOf(record.getPictureName()) });
        }
        c.close();

    }

    /**
     * DBの中身をcsvに書き出す
     *
     * @param storagePath
     * @throws IOException
     */
    public void exportTo(String storagePath) throws IOException {
        // ファイル書き込みをする
        StringBuilder sb = new StringBuilder();
        sb.append(storagePath);
        sb.append(File.separator);
        sb.append(FILE_NAME);
        String path = sb.toString();
        // The false flag truncates any earlier export rather than appending to it.
        FileWriter fw = new FileWriter(path, false);
        PrintWriter pw = new PrintWriter(new BufferedWriter(fw));

        Cursor mCur = getAll();
        int c = mCur.getCount();
        // rows holds the column count, seven for this table, so the header and each data line have
        // seven fields.
        int rows = mCur.getColumnCount();
        // With an empty table c is 0, so only the header line is written.
        mCur.moveToFirst();
        // タイトル出力
        for (int i = 0; i < rows; i++) {
            pw.print(mCur.getColumnName(i));
            if (i < rows - 1) {
                pw.print(",");
            }
        }
        pw.println();
        for (int j = 0; j < c; j++) {
            // レコードを順に読み出す
            // 各列について出力
            for (int i = 0; i < rows; i++) {
                // 定義づけを使うようにかえる！！
                if (mCur.getColumnName(i).equals("latitude") || mCur.getColumnName(i).equals("longitude")) {
                    // Position columns are NOT NULL, so they are read as numbers and written
                    // unquoted.
                    pw.print(mCur.getDouble(i));
                } else {
                    // A value with a comma or quote is quoted, its quotes doubled, so that
                    // importFrom reads it as one field.
                    String value = mCur.getString(i);
                    if (value != null && (value.contains(",") || value.contains("\""))) {
                        value = "\"" + value.replace("\"", "\"\"") + "\"";
                    }
                    pw.print(value);
                }
                if (i < rows - 1) {
                    pw.print(",");
                }
            }
            pw.println();
            mCur.moveToNext();
        }
        mCur.close();
        pw.close();
        // The timestamp is stored after the writer closes, so it matches the finished file and
        // importFrom skips this file until its time changes.
        putFileTimestamp(path);
    }

    /**
     * 書き出したcsvファイルのタイムスタンプをPreferenceUtilに保存
     *
     * @param path
     */
    private void putFileTimestamp(String path) {
        File f = new File(path);
        if (f.exists()) {
            // A missing file leaves the stored timestamp as it was.
            PreferenceUtil.setDataFileLastModified(context, f.lastModified());
        }

    }

    /**
     * csvファイルからの読み込みが必要かどうかをチェック<br>
     * PreferenceUtilのタイムスタンプにつきあわせる<br>
     *
     * @param path
     * @return true:ファイルからの更新が必要、false:不要
     */
    private boolean updateFileTimestamp(String path) {
        File f = new File(path);
        if (f.exists()) {
            long ts = PreferenceUtil.getDataFileLastModified(context);
            // Example: an export stores time T; if the file is later replaced and now reads T2, T2
            // differs from T and import runs; a missing file or an unchanged time gives false.
            if (f.lastModified() != ts) {
                return true;
            }
        }
        return false;
    }

    /**
     * csvからインポート
     *
     * @param storagePath
     * @throws IOException
     */
    public void importFrom(String storagePath) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(storagePath);
        sb.append(File.separator);
        sb.append(FILE_NAME);
        String path = sb.toString();
        // The stored timestamp is not updated here, so a changed file is read again on every call
        // until the next export.
        if (!updateFileTimestamp(path)) {
            return;
        }
        // Each row goes through save, so db must already be open.
        BufferedReader br = new BufferedReader(new FileReader(path));
        String str;
        int line = 0;
        while ((str = br.readLine()) != null) {
            line++;
            // 1行目はタイトル行
            if (line == 1) {
                continue;
            }
            // String.split drops trailing empty fields, so a row can have fewer than 6 entries.
            // Such a row is then rejected by PictureRecord. A comma inside a quoted field is kept.
            String[] array = str.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (int i = 0; i < array.length; i++) {
                if (array[i].length() > 1 && array[i].startsWith("\"") && array[i].endsWith("\"")) {
                    // Strips the outer quotes and halves the doubled ones, so "say ""hi""" becomes
                    // say "hi".
                    array[i] = array[i].substring(1, array[i].length() - 1).replace("\"\"", "\"");
                }
            }
            try {
                // Fields 0 to 5 fill the record; lastupdate at index 6 is ignored, and save stamps
                // a new one.
                PictureRecord pr = new PictureRecord(array);
                save(pr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        br.close();
    }

     /**
     * コメントのみを変更する
     *
     * @param pictureName コメントPictureName
     * @param comment　コメントテキスト
     */
    public void saveComment(String pictureName, String comment) {
        // The stored uploaded flag is kept; a picture with no record yet is not uploaded.
        open();
        // Records are keyed by the bare file name, so the path is reduced with getName before the
        // lookup.
        PictureRecord stored = getPicture(new File(pictureName).getName());
        close();
        // savePictureInfo opens and closes the database itself, and saves nothing for a missing
        // file or one without GPS tags; the export below still runs.
        savePictureInfo(pictureName, comment, stored != null && stored.getUploaded());
        StringBuilder sb = new StringBuilder();
        sb.append(Config.FILE_EXTERNAL_PUBLIC_DIR.getAbsolutePath());
        try {
            open();
            // Rewrites the whole file from the table and stores its new timestamp, so importFrom
            // won't reread it.
            exportTo(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }


    /**
     * pictureName(ファイルNAME）からpictureRecordを作成して保存する
     *
     * @param pictureName picture name (=file name)
     * @param comment 写真コメント
     * @param uploaded uploaded状態
     */
    public void savePictureInfo(String pictureName, String comment, Boolean uploaded) {
        File file = new File(pictureName);
        // A missing file is ignored without an error.
        if (file.exists()) {
            try {
                // An IOException while reading the EXIF data is logged and nothing is saved.
                ExifInterface exif = new ExifInterface(file.getPath());
                String strDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String strLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                String strLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String strLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                // 写真そのものに情報がなければ保存しない
                if (strLatitude != null && strLongitude != null) {
                    // A null reference tag leaves the value positive.
                    double latitude = pos2double(strLatitude, strLatitudeRef);
                    double longitude = pos2double(strLongitude, strLongitudeRef);
                    // Without an EXIF date the file time stands in, as in the photo list.
                    if (strDate == null) {
                        // The file time is formatted in EXIF style so that convertExifDateTime
                        // handles both sources alike.
                        strDate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.JAPANESE).format(new Date(file.lastModified()));
                    }
                    String datetime = convertExifDateTime(strDate);
                    open();
                    // The record key is the file name, not the full path.
                    save(new PictureRecord(file.getName(), datetime, latitude, longitude, comment, uploaded));
                    close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * dms(degree/minute/second）を10進レイティチュードに変更
     *
     * @param strDms
     * @param strRef ref内容
     * @return 10進レイティチュード
     */
    private double pos2double(final String strDms, final String strRef) {
        // 度分秒を iドウ、フンに分解
        String[] dms = strDms.split(",");
        // Each part is a rational n/d; coef makes the first count whole, the second divided by 60,
        // the third by 3600. Example: 35/1,40/1,3000/100 gives 35 + 40/60 + 30/3600 = 35.675.
        double value = 0;
        double coef = 1;
        for (int i = 0; i < dms.length; i++) {
            String[] array = dms[i].split("/");
            value += Double.parseDouble(array[0]) / Double.parseDouble(array[1]) * coef;
            coef = coef / 60;
        }
        // A reference of S or W makes the value negative; a missing one counts as N or E.
        value = ("S".equals(strRef) || "W".equals(strRef)) ? -value : value;
        return value;
    }

    /**
     * EXIF日時からDB用日時に変換
     * 
     * @param strDate EXIF TAG_DATETIME 日時
     * @return DB用日時
     */
    public static String convertExifDateTime(final String strDate) {
        // EXIFは"2015:02:16 19:05:19"だが欲しいのは"2015/02/16 19:05:19"
        String[] datetime = strDate.split(" ");
        // The input needs a date and a time separated by a space, or datetime[1] throws
        // ArrayIndexOutOfBoundsException; only the date part has its colons replaced.
        StringBuilder sb = new StringBuilder();
        sb.append(datetime[0].replace(":", "/"));
        sb.append(" ");
        sb.append(datetime[1]);
        return sb.toString();
    }

    /**
     * コメント
     */
    public static final String COL_COMMENT = "comment";
    /**
     * 日時
     */
    public static final String COL_DATETIME = "datetime";
    /**
     * アップデートした日時
     */
    public static final String COL_LASTUPDATE = "lastupdate";
    /**
     * レイティチュード
     */
    public static final String COL_LATITUDE = "latitude";
    /**
     * ロングイチュード
     */
    public static final String COL_LONGITUDE = "longitude";

    /**
     * アップロード済みかどうか
     */
    public static final String COL_UPLOADED = "uploaded";

    /**
     * 写真ファイル名
     */
    public static final String COL_PICTURE_NAME = "picture_name";

    /**
     * データべースでのセパレータ
     */
    public static final String SEPARATOR = "[{(]})";
}
