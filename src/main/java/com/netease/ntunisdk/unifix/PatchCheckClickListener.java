/*
 * Forwards both dialog events to UpdateHandler.onForceUpdateReadyDialogClick, along with the
 * owner, choice and checked values fixed when the listener was built and the positive flag.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code owner, choice, checked}) 转发给
 * {@code UpdateHandler.onForceUpdateReadyDialogClick}。
 */
public final class PatchCheckClickListener implements AlertDialog2.ClickCallback {
    public final UniFixPatchActivity.UpdateHandler owner;
    public final int choice;
    public final boolean checked;

    public PatchCheckClickListener(UniFixPatchActivity.UpdateHandler owner, int choice, boolean checked) {
        this.owner = owner;
        this.choice = choice;
        this.checked = checked;
    }

    /**
     * The dialog's live isCheckboxChecked is ignored; the checked value captured at construction
     * is what gets forwarded.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    @Override public final void onClick(boolean isPositive) {
        UniFixPatchActivity.UpdateHandler.onForceUpdateReadyDialogClick(owner, choice, checked, isPositive);
    }
}
