/*
 * Checks runtime permissions one at a time through ContextCompat.
 */
package com.netease.unisdk.ngvideoeditor.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks for the editor.
 */
public class PermissionUtil {

    /**
     * True only when every one of the permissions is granted.
     */
    public static boolean checkPermissions(Activity activity, String... permissions) {
        // Stops at the first denied permission; when no permissions are passed, the loop is
        // skipped and the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
