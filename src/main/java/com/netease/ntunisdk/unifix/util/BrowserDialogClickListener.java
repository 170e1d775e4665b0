/*
 * Forwards any AlertDialog2 answer to DownloadUtil.onFullApkRetryDialogResult, together with the
 * owner and download type fixed at construction, so one static handler can serve several
 * DownloadUtil instances.
 */
package com.netease.ntunisdk.unifix.util;

/**
 * 对话框点击监听器，将点击结果委托给 DownloadUtil 处理
 */
public final class BrowserDialogClickListener implements AlertDialog2.ClickCallback {
    
    public final DownloadUtil owner;
    public final int downloadType;
    
    public BrowserDialogClickListener(DownloadUtil owner, int downloadType) {
        this.owner = owner;
        this.downloadType = downloadType;
    }
    
    @Override
    public void onToggle(boolean confirm, boolean clickOrNot) {
        // clickOrNot is ignored. Both callbacks route the confirm flag to onFullApkRetryDialogResult.
        onClick(confirm);
    }
    
    @Override
    public final void onClick(boolean confirm) {
        // Both onToggle and onClick end here, so the static handler runs once per callback.
        DownloadUtil.onFullApkRetryDialogResult(owner, downloadType, confirm);
    }
}
