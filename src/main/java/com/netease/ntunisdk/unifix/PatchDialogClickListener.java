/*
 * Turns both dialog events into a call to SoFixResultTask.handleSoFixOutcome, passing the owner
 * task, resultCode and detailCode fixed at construction together with the positive flag.
 */
package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code owner, resultCode, detailCode}) 转发给
 * {@code SoFixResultTask.handleSoFixOutcome}。
 */
public final class PatchDialogClickListener implements AlertDialog2.ClickCallback {
    public final SoFixResultTask owner;
    public final int resultCode;
    public final int detailCode;

    public PatchDialogClickListener(SoFixResultTask owner,
                                    int resultCode,
                                    int detailCode) {
        this.owner = owner;
        this.resultCode = resultCode;
        this.detailCode = detailCode;
    }

    /**
     * A toggle is handled exactly like a click; the checkbox state it reports is not forwarded.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    @Override public final void onClick(boolean isPositive) {
        SoFixResultTask.handleSoFixOutcome(owner, resultCode, detailCode, isPositive);
    }
}
