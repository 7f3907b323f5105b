/*
 * Adapter that draws each PhotoRecord as a row with its date, file name, up to two comments,
 * upload status, a selection checkbox and a scaled thumbnail. Each row's child views are cached as
 * tags keyed by their ids when it is first inflated, so recycled rows reuse them. The thumbnail
 * comes from the file's EXIF data or, failing that, from the MediaStore mini thumbnail for the
 * same path. Records whose file name contains '*' are treated as non-image data and show neither
 * name nor thumbnail. Checkbox clicks flip the record's select flag, which each bind reads back
 * into the checkbox.
 */
package com.lorvador.photoreport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class PhotoListAdapter extends ArrayAdapter<PhotoRecord> implements View.OnClickListener {

    private LayoutInflater inflater;
    private Context mContext;

    public PhotoListAdapter(Context context, ArrayList<PhotoRecord> photoRecords) {
        super(context, 0, photoRecords);
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        TextView textDatetime;
        TextView textFilename;
        TextView textComment;
        TextView textUploadStatus;
        CheckBox checkSelection;
        ImageView imageThumbnail;

        View v = convertView;
        if (convertView == null) {
            v = inflater.inflate(R.layout.photo_list_row, null);
            textDatetime = (TextView) v.findViewById(R.id.textDatetime);
            textFilename = (TextView) v.findViewById(R.id.textFilename);
            textComment = (TextView) v.findViewById(R.id.textComment);
            textUploadStatus = (TextView) v.findViewById(R.id.textUploadStatus);
            checkSelection = (CheckBox) v.findViewById(R.id.checkSelection);
            imageThumbnail = (ImageView) v.findViewById(R.id.imageThumbnail);
            // Tags keyed by view ids cache the lookups, so recycled rows skip findViewById.
            v.setTag(R.id.textDatetime, textDatetime);
            v.setTag(R.id.textFilename, textFilename);
            v.setTag(R.id.textComment, textComment);
            v.setTag(R.id.textUploadStatus, textUploadStatus);
            v.setTag(R.id.checkSelection, checkSelection);
            v.setTag(R.id.imageThumbnail, imageThumbnail);
        } else {
            textDatetime = (TextView) convertView.getTag(R.id.textDatetime);
            textFilename = (TextView) convertView.getTag(R.id.textFilename);
            textComment = (TextView) convertView.getTag(R.id.textComment);
            textUploadStatus = (TextView) convertView.getTag(R.id.textUploadStatus);
            checkSelection = (CheckBox) convertView.getTag(R.id.checkSelection);
            imageThumbnail = (ImageView) convertView.getTag(R.id.imageThumbnail);
        }

        final PhotoRecord item = getItem(position);

        // ファイル名区切り文字を含む場合は画像以外のデータなので、サムネイルは表示させない
        if (!item.getFileName().contains("*")) {
            String[] fileNameSplit = item.getFileName().split("/");
            // Only the last path segment is shown; for example, "/dir/sub/a.jpg" becomes "
            // a.jpg".
            textFilename.setText("  " + fileNameSplit[fileNameSplit.length - 1]);
            // サムネイルウィンドウ作成
            Bitmap thumb = null;
            try {
                // An unreadable file throws IOException here; the catch below logs it and leaves
                // thumb null, which hides the thumbnail.
                ExifInterface exif = new ExifInterface(item.getFileName());
                byte[] thumbnail = exif.getThumbnail();
                if (thumbnail != null) {
                    thumb = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
                } else {
                    // EXIFにサムネイルが無い場合はMediaStoreから取得
                    String selection = MediaStore.Images.Media.DATA + " = ?";
                    String[] args = {item.getFileName()};
                    ContentResolver resolver = mContext.getContentResolver();
                    // 画像のIDを取得
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, args, null);
                    // With no matching MediaStore row, thumb stays null and the row shows no
                    // thumbnail.
                    if (cursor.moveToFirst()) {
                        int fieldIndex = cursor.getColumnIndex(BaseColumns._ID);
                        Long photoId = cursor.getLong(fieldIndex);
                        thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, photoId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                    }
                    cursor.close();
                }

                // サムネイルが存在した場合は画面いっぱいにせず、縮小して表示させる
                if (thumb != null) {
                    Matrix matrix = new Matrix();
                    // Fits the thumbnail in a box one fifth of the list width wide and 4/3 of that
                    // tall, keeping its aspect ratio. With a width of 1000 the box is 200 by about
                    // 266.7, so a 160x120 thumbnail scales by min(1.25, 2.22) = 1.25 to 200x150;
                    // smaller images are enlarged.
                    float WindowFactor = (float) parent.getWidth() / 5;   // 幅の1/5を表示幅とする
                    float ZoomFactor = 4.0F * WindowFactor / 3.0F;        // 高さは表示幅の4/3倍
                    float scale = Math.min(WindowFactor / thumb.getWidth(), ZoomFactor / thumb.getHeight());
                    matrix.postScale(scale, scale);
                    thumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            textFilename.setVisibility(View.VISIBLE);
            if (thumb != null) {
                imageThumbnail.setImageBitmap(thumb);
                imageThumbnail.setVisibility(View.VISIBLE);
            } else {
                // A recycled row would still show the thumbnail of the record it showed before.
                imageThumbnail.setVisibility(View.GONE);
            }
            // Tapping the thumbnail forwards an item click for this position to the ListView's
            // listener.
            imageThumbnail.setOnClickListener(v1 -> {
                if (parent instanceof ListView) {
                    ((ListView) parent).performItemClick(null, position, 0);
                }
            });
        } else {
            // ファイル名、サムネイルを非表示
            textFilename.setVisibility(View.GONE);
            imageThumbnail.setVisibility(View.GONE);
        }

        // 選択用のチェックボタンがクリックされたらselectFlagを反転
        checkSelection.setOnClickListener(v1 -> item.setSelectFlag(!item.getSelectFlag()));

        textDatetime.setText(item.getDatetime());
        // Datetime表示

        ArrayList<String> comments = item.getComments();
        // comment表示
        int commentCount = comments.size();
        // At most the first two comments are shown; for example, ["a", "b", "c"] gives "  a / b".
        textComment.setText(
                commentCount == 0 ? "" :
                        commentCount == 1 ? "  " + comments.get(0) :
                                "  " + comments.get(0) + " / " + comments.get(1));

        // 送信状況の表示色切替
        if (item.getUploaded()) {
            textUploadStatus.setTextColor(Color.GRAY);
            textUploadStatus.setText(mContext.getText(R.string.upload_status_uploaded));
        } else {
            textUploadStatus.setTextColor(Color.BLACK);
            textUploadStatus.setText(mContext.getText(R.string.upload_status_not_upload));
        }

        // Setting the checked state from the record keeps recycled rows from showing the previous
        // record's selection.
        checkSelection.setChecked(item.getSelectFlag());

        return v;
    }

    @Override
    public void onClick(View v) {
    }
}
