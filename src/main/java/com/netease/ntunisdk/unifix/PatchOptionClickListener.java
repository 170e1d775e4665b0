package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code owner, downloadDiff, unifixPatchDir, cancelable})
 * 转发给 {@code UpdateHandler.onPatchFailDialogClick}。
 */
public final class PatchOptionClickListener implements AlertDialog2.ClickCallback {
    public final UniFixPatchActivity.UpdateHandler owner;
    public final boolean downloadDiff;
    public final String unifixPatchDir;
    public final boolean cancelable;

    public PatchOptionClickListener(UniFixPatchActivity.UpdateHandler owner,
                                    boolean downloadDiff,
                                    String unifixPatchDir, boolean cancelable) {
        this.owner = owner;
        this.downloadDiff = downloadDiff;
        this.unifixPatchDir = unifixPatchDir;
        this.cancelable = cancelable;
    }

    /**
     * A toggle is treated as a plain click and the checkbox value is discarded.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    /**
     * downloadDiff, unifixPatchDir and cancelable are all captured when the listener is built.
     * Later changes to the caller's values do not reach this call.
     */
    @Override public final void onClick(boolean isPositive) {
        UniFixPatchActivity.UpdateHandler.onPatchFailDialogClick(owner, downloadDiff,
                unifixPatchDir, cancelable, isPositive);
    }
}
