/*
 * Holds one photo's file name, date string, position, comment and uploaded flag, and carries them
 * between CSV rows, the database adapter and Android Parcels. The array constructor parses a split
 * CSV row in the export's column order, while the six-argument one takes values already converted.
 * getUploaded and getComment replace a null field with false or an empty string when read, and
 * getComments splits the comment on the adapter's separator. writeToParcel and the private Parcel
 * constructor must handle the fields in the same order.
 */
package com.lorvador.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * 写真に関して必要なデータ
 */
public class PictureRecord implements Parcelable {
    private String pictureName; // ファイル名
    private String datetime;
    /**
     * Boxed, so a position can be null when a CSV field is empty or not a number.
     */
    private Double latitude;
    private Double longitude;
    private Boolean uploaded; // uploaded==1の時はすでにクラウドにアップされている
    protected String comment; // 交通標識読み出しなどもろもろのコメント

    /**
     * デフォルトコンストラクタ
     */
    public PictureRecord() {
        // Only uploaded gets a value, false; every other field starts null.
        pictureName = null;
        datetime = null;
        latitude = null;
        longitude = null;
        comment = null;
        uploaded = false;
    }

    /**
     * CSVの配列からリコード作成
     *
     * @param array CSV表記
     */
    public PictureRecord(String[] array) {
        // Example: a five-field row throws, which importFrom catches to skip the row; a seventh
        // field and any beyond are ignored.
        if (array.length < 6) {
            throw new InvalidParameterException("array length must be 6 or greater");
        }
        pictureName = array[0];
        datetime = array[1];
        latitude = convertToDouble(array[2]);
        longitude = convertToDouble(array[3]);
        comment = array[4];
        uploaded = convertToBoolean(array[5]);
    }

    /**
     * Null, empty or unparsable text gives null rather than an exception: "35.6" gives 35.6, "abc"
     * gives null.
     */
    private Double convertToDouble(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return null;
        }
        Double ret = null;
        try {
            ret = Double.valueOf(str);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    private Boolean convertToBoolean(String str) {
        if (str == null) {
            return false;
        }
        return ("1".endsWith(str)) ? true : false;
    }

    /**
     * ファイル名、日付、緯経度、コメントでコンストラクタ
     *
     * @param pictureName 写真ファイル名
     * @param datetime 日付(exif DATETIME changed)
     * @param latitude 写真撮影時の緯度(写真のexifから取り出す）
     * @param longitude 写真撮影時の経度
     * @param comment 写真についているコメント
     * @param uploaded アップロードをしたかどうか
     */
    public PictureRecord(String pictureName, String datetime, Double latitude, Double longitude, String comment, Boolean uploaded) {
        super();
        this.pictureName = pictureName;
        this.datetime = datetime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.comment = comment;
        this.uploaded = uploaded;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Boolean getUploaded() {
        // Writes false into the field, so a null flag becomes false for later readers and for
        // writeToParcel.
        if(uploaded==null) {
            uploaded=false;
        }
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * アップロードのステートをintとして返す
     *
     * @return アップロード済みなら1、未アップロードなら0
     */
    public int getUploadedInt() {
        // Gives the 1 or 0 stored in the uploaded column, which getPicture reads back by comparing
        // with 1.
        return (getUploaded()) ? 1 : 0;
    }


    /**
     * 写真についているコメント 交通標識読み出しなども含める
     *
     * @return コメント行
     */
    public String getComment() {
        // Stores the empty string, so getComments and later callers never see null.
        if(comment==null) {
            comment="";
        }
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Android rebuilds records from a Parcel through this, using the private constructor below.
     */
    public static final Parcelable.Creator<PictureRecord> CREATOR = new Parcelable.Creator<PictureRecord>() {
        public PictureRecord createFromParcel(Parcel in) {
            return new PictureRecord(in);
        }

        public PictureRecord[] newArray(int size) {
            return new PictureRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is name, date, latitude, longitude, uploaded, comment; the Parcel
        // constructor reads in the same order.
        dest.writeString(pictureName);
        dest.writeString(datetime);
        // The position may be null, for a record without one; uploaded is unboxed, so it must be
        // non-null before the record is parceled.
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        // The flag travels as a one-element boolean array.
        dest.writeBooleanArray(new boolean[] {
            uploaded
        });
        dest.writeString(comment);
    }

    private PictureRecord(Parcel in) {
        pictureName = in.readString();
        datetime = in.readString();
        latitude = (Double) in.readValue(Double.class.getClassLoader());
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        // readBooleanArray needs an array of the length written, one.
        boolean[] array = new boolean[] {
            false
        };
        in.readBooleanArray(array);
        uploaded = array[0];
        comment = in.readString();
    }

    /**
     * コメントをArrayリストとして取り出す
     *
     * @return コメントリスト
     */
    public ArrayList<String> getComments() {
        ArrayList<String> ret = new ArrayList<>();
        int pos;
        String comments = getComment();
        // indexOf matches the separator literally, not as a regex. Example: a[{(]})b gives a and
        // b.
        while ((pos = comments.indexOf(DBAdapter.SEPARATOR)) >= 0) {
            String substr = comments.substring(0, pos);
            ret.add(substr);
            comments = comments.substring(pos + DBAdapter.SEPARATOR.length());
        }
        // A trailing empty piece is dropped, so an empty comment gives an empty list, while a
        // leading separator still gives an empty first entry.
        if (!comments.equals("")) {
            ret.add(comments);
        }
        return ret;
    }
}
