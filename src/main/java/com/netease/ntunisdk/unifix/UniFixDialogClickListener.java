package com.netease.ntunisdk.unifix;

import com.netease.ntunisdk.unifix.util.AlertDialog2;

/**
 * 弹窗事件
 */
public final class UniFixDialogClickListener implements AlertDialog2.ClickCallback {

    /**
     * Forwards the checkbox state after the change; the before value is ignored.
     */
    @Override
    public void onToggle(boolean before, boolean after) {
        onClick(after);
    }

    @Override
    public final void onClick(boolean restoreStorageChecked) {
        UniFixUpdateManager.restoreStorageDialogIf(restoreStorageChecked);
    }
}
