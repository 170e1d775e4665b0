/*
 * Click handler for the browser-download dialog: it keeps the activity, download URL, cancel flag
 * and message fixed at construction and forwards each button result to
 * MergeFallbackExecutor.onBrowserDialogResult.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix.UniFixPatchActivity;

/**
 * 跳转浏览器下载弹框的点击回调
 */
public final class BrowserDialogListener implements AlertDialog2.ClickCallback {

    public final UniFixPatchActivity activity;
    public final String url;
    public final boolean canCancel;
    public final String message;

    public BrowserDialogListener(UniFixPatchActivity activity, String url, boolean canCancel, String message) {
        this.activity = activity;
        this.url = url;
        this.canCancel = canCancel;
        this.message = message;
    }

    /**
     * The toggle's option flag is dropped, so only whether the dialog was confirmed reaches the
     * executor, as with a plain click.
     */
    @Override
    public void onToggle(boolean confirmed, boolean option) {
        onClick(confirmed);
    }

    @Override
    public final void onClick(boolean confirmed) {
        MergeFallbackExecutor.onBrowserDialogResult(activity, url, canCancel, message, confirmed);
    }

}
