/*
 * Tracks the current block and the game operations held back while it lasts. startBlock sets the
 * block, checkBlock decides whether each operation runs, is dropped or is queued, and stop clears
 * the block and replays the queue through AntiAddiction. onPause and onResume keep the paused
 * flag, cancel the check timer, and post a revoke task while a blocking block remains.
 */
package com.netease.ntunisdk.aas;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;

import java.util.ArrayList;
import java.util.Timer;

public final class AntiBlockQueue {
    /**
     * Guards currentBlock, pending and pauseTimer in startBlock, checkBlock, stop and onPause.
     */
    public final Object lock = new Object();
    /**
     * Held-back operations in arrival order; stop replays them and reset discards them.
     */
    public final ArrayList<PendingBlock> pending = new ArrayList<>();
    public volatile BlockState currentBlock = null;
    public volatile boolean paused;
    /**
     * Created on demand by startBlock and thrown away by onPause.
     */
    public volatile Timer pauseTimer;

    /**
     * A new block replaces the current one unless it comes from source 4 while a block already
     * exists. If the block then in place is blocking, a PausedCheckTimerTask is scheduled one
     * second later.
     */
    public void startBlock(BlockState newBlock) {
        Logger log = AasLog.logger;
        log.i(AasLog.formatLog("AAS-Core", "start block source=" + BlockSourceNames.nameOf(newBlock.source)));
        synchronized (lock) {
            // A block from source 4 does not replace an existing one.
            if (currentBlock == null || 4 != newBlock.source) {
                currentBlock = newBlock;
            }
            // Tests the block now in place, so a kept blocking block still schedules a check:
            // current source 1 with a new source 4 schedules one.
            if (currentBlock != null && currentBlock.isBlocking()) {
                if (pauseTimer == null) {
                    pauseTimer = new Timer();
                }
                log.d(AasLog.formatLog("AAS-Core", "mCheckPausedTimer schedule"));
                pauseTimer.schedule(new PausedCheckTimerTask(this), 1000L);
            }
        }
    }

    public void onResume() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onResume AntiBlockQueue"));
        paused = false;
        BlockState shadow;
        synchronized (lock) {
            if (currentBlock == null || !currentBlock.isBlocking()) return;
            // Captured under the lock so the delayed task acts on the block seen at resume, even
            // if currentBlock changes before it runs.
            shadow = currentBlock;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new BlockRevokeTask(this, shadow), 1000L);
    }

    public void onPause() {
        Logger log = AasLog.logger;
        log.d(AasLog.formatLog("AAS-Core", "onPause AntiBlockQueue"));
        paused = true;
        synchronized (lock) {
            if (pauseTimer != null) {
                log.d(AasLog.formatLog("AAS-Core", "mCheckPausedTimer cancel"));
                pauseTimer.cancel();
                // Cleared because a cancelled Timer cannot schedule again; the next blocking
                // startBlock makes a new one.
                pauseTimer = null;
            }
        }
    }

    /**
     * Drops the block and the queue without replaying anything.
     */
    public void reset() {
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "reset the aas module"));
        this.currentBlock = null;
        pending.clear();
    }

    /**
     * Returns true when the caller must not run the operation now, and false when it should.
     * Indices 2 to 4 are dropped if an entry of the same type is already queued, and they run
     * directly under a source-4 block. Every other operation under a block is queued with leftTime
     * -1.
     */
    public boolean checkBlock(int eventType, GameRole role) {
        synchronized (lock) {
            if (currentBlock == null) {
                String msg = "blockCheck result=exec source=none op=" + OpNames.nameOf(eventType);
                AasLog.logger.i(AasLog.formatLog("AAS-Core", msg));
                return false;
            }
            int evt = IndexUtil.toIndex(eventType);
            if (evt == 2 || evt == 3 || evt == 4) {
                for (PendingBlock entry : pending) {
                    // Compares the raw event type, not its index.
                    if (entry != null && entry.status == eventType) {
                        String msg = "blockCheck result=drop source=" + BlockSourceNames.nameOf(currentBlock.source)
                                + " op=" + OpNames.nameOf(eventType);
                        AasLog.logger.i(AasLog.formatLog("AAS-Core", msg));
                        return true;
                    }
                }
                if (4 == currentBlock.source) {
                    String msg = "blockCheck result=exec source=" + BlockSourceNames.nameOf(currentBlock.source)
                            + " op=" + OpNames.nameOf(eventType);
                    AasLog.logger.i(AasLog.formatLog("AAS-Core", msg));
                    return false;
                }
            }
            PendingBlock blocked = new PendingBlock();
            blocked.status = eventType;
            blocked.role = role;
            blocked.leftTime = -1;
            pending.add(blocked);
            String msg = "blockCheck result=queue source=" + BlockSourceNames.nameOf(currentBlock.source)
                    + " op=" + OpNames.nameOf(eventType);
            AasLog.logger.i(AasLog.formatLog("AAS-Core", msg));
            return true;
        }
    }

    /**
     * Ends the block and replays the queue. For queued roles whose sdkUid matches uid, a stop that
     * was not triggered clears isNeedAAS, and a real-name stop sets realnameChecked.
     */
    public void stop(boolean triggered, String uid, boolean isRealName) {
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "stop the aas module"));
        // Read before currentBlock is cleared, so the replay still knows what kind of block ended.
        BlockState block = currentBlock;
        boolean blockingSource = block != null
                && (block.isBlocking() || 3 == block.source);
        ArrayList<PendingBlock> replay;
        synchronized (lock) {
            if (isRealName || !triggered) {
                for (PendingBlock blocking : pending) {
                    if (blocking.role != null
                            && TextUtils.equals(blocking.role.sdkUid, uid)) {
                        if (!triggered) {
                            blocking.role.isNeedAAS = false;
                        }
                        if (isRealName) {
                            GameRole role = blocking.role;
                            AasLog.logger.d(AasLog.formatLog("AAS-Core", "setHasRealname hasRealnameSet=true"));
                            role.realnameChecked = true;
                        }
                    }
                }
            }
            currentBlock = null;
            if (pending.size() <= 0) return;
            // The queue is copied and cleared under the lock, so operations queued during the
            // replay wait for the next stop.
            replay = new ArrayList<>(pending);
            pending.clear();
        }
        // Replays outside lock in queue order, from a copy taken and cleared under lock.
        for (PendingBlock event : replay) {
            if (event == null) continue;
            switch (IndexUtil.toIndex(event.status)) {
                case 0: {
                    AntiAddiction.getInstance().roleEnter(event.role.clientLoginSN, event.role.aid,
                            event.role.sdkUid, event.role.roleId, event.role.hostId, event.role.platform, event.role.username);
                    break;
                }
                case 1: {
                    // leftTime is -1 for every entry that checkBlock queued.
                    AntiAddiction.getInstance().roleQuit(event.leftTime);
                    break;
                }
                case 2: {
                    // Indices 2 to 4 are skipped when a real-name stop ends a block from source 1,
                    // 2 or 3.
                    if (blockingSource && isRealName) break;
                    AntiAddiction.getInstance().showNoTimeLeftDialogInner();
                    break;
                }
                case 3: {
                    if (blockingSource && isRealName) break;
                    AntiAddiction.getInstance().notifyGameTimeout();
                    break;
                }
                case 4: {
                    if (blockingSource && isRealName) break;
                    AntiAddiction.getInstance().onRealName(true, event.loginSN, true);
                    break;
                }
                default:
                    break;
            }
        }
    }
}
