/*
 * Imports text files that sit next to JPEG photos into the database. The constructor starts a
 * background thread that walks Config.FILE_EXTERNAL_PUBLIC_DIR recursively. For each file,
 * convertComment parses the matching ".txt" into mComment and mUploadFlag. A PictureRecord with
 * the file name, EXIF date (or the file time), GPS coordinates, comment and flag is then saved
 * through DBAdapter, and the text file is deleted. convertComment and the save step share those
 * fields and mTextFileName, so each file has to be parsed and saved before the next call.
 */
package com.lorvador.util;

import android.content.Context;

import com.lorvador.db.DBAdapter;
import com.lorvador.db.PictureRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConvertComment {

	private Context context;
	private final String TAG_COMMENT = "comment";
	private final String TAG_UPLOADFLAG = "uploadFlag";
	private final String DATA_TRUE = "true";
	private String mComment = "";
	private String mTextFileName = "";
	private boolean mUploadFlag = false;

	public ConvertComment(Context con) {
		this.context = con;

		// 画像ファイルのコメントをデータベースへ保存
		mThreadGetComment = new ThreadConvertComment();
		mThreadGetComment.start();
	}
	
	/**
	 * Returns true only for names ending in ".JPG" in any case whose sibling text file exists and
	 * reads without an IOException. For example, "IMG_1.jpg" reads "IMG_1.txt". Each line is split
	 * on tabs: "comment\tHello" sets the comment, and "uploadFlag\ttrue" sets the flag. Lines with
	 * fewer than two fields are skipped, a later comment line replaces an earlier one, and fields
	 * after the second are ignored.
	 */
	public boolean convertComment(String JpgFileName) {
		mComment = "";
		boolean result = false;
		// Both values are reset so a file without these lines does not inherit the previous
		// photo's values.
		mUploadFlag = false;
		if (JpgFileName.toUpperCase(Locale.JAPANESE).endsWith(".JPG")) {
			// Cuts the four characters of the extension, whatever their case, and appends ".txt".
			mTextFileName = JpgFileName.substring(0, JpgFileName.length() - 4) + ".txt";
			try {
				File fileText = new File(mTextFileName);
				if (fileText.exists()) {
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(mTextFileName), StandardCharsets.UTF_8));
					String line;
					while ((line = br.readLine()) != null) {
						String[] array = line.split("\t");
						if (1 < array.length) {
							if (array[0].equals(TAG_COMMENT)) {
								mComment = array[1];
							}
							if (array[0].equals(TAG_UPLOADFLAG)) {
								if (array[1].equals(DATA_TRUE)) {
									mUploadFlag = true;
								}
							}
						}
					}
					result = true;
					br.close();
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	ThreadConvertComment mThreadGetComment;
	private class ThreadConvertComment extends Thread {
		private boolean loop = true;
		@Override
		public void run() {
			// 写真ディレクトリ内ファイルリスト取得
			convert(Config.FILE_EXTERNAL_PUBLIC_DIR);
		}

		private void convert(File file) {
			// ループ中か否かの判定
			if (!loop) {
				return;
			}
			
			// Paths that no longer exist are skipped silently.
			if (file.exists() == false) {
			} else if (file.isFile() == true) {
				// JPEGファイルか否かの判定
				if (convertComment(file.getPath())) {
					DBAdapter adapter = new DBAdapter(context);
					adapter.open();
					
					try {
						ExifUtility exif = new ExifUtility(file.getPath());
						
						// ExifUtility's pattern, with the hours on the 24-hour clock. Without a readable
						// EXIF date the file time stands in, as in the photo list.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						Date date = exif.getDateTime();
						if (date == null) {
							date = new Date(file.lastModified());
						}
						// The record's date follows the 24-hour "yyyy:MM:dd HH:mm:ss" form.
						// Latitude and longitude may be null when the photo has no GPS tags.
						adapter.save(new PictureRecord(file.getName(), sdf.format(date), exif.getLatitude(), exif.getLongitude(), mComment, mUploadFlag));
					} catch(IOException e) {
						e.printStackTrace();
					} finally {
						adapter.close();
					}
					
					// This runs even when reading EXIF threw and nothing was saved, because the
					// catch above only prints the error.
					File fileText = new File(mTextFileName);
					if (fileText.exists()) {
						fileText.delete();
					}
				}
			} else if (file.isDirectory()) {
				File[] fileDir = file.listFiles();
				// listFiles returns null on an I/O error, so such a directory is skipped rather
				// than walked.
				if (fileDir!= null) {
					for (File fileSub : fileDir) {
						convert(fileSub);
					}
				}
			}
		}
	}
}
