/*
 * Copies the given mode into params.layoutInDisplayCutoutMode, a field added in Android API level
 * 28; the value matters once the params are applied to a window.
 */
package com.netease.ntunisdk.unifix;

import android.view.WindowManager;

/**
 * 在挖孔屏等设备上设置窗口的 display cutout 布局模式。
 */
public final class DisplayCutoutUtils {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
