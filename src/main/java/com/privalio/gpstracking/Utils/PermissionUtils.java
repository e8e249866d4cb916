package com.privalio.gpstracking.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public abstract class PermissionUtils {

    /**
     * Asks the user for the permission; the answer goes to the activity's
     * onRequestPermissionsResult with requestId.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
