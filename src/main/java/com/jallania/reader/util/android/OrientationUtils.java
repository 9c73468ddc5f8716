/*
 * Fixes an activity's screen orientation in place and releases it again, choosing how to lock by
 * the platform API level read when the helper is built. On API 18 and later the system lock
 * constant keeps whatever orientation is current, while earlier levels read the current
 * configuration and request the matching fixed orientation instead. unblockRotationInCurrentState
 * undoes either form.
 */
package com.jallania.reader.util.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * Rotation utils to block the rotation of the app
 */
public class OrientationUtils {

    private Activity activity;
    private int version;

    public OrientationUtils(Activity activity) {
        // Read once here, so every later call branches on the same level.
        version = android.os.Build.VERSION.SDK_INT;
        this.activity = activity;
    }

    /**
     * Block the rotation in the current orientation
     */
    @TargetApi(18)
    public void blockRotationInCurrentState() {
        //Lock the current orientation
        if (version >= 18) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else {
            int rotation = activity.getResources().getConfiguration()
                    .orientation;
            switch (rotation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // Square or undefined configurations fall back to landscape.
                default:
                    // Configuration.ORIENTATION_SQUARE
                    // Configuration.ORIENTATION_UNDEFINED
                    activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }

    /**
     * Unblock the rotation of the device orientation
     */
    public void unblockRotationInCurrentState() {
        this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Lock the activity in its current orientation
     */
    @TargetApi(18)
    public void rotateActivity() {
        // Below API 18 this method requests nothing and leaves the orientation as it is.
        if (version >= 18) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        }
    }
}
