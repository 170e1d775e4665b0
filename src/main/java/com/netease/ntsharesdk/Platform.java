/*
 * Gives share platforms a debug log method that writes under one fixed tag.
 */
package com.netease.ntsharesdk;

import android.util.Log;

/**
 * A share platform of the share module.
 */
public class Platform {
    private static final String TAG = "ntsharesdk";

    public static void dLog(String msg) {
        Log.d(TAG, msg);
    }
}
