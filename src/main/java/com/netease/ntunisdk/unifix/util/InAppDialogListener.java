/*
 * Click handler for the in-app download dialog: it keeps the activity and the cancel flag chosen
 * when the dialog was built and passes each result to MergeFallbackExecutor.onInAppDialogResult,
 * treating a toggle as a click.
 */
package com.netease.ntunisdk.unifix.util;

import com.netease.ntunisdk.unifix.UniFixPatchActivity;

/**
 * 应用内下载弹框的点击回调
 */
public final class InAppDialogListener implements AlertDialog2.ClickCallback {

    public final UniFixPatchActivity activity;
    public final boolean canCancel;

    public InAppDialogListener(UniFixPatchActivity activity, boolean canCancel) {
        this.activity = activity;
        this.canCancel = canCancel;
    }

    @Override
    public void onToggle(boolean confirmed, boolean option) {
        onClick(confirmed);
    }

    @Override
    public final void onClick(boolean confirmed) {
        MergeFallbackExecutor.onInAppDialogResult(activity, canCancel, confirmed);
    }

}
