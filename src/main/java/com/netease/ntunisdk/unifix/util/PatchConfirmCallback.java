/*
 * Adapts an AlertDialog2 click into DownloadFallbackExecutor.handleBrowserDialogResult, carrying
 * along the values the dialog was built with.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix.UniFixPatchActivity;

/**
 * The answer to the browser-download dialog after a failed download (DownloadFallbackExecutor).
 * The url, exit mode and message captured at construction are passed on unchanged.
 */
public final class PatchConfirmCallback implements AlertDialog2.ClickCallback {

    public final UniFixPatchActivity activity;
    public final String url;
    public final boolean canResume;
    public final String message;

    public PatchConfirmCallback(UniFixPatchActivity activity, String url, boolean canResume, String message) {
        this.activity = activity;
        this.url = url;
        this.canResume = canResume;
        this.message = message;
    }

    @Override
    public void onToggle(boolean confirmed, boolean option) {
        // The option's state is dropped, so a toggle counts as a plain click of that button.
        onClick(confirmed);
    }

    @Override
    public final void onClick(boolean confirmed) {
        // The button pressed is the only value not fixed at construction.
        DownloadFallbackExecutor.handleBrowserDialogResult(activity, url, canResume, message, confirmed);
    }
}
