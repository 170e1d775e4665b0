/*
 * Works as a single slot that is updated under the class lock. While enabled is false, blockDialog
 * and blockRealname store the request and return true, so the caller holds back. While enabled is
 * true, they return false and store nothing. exec dispatches the stored id (1000 no-time-left
 * dialog, 1001 quit dialog, 1002 real-name flow, 1003 friendly tip) and then empties the slot.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

/**
 * Keeps one dialog or real-name request that arrived while blocking was active;
 * exec() replays it once blocking is over.
 */
public final class PendingActionCache {
    /**
     * True lets requests through and allows exec to replay; false makes requests get cached.
     */
    public boolean enabled = true;
    /**
     * -1 means the slot is empty; exec acts on 1000 to 1003 and discards any other id.
     */
    public int pendingMethodId = -1;
    public String realNameData;
    public boolean realNameForced;

    public final void clear() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "clear enter"));
        synchronized (PendingActionCache.class) {
            this.pendingMethodId = -1;
            this.realNameForced = false;
            this.realNameData = null;
        }
    }

    /**
     * Clears only a pending real-name request and leaves a pending dialog id in place.
     */
    public final void clearRealname() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "clearRealname enter"));
        synchronized (PendingActionCache.class) {
            if (this.pendingMethodId == 1002) {
                this.pendingMethodId = -1;
                this.realNameForced = false;
                this.realNameData = null;
            }
        }
    }

    public final void exec() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "exec enter methodId=" + this.pendingMethodId));
        int methodId = this.pendingMethodId;
        if (methodId != -1 && this.enabled) {
            switch (methodId) {
                case 1000:
                    AntiAddiction.getInstance().showNoTimeLeftDialogInner();
                    break;
                case 1001: {
                    AntiAddiction instance = AntiAddiction.getInstance();
                    // This case is skipped when the activity is gone or focusTracker.blockDialog
                    // returns true, and the slot is still cleared below.
                    if (AasUtils.isActivityGone(instance.gameActivity) || instance.focusTracker.blockDialog(1001)) {
                        break;
                    }
                    instance.gameActivity.runOnUiThread(new QuitDialogTask(instance));
                    break;
                }
                case 1002:
                    AntiAddiction.getInstance().onRealName(this.realNameForced, this.realNameData, true);
                    break;
                case 1003: {
                    AntiAddiction instance = AntiAddiction.getInstance();
                    if (AasUtils.isActivityGone(instance.gameActivity) || instance.focusTracker.blockDialog(1003)) {
                        break;
                    }
                    instance.gameActivity.runOnUiThread(new FriendlyTipDialogTask(instance));
                    break;
                }
                default:
                    break;
            }
            // Cleared after dispatch whether or not anything was shown, so a stored request is
            // replayed by at most one exec.
            this.pendingMethodId = -1;
        }
    }

    public final boolean blockDialog(int i) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockDialog enter methodId=" + i));
        synchronized (PendingActionCache.class) {
            if (this.enabled) {
                return false;
            }
            int i2 = this.pendingMethodId;
            // A dialog replaces a pending real-name request but never another dialog. With 1002
            // pending, blockDialog(1000) stores 1000; with 1000 pending, blockDialog(1003) keeps
            // 1000 and still returns true.
            if (i2 == -1 || i2 == 1002) {
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockDialog cache methodId=" + i));
                this.pendingMethodId = i;
            }
        }
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockDialog do block"));
        return true;
    }

    public final boolean blockRealname(boolean z, String str) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockRealname enter methodId=1002"));
        synchronized (PendingActionCache.class) {
            if (this.enabled) {
                return false;
            }
            int i = this.pendingMethodId;
            // Fills an empty slot or replaces an optional real-name request; a forced one or a
            // pending dialog is kept. For example, optional "a" pending, then blockRealname(true,
            // "b") stores forced "b", and a later blockRealname(false, "c") is ignored.
            if (i == -1 || (1002 == i && !this.realNameForced)) {
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockRealname cache methodId=1002"));
                this.pendingMethodId = 1002;
                this.realNameForced = z;
                this.realNameData = str;
            }
        }
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "blockRealname do block"));
        return true;
    }
}
