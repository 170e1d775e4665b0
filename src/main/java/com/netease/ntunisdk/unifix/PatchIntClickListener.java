/*
 * Sends both dialog events to UpdateHandler.onDiffMatchFailDialogClick with the owner and the intt
 * value bound at construction.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code owner, intt}) 转发给
 * {@code UpdateHandler.onDiffMatchFailDialogClick}。
 */
public final class PatchIntClickListener implements AlertDialog2.ClickCallback {
    public final UniFixPatchActivity.UpdateHandler owner;
    public final int intt;

    public PatchIntClickListener(UniFixPatchActivity.UpdateHandler owner, int intt) {
        this.owner = owner;
        this.intt = intt;
    }

    /**
     * The checkbox state from a toggle is dropped, so toggling and clicking have the same effect.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    @Override public final void onClick(boolean isPositive) {
        UniFixPatchActivity.UpdateHandler.onDiffMatchFailDialogClick(owner, intt, isPositive);
    }
}
