/*
 * Reads and writes app settings in the default SharedPreferences, with keys taken from string
 * resources. Most methods take a Context. The terminal key, group flag, user id and terminal id go
 * through the static mContext stored by setContext, which must be called before them.
 * getPrefString stores the default for a missing key before reading it, so the first read leaves
 * the key set. getItems decodes a stored JSON array into Observation objects and picks a display
 * name by locale.
 */
package com.lorvador.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvador.http.Observation;
import com.lorvador.photoreport.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PreferenceUtilクラス
 */
public class PreferenceUtil {
    private static final String DEFAULT_TERMINAL_KEY = "";
    private static final String DEFAULT_LOGIN_USER = "";
    private static final String DEFAULT_PASSWORD = "";
    
	/**
	 * Only the Context-less accessors (setPrefString, getPrefString and the methods built on them)
	 * use this field.
	 */
	private static Context mContext;
	public static void setContext(Context context) {
		mContext = context;
	}

	// 利用規約表示フラグ
	public static boolean getShowPolicy(Context context) {
		String KEY = context.getString(R.string.pref_key_show_policy);
		boolean result = false;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the terms are shown until setShowPolicy(false) is stored.
		result = pref.getBoolean(KEY, true);
		
		return result;
	}
	
	public static void setShowPolicy(Context context, boolean isShow) {
		String KEY = context.getString(R.string.pref_key_show_policy);

		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putBoolean(KEY, isShow);
		prefsEdit.apply();

	}
	
	
	/**
	 * プロジェクト、モードコンボリスト取得
	 * 
	 * @param key モード(プロジェクト)
	 */
	public static List<Observation> getItems(Context context, int key) throws Exception {
		String KEY = context.getString(key);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Locale.toString gives forms such as "ja_JP" or "en_US", which the prefix test below
		// compares against.
		String strLocale = Locale.getDefault().toString();
		
		String json = prefs.getString(KEY, "");
		// A missing or empty value throws a plain Exception. Malformed JSON throws JSONException
		// from the parsing below instead.
		if (json.length() == 0) {
			throw new Exception("Data not found");
		}

		JSONArray parent = new JSONArray(json);
		int cnt = parent.length();
		List<Observation> result = new ArrayList<>();
		for (int i = 0; i < cnt; i++){
		    JSONObject child = parent.getJSONObject(i);
		    
		    String name = child.getString("name");
		    if (child.has("locale")) {
		    	String locale = child.getString("locale");
		    	// Compares the item's locale with the same number of leading characters of the
		    	// device locale. For example, item "ja" on device "en_US" compares "en" with "ja",
		    	// so a non-empty name_en is used, while on "ja_JP" the original name stays. An
		    	// item locale longer than the device locale string makes substring throw.
		    	if (locale.length() > 0 && !strLocale.substring(0, locale.length()).endsWith(locale)) {
		    		if (child.has("name_en") && child.getString("name_en").length() > 0) {
		    			name = child.getString("name_en");
		    		}
		    	}
		    }
		    // Objects with mode_id build the five-argument Observation with level input and unit.
		    // All other objects carry only id and name. Any missing required key throws
		    // JSONException.
		    if (child.has("mode_id")) {
		    	result.add(new Observation(child.getInt("id"),
		    			name, child.getInt("mode_id"),
		    			child.getInt("level_input"), child.getString("level_unit")));
		    } else {
		    	result.add(new Observation(child.getInt("id"), name));
		    }
		}
		
		return result;
	}
	
	/**
	 * Stores the JSON as given, with no validation. getItems parses it later under the same
	 * resource key.
	 */
	public static void setItems(Context context, String json, int key) {
		String KEY = context.getString(key);

		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putString(KEY, json);
		prefsEdit.apply();

	}
	
