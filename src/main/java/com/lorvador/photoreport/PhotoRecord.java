/*
 * Extends PictureRecord for the list screen, adding the full path and a selection flag. The
 * constructor stores only the last path part as the picture name and keeps the whole path in
 * fileName. Database lookups therefore go by name, while file access goes by path.
 */
package com.lorvador.photoreport;

import com.lorvador.db.PictureRecord;

import java.io.File;

public class PhotoRecord extends PictureRecord {

    private boolean flag;
    //フルパスを含むファイル名
    private String fileName;

    public PhotoRecord
            (
                    String fileName,
                    String datetime,
                    Double latitude,
                    Double longitude,
                    boolean upload,
                    String comment,
                    boolean flag) {

        String pictureName = new File(fileName).getName();
        setPictureName(pictureName);
        setDatetime(datetime);
        setComment(comment);
        //表示の為のフルパスを含むファイル名
        this.fileName = fileName;
        setLatitude(latitude);
        setLongitude(longitude);
        setUploaded(upload);
        this.flag = flag;
    }

    /**
     * Read by generateSelectedInfomations to pick the rows to delete or upload.
     */
    public boolean getSelectFlag() {
        return this.flag;
    }

    public void setSelectFlag(boolean flag) {
        this.flag = flag;
    }

    public String getFileName() {
        return this.fileName;
    }
}
