/*
 * Adapts a dialog callback so that both the click event and the toggle event end in
 * UniFixBase.finishOverlayInstall, with the base, patchKey and activity bound at construction plus
 * the positive flag.
 */
package com.netease.ntunisdk.unifix;

import android.app.Activity;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code base, patchKey, activity}) 转发给
 * {@code UniFixBase.finishOverlayInstall}。
 */
public final class BaseClickListener implements AlertDialog2.ClickCallback {
    public final UniFixBase base;
    public final String patchKey;
    public final Activity activity;

    public BaseClickListener(UniFixBase base, String patchKey, Activity activity) {
        this.base = base;
        this.patchKey = patchKey;
        this.activity = activity;
    }

    /**
     * The checkbox state is dropped, so a toggle counts as a click with the same positive flag.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    @Override public final void onClick(boolean isPositive) {
        UniFixBase.finishOverlayInstall(base, patchKey, activity, isPositive);
    }
}
