package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 对话框点击回调：把点击结果连同绑定的 ({@code owner, v3, upgradeDescription, forceUpdate})
 * 转发给 {@code UpdateHandler.onPatchFailDialogClick}。
 */
public final class PatchOptionClickListener implements AlertDialog2.ClickCallback {
    public final UniFixPatchActivity.UpdateHandler owner;
    public final boolean v3;
    public final String upgradeDescription;
    public final boolean forceUpdate;

    public PatchOptionClickListener(UniFixPatchActivity.UpdateHandler owner,
                                    boolean v3,
                                    String upgradeDescription, boolean forceUpdate) {
        this.owner = owner;
        this.v3 = v3;
        this.upgradeDescription = upgradeDescription;
        this.forceUpdate = forceUpdate;
    }

    /**
     * A toggle is treated as a plain click and the checkbox value is discarded.
     */
    @Override
    public void onToggle(boolean isPositive, boolean isCheckboxChecked) {
        onClick(isPositive);
    }
    /**
     * v3, upgradeDescription and forceUpdate are all captured when the listener is built. Later
     * changes to the caller's values do not reach this call.
     */
    @Override public final void onClick(boolean isPositive) {
        UniFixPatchActivity.UpdateHandler.onPatchFailDialogClick(owner, v3,
                upgradeDescription, forceUpdate, isPositive);
    }
}
