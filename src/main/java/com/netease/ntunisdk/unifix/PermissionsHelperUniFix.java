/*
 * Checks and requests READ_PHONE_STATE at runtime. Permissions still needed are collected in a
 * static list, which is turned into an array for Activity.requestPermissions. The answer then
 * arrives in the activity's permission-result callback under the given request code.
 */
package com.netease.ntunisdk.unifix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelperUniFix {
    private static final String TAG = "PermissionsHelperUniFix";
    /**
     * Shared static state: checkAndRequestPermissions appends to it, and nothing in this class
     * removes entries.
     */
    private static List<String> mNeedRequestPMSList = new ArrayList<>();

    private static int getTargetSdkVersion(Context activity) {
        Log.i(TAG, "getTargetSdkVersion");
        // Stays 0 when the package lookup throws NameNotFoundException.
        int targetSdkVersion = 0;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
            return targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getTargetSdkVersion exception : " + e.toString());
            return targetSdkVersion;
        }
    }

    /**
     * TargetApi(23) marks these as using API-23 methods, so callers must run them on Android 6.0
     * or later.
     */
    @TargetApi(23)
    public static void checkAndRequestPermissions(Activity instance, int requestCode) {
        Log.i(TAG, "checkAndRequestPermissions");
        // A value of 0 is PackageManager.PERMISSION_GRANTED, so the permission is added only when
        // not granted.
        if (instance.checkSelfPermission("android.permission.READ_PHONE_STATE") != 0) {
            mNeedRequestPMSList.add("android.permission.READ_PHONE_STATE");
        }
        // The request is sent only when the list is non-empty, so no dialog is shown when
        // everything is granted.
        if (mNeedRequestPMSList.size() != 0) {
            String[] permissions = new String[mNeedRequestPMSList.size()];
            mNeedRequestPMSList.toArray(permissions);
            instance.requestPermissions(permissions, requestCode);
        }
    }

    @TargetApi(23)
    public static boolean hasAllPermissions(Activity instance) {
        Log.i(TAG, "hasAllPermissions");
        // Both checks test the same single permission, so hasAllPermissions and
        // hasNecessaryPMSGranted return the same answer.
        if (instance.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            return true;
        }
        return false;
    }

    @TargetApi(23)
    public static boolean hasNecessaryPMSGranted(Activity instance) {
        Log.i(TAG, "hasNecessaryPMSGranted");
        if (instance.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
            return true;
        }
        return false;
    }
}
