/*
 * Reads the target SDK level the app declares, from its application info.
 */
package com.netease.mpay.widget;

import android.content.Context;

public abstract class PermissionUtils {
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
