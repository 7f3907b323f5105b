/*
 * Holds app-wide constants (default map position, zoom and location setting, empty login defaults,
 * server URLs built on HOST_NAME) and the photo directory chosen at runtime. setPath tries the
 * public DCIM directory first, then the app's first external files directory, and checkPath vets
 * each one by creating it if needed and probing a write. FILE_EXTERNAL_PUBLIC_DIR stays null until
 * setPath accepts a directory, so code that reads it, such as the scan in ConvertComment, depends
 * on setPath having run first.
 */
package com.lorvador.util;

import android.content.Context;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

/**
 * 設定値Class
 */
public class Config {
	public static final boolean DEBUG = false;
	public static final double DEFAULT_MAP_LATITUDE = 35.782919;
	public static final double DEFAULT_MAP_LONGITUDE = 139.719835;
	public static final boolean DEFAULT_USE_LOCATION = true;
	public static final int DEFAULT_MAP_ZOOM = 16;
	
	// APIのベースアドレス
	public static final String HOST_NAME = System.getProperty("photoreport.host", "https://photo.service.example");
	
	// ログインユーザ名、パスワードの初期値
	public static final String DEFAULT_LOGIN_USER = "";
	public static final String DEFAULT_PASSWORD = "";

	// 写真ディレクトリ
	public static File FILE_EXTERNAL_PUBLIC_DIR;
	public static void setPath(Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath());
		String directoryName = checkPath(dir.getPath());
		// An empty string is checkPath's failure result, so DCIM was missing and could not be
		// created, or was not writable.
		if (directoryName.equals("")) {
			File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
			// Only the first entry, the primary external storage, is tried as the fallback.
			directoryName = checkPath(dirs[0].getPath());
		}
		// If both candidates fail, the field keeps whatever value it had before.
		if (!directoryName.equals("")) {
			FILE_EXTERNAL_PUBLIC_DIR = new File(directoryName);
		}
	}
	/**
	 * Returns the path with a trailing slash when the directory exists or can be created and a
	 * probe file can be created and deleted in it, otherwise "". For example,
	 * "/storage/emulated/0/DCIM" becomes "/storage/emulated/0/DCIM/".
	 */
	private static String checkPath(String directoryName) {
		// ディレクトリの存在を確認し、無い場合は作成
		if (directoryName.charAt(directoryName.length() - 1) != '/') {
			directoryName += "/";
		}
		File dir = new File(directoryName);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				directoryName = "";
			}
		}

		// 書き込み権限確認
		if (!directoryName.equals("")) {
			try {
				File file = new File(dir, "__check__.txt");
				// createNewFile also returns false when "__check__.txt" already exists, and that
				// case is treated as unwritable too.
				if (file.createNewFile()) {
					file.delete();
				} else {
					directoryName = "";
				}
			} catch (IOException e) {
				directoryName = "";
			}
		}
		return directoryName;
	}
	
	// 端末有効化URL
	public static final String URL_ACTIVATION = HOST_NAME + "/brw_api/activate/";
	
	// APIのURL
	public static final String URL_OBSERVATION = HOST_NAME + "/api_observations.json";
	public static final String URL_MODE = HOST_NAME + "/api_modes.json";
	public static final String URL_POLICY = "https://www.service.example/kiyaku_photo.html";

	// Webブラウザ地図URL
	public static final String URL_MAP = HOST_NAME + "/mobile/index/";

	// 写真アップロード用URL
	public static final String URL_PHOTO_UPLOAD = HOST_NAME + "/uploads/";

}
