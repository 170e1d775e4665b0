/*
 * Carries the context of a browser fallback dialog and passes every button or toggle result back
 * to FallbackPolicyExecutor.onBrowserFallbackResult. The fields are fixed when the dialog is
 * built, so the handler sees the values in force at that moment.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix.model.FallbackConfig;

import java.lang.ref.WeakReference;

/**
 * 浏览器兜底续接弹窗的点击回调。
 * 回调统一转交 {@link FallbackPolicyExecutor#onBrowserFallbackResult} 处理。
 */
public final class FallbackDialogCallback implements AlertDialog2.ClickCallback {

    /**
     * The activity is held weakly so an open dialog does not keep it alive. The handler must allow
     * for get() returning null.
     */
    public final WeakReference activityRef;
    public final FallbackConfig config;
    public final int scene;
    public final int action;
    public final boolean canResume;
    public final String content;

    public FallbackDialogCallback(WeakReference activityRef, FallbackConfig config,
                                  int scene, int action, boolean canResume, String content) {
        this.activityRef = activityRef;
        this.config = config;
        this.scene = scene;
        this.action = action;
        this.canResume = canResume;
        this.content = content;
    }

    @Override
    public void onToggle(boolean success, boolean value) {
        // The toggle value is dropped. Only the success flag reaches the result handler, so a
        // toggle acts like a button click.
        onClick(success);
    }

    @Override
    public final void onClick(boolean success) {
        FallbackPolicyExecutor.onBrowserFallbackResult(
                activityRef, config, scene, action, canResume, content, success);
    }
}
