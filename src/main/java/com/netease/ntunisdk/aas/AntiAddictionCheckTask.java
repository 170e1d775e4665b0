/*
 * Decides, when run, whether a real-name prompt is shown now, held back behind the role cache's
 * current block, or replaced by a logout. With the countdown turned off no dialog appears, and
 * only a forced check acts, by logging the player out. Otherwise a show request opens the dialog
 * at once, while a blocking request first inspects the role cache under its lock and may stop
 * there after queueing at most one deferred forced entry. Requests that get past that stage go to
 * the focus tracker, and only if it declines is the dialog tried; a dialog that opens is passed to
 * the role cache as a new block.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.Iterator;

public final class AntiAddictionCheckTask implements Runnable {
    public final AntiAddiction antiAddiction;
    public final boolean forceRealname;
    public final boolean showRealname;
    public final String roleKey;
    public final boolean blockRealname;

    public AntiAddictionCheckTask(AntiAddiction antiAddiction, boolean forceRealname, boolean showRealname, String roleKey, boolean blockRealname) {
        this.antiAddiction = antiAddiction;
        this.forceRealname = forceRealname;
        this.showRealname = showRealname;
        this.roleKey = roleKey;
        this.blockRealname = blockRealname;
    }

    @Override
    public final void run() {
        // With the countdown disabled, a non-forced check does nothing and a forced one ends the
        // session through the callback's onLogout instead of asking for a real name.
        if (!this.antiAddiction.config.countDownEnabled) {
            if (this.forceRealname) {
                this.antiAddiction.callback.onLogout();
            }
        } else {
            if (this.showRealname) {
                this.antiAddiction.realNameDialog.showRealName(this.showRealname, this.forceRealname, this.roleKey);
            } else {
                // Only a blocking request looks at the role cache; a non-blocking one goes
                // straight to the focus tracker.
                if (this.blockRealname) {
                    blockCheck:
                    {
                        AntiBlockQueue blockQueue = this.antiAddiction.roleCache;
                        boolean forceRealname = this.forceRealname;
                        String roleKey = this.roleKey;
                        // Holding the cache lock keeps currentBlock and the pending list from
                        // changing between the check, the duplicate scan and the add.
                        synchronized (blockQueue.lock) {
                            if (blockQueue.currentBlock != null) {
                                // The source's index picks the outcome: 3 lets the request
                                // continue, skipping the exec log line; 1 or 2 hold it back and
                                // may queue a forced entry; any other index just holds it back.
                                int typeIndex = IndexUtil.toIndex(blockQueue.currentBlock.source);
                                if (typeIndex != 1 && typeIndex != 2) {
                                    if (typeIndex == 3) {
                                        // this source does not hold back the real-name flow
                                        break blockCheck;
                                    }
                                } else {
                                    if (forceRealname) {
                                        // The scan stops at the first entry of status 5, so
                                        // repeated forced checks under the same current block add
                                        // only one such entry.
                                        boolean found = false;
                                        Iterator<PendingBlock> iterator = blockQueue.pending.iterator();
                                        while (iterator.hasNext()) {
                                            PendingBlock block = iterator.next();
                                            if (block != null && block.status == 5) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            AasLog.logger.i(AasLog.formatLog("AAS-Core", "blockRealname add force realname to queue"));
                                            PendingBlock block = new PendingBlock();
                                            block.status = 5;
                                            block.loginSN = roleKey;
                                            blockQueue.pending.add(block);
                                        }
                                    }
                                }
                                AasLog.logger.i(AasLog.formatLog("AAS-Core", "blockRealname result=block source=" + BlockSourceNames.nameOf(blockQueue.currentBlock.source)));
                                // Returning here, still inside the lock, skips the focus tracker
                                // and the dialog for this run; a non-forced request leaves nothing
                                // queued.
                                return;
                            }

                            AasLog.logger.i(AasLog.formatLog("AAS-Core", "blockRealname result=exec source=none"));
                        }
                    }
                }
                // A true result from the focus tracker ends the task here without a dialog.
                if (!this.antiAddiction.focusTracker.blockRealname(this.forceRealname, this.roleKey)) {
                    if (this.antiAddiction.realNameDialog.showRealName(this.showRealname, this.forceRealname, this.roleKey)) {
                        // Only a dialog that actually opened is passed to startBlock, as kind 1
                        // when forced and 2 otherwise, together with the role key.
                        this.antiAddiction.roleCache.startBlock(new BlockState(this.forceRealname ? 1 : 2, this.roleKey));
                    }
                }
            }
        }
    }
}
