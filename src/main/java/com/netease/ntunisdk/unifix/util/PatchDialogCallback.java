/*
 * Forwards an AlertDialog2 answer to DownloadFallbackExecutor.handleInAppDialogResult, together
 * with the Activity and canResume given at construction.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix.UniFixPatchActivity;

/**
 * The answer to the in-app download dialog after a failed download (DownloadFallbackExecutor),
 * with the exit mode fixed at construction.
 */
public final class PatchDialogCallback implements AlertDialog2.ClickCallback {

    public final UniFixPatchActivity activity;
    public final boolean canResume;

    public PatchDialogCallback(UniFixPatchActivity activity, boolean canResume) {
        this.activity = activity;
        this.canResume = canResume;
    }

    @Override
    public void onToggle(boolean confirmed, boolean option) {
        // A toggle is handled as a click of the same button; the check state is ignored.
        onClick(confirmed);
    }

    @Override
    public final void onClick(boolean confirmed) {
        DownloadFallbackExecutor.handleInAppDialogResult(activity, canResume, confirmed);
    }
}
