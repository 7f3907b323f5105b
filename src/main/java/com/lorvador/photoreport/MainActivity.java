/*
 * Hosts the app's screens in R.id.container, starting with TopScreenFragment, and passes GPS fixes
 * to whichever LocationFragment is showing. onCreate stores the context in PreferenceUtil and
 * requests two item lists that are saved into preferences. If camera and fine-location permissions
 * are granted, it then sets up paths and the location manager; otherwise it shows a dialog that
 * requests them and finishes. onResume starts GPS updates and a half-second timer loop, and
 * onPause stops both and exports the database to the public directory. Each fix resets the timer's
 * count, so a fragment hears of a timeout only after fixes stop arriving.
 */
package com.lorvador.photoreport;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.lorvador.db.DBAdapter;
import com.lorvador.http.DownCompatibleTerminalKey;
import com.lorvador.http.OnResult;
import com.lorvador.http.WebApiWrapper;
import com.lorvador.util.Config;
import com.lorvador.util.ConvertComment;
import com.lorvador.util.PreferenceUtil;
import com.lorvador.util.RotateLockProgressDialog;

public class MainActivity extends FragmentActivity implements LocationListener {
    private static final int INITIAL_REQUEST = 1337;
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Stays null when permissions were missing in onCreate, because onCreate returns before
     * assigning it; onResume and onPause check for null before using it.
     */
    private LocationManager locationManager_ = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PreferenceUtil.setContext(this);

        // These run before the permission check, so the lists are requested even when the activity
        // is about to finish.
        setItems(Config.URL_MODE, R.string.pref_key_mode_items);
        setItems(Config.URL_OBSERVATION, R.string.pref_key_observations);

        if (!hasPermissions()) {
            // The Handler is created on the UI thread, so the dialog is built and shown there; the
            // extra thread does nothing but post to it.
            Handler handler = new Handler();
            new Thread(
                    () -> handler.post(
                            () -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(getText(R.string.message_permission_not_enough));
                                builder.setPositiveButton("OK", (dialogInterface, i) -> {
                                    // The activity finishes right after asking, so the new grants
                                    // are checked only when the app is started again.
                                    this.requestPermissions(INITIAL_PERMS, INITIAL_REQUEST);
                                    finish();
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                    )
            ).start();

            // Returning here skips path setup, the location manager and the first fragment.
            return;
        }

        Config.setPath(this);

        // Without a public directory the user is only warned and ConvertComment is skipped; the
        // rest of setup still runs.
        if (Config.FILE_EXTERNAL_PUBLIC_DIR == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(this.getText(R.string.message_cannot_create_dir))
                    .setPositiveButton("OK", null);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            new ConvertComment(this);
        }

        locationManager_ = (LocationManager) getSystemService(LOCATION_SERVICE);

        // The first fragment is added only on a fresh start; after recreation the fragment manager
        // restores the one already shown.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new TopScreenFragment())
                    .commit();
        }
    }

    /**
     * Fetches the list at urlPath with the stored terminal key and, on success, saves the returned
     * string into preferences under resID. An error leaves preferences untouched by this call.
     */
    private void setItems(String urlPath, final int resID) {
        WebApiWrapper modes = new WebApiWrapper();
        modes.getItems(urlPath, PreferenceUtil.getTerminalKey(), new OnResult() {
            @Override
            public void success(Object obj) {
                String mode = (String) obj;
                PreferenceUtil.setItems(MainActivity.this, mode, resID);
            }

            @Override
            public void error(Exception ex) {
            }
        });
    }

    /**
     * Every permission in INITIAL_PERMS must be granted; a single denied one makes the result
     * false.
     */
    private boolean hasPermissions() {
        boolean granted = true;

        for (String perm : INITIAL_PERMS) {
            granted = granted && (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
        }

        return (granted);
    }

    @Override
    protected void onResume() {
        if (locationManager_ != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A minimum time and distance of 0 ask for every GPS fix.
                locationManager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
        }
        // Starting resets the count and runs the first tick at once.
        mTimerLoop.start();
        DownCompatibleTerminalKey.check();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (locationManager_ != null) {
            locationManager_.removeUpdates(this);
        }
        mTimerLoop.stop();
        // The export runs synchronously in onPause, each time the activity leaves the foreground
        // while permissions are held.
        if (hasPermissions()) {
            exportFile();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getFragmentManager().findFragmentById(R.id.container) instanceof TopScreenFragment) {
                // TopScreenFragment が表示されていたら終了
                return super.onKeyDown(keyCode, event);
            }
            // TopScreenFragment が表示されていなければ TopScreenFragmentへ遷移後処理を抜ける
            getFragmentManager().beginTransaction().replace(R.id.container, new TopScreenFragment()).commit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * データを外部ファイルとして出力する
     */
    private void exportFile() {
        RotateLockProgressDialog pDialog = new RotateLockProgressDialog(MainActivity.this);
        pDialog.setTitle("タイトル");
        pDialog.setMessage("メッセージ");
        pDialog.setIndeterminate(false);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        // A failure opening or writing the database is only logged; the finally blocks still close
        // the database and dismiss the dialog.
        try {
            DBAdapter db = new DBAdapter(this);
            db.open();
            try {
                // 公開ディレクトリに出力
                db.exportTo(Config.FILE_EXTERNAL_PUBLIC_DIR.getAbsolutePath());
            } finally {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pDialog.dismiss();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Resetting the count holds off the timeout while fixes keep arriving.
        mTimerLoop.hasGPS();
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof LocationFragment) {
            ((LocationFragment) fragment).setLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private TimerLoop mTimerLoop = new TimerLoop();

    /**
     * Handler that reposts itself every 500 ms while mIsUpdate is true, counting ticks since the
     * last fix. The count is 0 after a reset, and timeOut fires once it exceeds 5, that is on the
     * seventh tick, about 3 s later. It repeats on every tick until a fix resets the count or stop
     * is called.
     */
    private class TimerLoop extends Handler {
        private long mTimeCount = 0;
        private boolean mIsUpdate = false;

        public void start() {
            mIsUpdate = true;
            mTimeCount = 0;
            // The first tick runs directly on the caller's thread; later ticks come through the
            // message queue.
            handleMessage(new Message());
        }

        public void stop() {
            mIsUpdate = false;
        }

        public void hasGPS() {
            mTimeCount = 0;
        }

        private void update() {
            if (5 < mTimeCount) {
                Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof LocationFragment) {
                    ((LocationFragment) fragment).timeOut();
                }
            }
            mTimeCount++;
        }

        @Override
        public void handleMessage(Message msg) {
            // Dropping any pending tick keeps a restart from running two repost chains at once.
            removeMessages(0);
            if (mIsUpdate) {
                update();
                sendMessageDelayed(obtainMessage(0), 500);
            }
        }
    }
}
