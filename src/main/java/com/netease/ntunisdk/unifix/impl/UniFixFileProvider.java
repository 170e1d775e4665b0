/*
 * Adds initOnCreate, which logs and returns the result of FileProvider's own onCreate, for callers
 * that start the provider themselves.
 */
package com.netease.ntunisdk.unifix.impl;

import android.util.Log;

import androidx.core.content.FileProvider;

/**
 * 通过主动调用 `onCreate` 来进行初始化。
 */
public class UniFixFileProvider extends FileProvider {
    public static final String TAG = "UniFixFileProvider";

    public boolean initOnCreate() {
        Log.i(TAG,"onCreate: init");
        return super.onCreate();
    }
}
