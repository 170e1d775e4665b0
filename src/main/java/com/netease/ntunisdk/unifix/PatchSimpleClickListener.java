/*
 * Sends both dialog events to UpdateHandler.onUpdateReadyExitDialogClick with the bound owner and
 * the positive flag.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 {@code owner} 转发给 {@code UpdateHandler.onUpdateReadyExitDialogClick}。
 */
public final class PatchSimpleClickListener implements AlertDialog2.ClickCallback {
    public final UniFixPatchActivity.UpdateHandler owner;

    public PatchSimpleClickListener(UniFixPatchActivity.UpdateHandler owner) {
        this.owner = owner;
    }

    /**
     * Only the positive flag survives a toggle; the checkbox state is discarded, and owner is
     * passed on without a null check.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    @Override public final void onClick(boolean isPositive) {
        UniFixPatchActivity.UpdateHandler.onUpdateReadyExitDialogClick(owner, isPositive);
    }
}
