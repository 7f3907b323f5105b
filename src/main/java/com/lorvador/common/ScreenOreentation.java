/*
 * Locks an activity to the orientation the screen shows now, or releases that lock. FixOrientation
 * reads the configuration's orientation and the default display's rotation, decides whether the
 * unrotated screen is landscape, and maps the rotation to a fixed orientation constant.
 * FreeOrientation sets the request back to unspecified. Both methods need a Context that is an
 * Activity.
 */
package com.lorvador.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

// 横位置指定の回転対応の修正
public class ScreenOreentation
{
    public static void FixOrientation(Context context)
    {
        // The cast throws ClassCastException for any context that is not an Activity, such as an
        // application context.
        Activity activity = (Activity) context;
        Configuration config = activity.getResources().getConfiguration();
        Display display =
                ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();
        int req;
        // 端末の自然な向きが横の場合
        if ((config.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation & 1) == 0)
                || (config.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation & 1) == 1)) {
            // Example: a landscape-natural device at ROTATION_270 reports portrait here and is
            // locked to SCREEN_ORIENTATION_PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    req = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    // An unknown rotation leaves the orientation unlocked.
                    req = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
        } else {
            // For a portrait-natural device, ROTATION_90 maps to SCREEN_ORIENTATION_LANDSCAPE.
            switch (rotation) {
                case Surface.ROTATION_0:
                    req = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    req = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    req = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    req = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    break;
            }
        }
        activity.setRequestedOrientation(req);
    }
    /**
     * Clears any lock set by FixOrientation, so the system may rotate the activity again.
     */
    public static void FreeOrientation(Context context)
    {
        Activity activity = (Activity) context;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
