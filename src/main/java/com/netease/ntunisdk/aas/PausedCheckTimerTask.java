/*
 * Timer task that polls the owner AntiBlockQueue and calls its onResume() once the queue's paused
 * flag is false; while the flag is still set, a run only logs.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.TimerTask;

public final class PausedCheckTimerTask extends TimerTask {
    public final AntiBlockQueue owner;

    public PausedCheckTimerTask(AntiBlockQueue owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "mCheckPausedTimer check"));
        if (!owner.paused) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "mCheckPausedTimer onResume"));
            owner.onResume();
        }
    }
}
