/*
 * Settings screen built from R.xml.pref that shows the login state, the app version and preference
 * summaries. Tapping the login entry opens ActivationActivity, and the activation callbacks store
 * the user name, password and terminal key and show a toast. Summaries are set in onResume and
 * refreshed by a change listener that is registered in onResume and removed in onPause, so only
 * changes made while the screen is visible update them.
 */
package com.lorvador.photoreport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorvador.http.ActivationResult;
import com.lorvador.http.OnActivateResultListener;
import com.lorvador.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * Preferenceを表示するActivityクラスです。
 */
public class MyPreference extends PreferenceActivity implements Preference.OnPreferenceClickListener, OnActivateResultListener {

    /**
     * Held in a field so the same instance is unregistered in onPause and stays reachable while
     * registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> setSummary(preferences, key);

    /**
     * 変更されたキーに対してSummaryの表示を更新します。
     *
     * @param preferences SharedPreferences
     * @param key         変更されたキー
     */
    private void setSummary(SharedPreferences preferences, String key) {
        // Handles only the login, user and password keys; any other key leaves the summaries
        // unchanged. The login entry shows the saved user name, or not_applicable when that name
        // is empty.
        if (isMatch(R.string.pref_key_login, key)) {
            if (PreferenceUtil.getUserName(this).equals("")) {
                findPreference(key).setSummary(getString(R.string.not_applicable));
            } else {
                findPreference(key).setSummary(PreferenceUtil.getUserName(this));
            }
        } else if (isMatch(R.string.pref_key_login_user, key)) {
            findPreference(key).setSummary(preferences.getString(key, ""));
        } else if (isMatch(R.string.pref_key_login_password, key)) {
            // The password is shown masked, one '*' a character.
            findPreference(key).setSummary(preferences.getString(key, "").replaceAll(".", "*"));
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);

        // PreferenceでのOnPreferenceClickListenerを実装しているのはこのActivity
        Preference login = findPreference(getString(R.string.pref_key_login));
        login.setOnPreferenceClickListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onResume() {
        super.onResume();
        // バージョン情報を表示
        String versionName;
        try {
            // When the package lookup fails, versionName falls back to an empty string and the
            // title ends in " : ".
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        Preference version = findPreference(getString(R.string.pref_key_application_version));
        version.setTitle(getString(R.string.title_application_version) + " : " + versionName);

        // Summaryを設定
        setSummary(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.pref_key_login));
        setSummary(PreferenceManager.getDefaultSharedPreferences(this), getString(R.string.pref_key_use_location));

        // 画面復帰時にLister登録
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 画面が離れる時にListener解除
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Both branches return true, so every click is reported as handled.
        if (isMatch(R.string.pref_key_login, preference.getKey())) {
            Intent intent = new Intent(this, ActivationActivity.class);
            startActivity(intent);
            return true;
        }
        return true;
    }

    /**
     * 比較対象の文字列のKeyと、判定文字列の定義からKeyを取り出した文字が一致しているかを判定します。
     *
     * @param resource リソースID
     * @param target   比較対象の文字列
     * @return Key一致の判定（一致していたらtrue）
     */
    private boolean isMatch(int resource, String target) {
        // Compares the resolved resource string with the key; a null target gives false.
        return getString(resource).equals(target);
    }

    @Override
    public void success(JSONObject obj) {
    }

    @Override
    public void raise(Exception ex) {
        // Any activation failure shows the message_fail toast.
        setMessage(R.string.message_fail);
    }

    @Override
    public void success(ActivationResult result) {
        // The user name and password are taken from the request that was sent, and the terminal
        // key from the response.
        PreferenceUtil.setUserName(this, result.getRequest().getUserName());
        PreferenceUtil.setPassword(this, result.getRequest().getPassWord());
        PreferenceUtil.setTerminalKey(result.getTerminalKey());

        setMessage(R.string.message_success);

    }

    /**
     * トーストの表示
     *
     * @param resId リソースID
     */
    private void setMessage(int resId) {
        Toast.makeText(this, this.getString(resId), Toast.LENGTH_LONG).show();
    }
}