	public static String getUserName(Context context) {
		String KEY = context.getString(R.string.pref_key_login_user);

		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, DEFAULT_LOGIN_USER);
	}
	
	public static String getPassword(Context context) {
		String KEY = context.getString(R.string.pref_key_login_password);
		
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, DEFAULT_PASSWORD);
	}
	
	public static void setUserName(Context context, String userId) {
		String KEY = context.getString(R.string.pref_key_login_user);
		
		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putString(KEY, userId);
		prefsEdit.apply();
	}
	
	public static void setPassword(Context context, String pass) {
		String KEY = context.getString(R.string.pref_key_login_password);

		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putString(KEY, pass);
		prefsEdit.apply();
	}
	
	private static void setDefaultValue(Context context, int key, String defValue) {
		String KEY = context.getString(key);
		setDefaultValue(context, KEY, defValue);
	}
	
	/**
	 * Writes defValue only when the key is absent, so an existing value, even an empty one, is
	 * kept.
	 */
	private static void setDefaultValue(Context context, String KEY, String defValue) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).contains(KEY)) {
			SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
			prefsEdit.putString(KEY, defValue);
			prefsEdit.apply();
		}
	}

	public static long getDataFileLastModified(Context context) {
		String KEY = context.getString(R.string.pref_key_lastmodified);
		long result = -1;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// -1 means no modification time has been recorded yet.
		result = pref.getLong(KEY, -1);
		
		return result;
	}
	
	public static void setDataFileLastModified(Context context, long lastModified) {
		String KEY = context.getString(R.string.pref_key_lastmodified);

		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putLong(KEY, lastModified);
		prefsEdit.apply();
	}

	public static boolean getUseLocation(Context context) {
		String KEY = context.getString(R.string.pref_key_use_location);		
		boolean result = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true when unset. This repeats the value of Config.DEFAULT_USE_LOCATION but
		// does not read it.
		result = pref.getBoolean(KEY, true);
		return result;
	}

	/**
	 * Both coordinates are stored as floats in two separate apply calls. Between 32 and 64 degrees
	 * a float resolves only about 4e-6 degrees, so the value read back can differ slightly from
	 * the double passed in.
	 */
	public static void setMapCenter(Context context, double latitude, double longitude) {
		String KEY;
		SharedPreferences.Editor prefsEdit;
		
		KEY = context.getString(R.string.pref_key_map_latitude);
		prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putFloat(KEY, (float) latitude);
		prefsEdit.apply();

		KEY = context.getString(R.string.pref_key_map_longitude);
		prefsEdit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEdit.putFloat(KEY, (float) longitude);
		prefsEdit.apply();
	}
	
	public static double getMapLatitude(Context context) {
		String KEY = context.getString(R.string.pref_key_map_latitude);
		// The Config default is narrowed to float, because getFloat takes a float fallback.
		float result = (float) Config.DEFAULT_MAP_LATITUDE;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		result = pref.getFloat(KEY, result);
		return result;
	}
	
	public static double getMapLongitude(Context context) {
		String KEY = context.getString(R.string.pref_key_map_longitude);
		float result = (float) Config.DEFAULT_MAP_LONGITUDE;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		result = pref.getFloat(KEY, result);
		return result;
	}

	public static int getMapZoom(Context context) {
		String KEY = context.getString(R.string.pref_key_map_zoom);
		// Falls back to Config.DEFAULT_MAP_ZOOM (16) when no zoom has been stored.
		int result = Config.DEFAULT_MAP_ZOOM;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		result = pref.getInt(KEY, result);
		return result;
	}

	private static void setPrefString(int resId, String value) {
		SharedPreferences.Editor prefsEdit = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEdit.putString(mContext.getString(resId), value);
		prefsEdit.apply();
	}
	
	private static String getPrefString(int resId) {
		// Reading through this path saves the default under the key on first access, via
		// setDefaultValue.
		String strDefault = getDefaultValue(resId);
		setDefaultValue(mContext, resId, strDefault);
		return PreferenceManager.getDefaultSharedPreferences(mContext)
				.getString(mContext.getString(resId), strDefault);
	}
	
	private static int getPrefInt(int resId) {
		String strValue = getPrefString(resId);
		// An unset or empty value yields 0. A non-numeric stored string makes parseInt throw
		// NumberFormatException.
		if (!strValue.equals("")) {
			return Integer.parseInt(strValue);
		}
		return 0;
	}
	
	private static String getDefaultValue(int resId) {
		// Only the terminal key has its own default constant. Every other resource id falls back
		// to "".
		switch (resId) {
			case R.string.pref_key_terminal_key:
				return DEFAULT_TERMINAL_KEY;
			default:
				return "";
		}
	}

	public static void setTerminalKey(String value) {
		setPrefString(R.string.pref_key_terminal_key, value);
	}

	public static String getTerminalKey() {
		return getPrefString(R.string.pref_key_terminal_key);
	}

	/**
	 * The device counts as activated when a terminal key is stored, or else when the stored
	 * terminal id is above 0. Checking it can write default entries for both keys.
	 */
	public static boolean isActivate() {
		if (!getTerminalKey().equals("")) {
			return true;
		}
		return 0 < getTerminalId();
	}

	public static void setHasGroupId(boolean isHasId) {
		setPrefString(R.string.pref_key_has_group_id, String.valueOf(isHasId));
	}
	public static boolean hasGroupId() {
		String strValue = getPrefString(R.string.pref_key_has_group_id);
		// parseBoolean is true only for "true" in any case, so the "" default reads as false.
		return Boolean.parseBoolean(strValue);
	}
	public static int getUserId() {
		return getPrefInt(R.string.pref_key_user_id);
	}

	public static int getTerminalId() {
		return getPrefInt(R.string.pref_key_terminal_id);
	}
}
