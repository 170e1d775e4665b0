/*
 * Sends the confirm flag from either AlertDialog2 callback to SoFixManager.onRomTipDialogClosed,
 * dropping clickOrNot and holding no state.
 */
package com.netease.ntunisdk.unifix.util;

/**
 * 对话框点击监听器，将确认结果转交 SoFixManager
 */
public final class SimpleDialogClickListener implements AlertDialog2.ClickCallback {
    
    @Override
    public void onToggle(boolean confirm, boolean clickOrNot) {
        onClick(confirm);
    }
    
    @Override
    public final void onClick(boolean confirm) {
        SoFixManager.onRomTipDialogClosed(confirm);
    }
}
