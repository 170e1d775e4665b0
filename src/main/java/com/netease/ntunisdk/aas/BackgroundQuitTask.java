/*
 * Runnable that logs a background quit, sets backgroundPending on the given AntiAddiction, then
 * calls its quitProcess with code 7 and false, in that order.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

public final class BackgroundQuitTask implements Runnable {
    public final AntiAddiction antiAddiction;

    public BackgroundQuitTask(AntiAddiction antiAddiction) {
        this.antiAddiction = antiAddiction;
    }

    @Override
    public final void run() {
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "onBackground quit"));
        this.antiAddiction.backgroundPending = true;
        this.antiAddiction.quitProcess(7, false);
    }
}
