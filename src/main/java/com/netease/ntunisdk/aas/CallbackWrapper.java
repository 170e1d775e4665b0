/*
 * Wraps the game's AASCallback and forwards every event unchanged, adding cleanup on two of them.
 * A check result first clears the pending loginInfo. After a logout reaches the game, the wrapper
 * clears detailShown and resets the shared DotTimer, but only when that timer is configured,
 * limited and not running.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.HashMap;

public final class CallbackWrapper implements AASCallback {
    public final AntiAddiction antiAddiction;
    public final AASCallback callback;

    public CallbackWrapper(AntiAddiction aAS, AASCallback aASCallback) {
        this.antiAddiction = aAS;
        this.callback = aASCallback;
    }

    @Override
    public final void onAASLeftTime(boolean isCNROrHKLive, long j) {
        this.callback.onAASLeftTime(isCNROrHKLive, j);
    }

    @Override
    public final void onCheckResult(boolean finish, boolean onlyTimerOff, HashMap flagMap) {
        // Cleared before forwarding, so the game's handler already finds no pending login info.
        this.antiAddiction.loginInfo = null;
        this.callback.onCheckResult(finish, onlyTimerOff, flagMap);
    }

    @Override
    public final void onError(int resultCode, String resultTip) {
        this.callback.onError(resultCode, resultTip);
    }

    @Override
    public final void onLogout() {
        this.callback.onLogout();
        this.antiAddiction.detailShown = false;
        DotTimer dotTimer = DotTimerHolder.DOT_TIMER;
        // Locking the timer makes the running check and the four-field reset one step; the reset
        // puts durationMs back to -1 and the tick count, accumulated time and last tick to zero.
        synchronized (dotTimer) {
            if (dotTimer.configured && !dotTimer.isUnlimited()) {
                if (dotTimer.running) {
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "DotTimer is running, cannot be reset"));
                } else {
                    dotTimer.durationMs = -1L;
                    dotTimer.tickCount = 0;
                    dotTimer.accumulatedMs = 0L;
                    dotTimer.lastTickMs = 0L;
                }
            }
        }
    }

    @Override
    public final void onRefillRealname(boolean needRefill, boolean realNameSuccess) {
        this.callback.onRefillRealname(needRefill, realNameSuccess);
    }

    @Override
    public final void onRefreshRealname() {
        this.callback.onRefreshRealname();
    }

    @Override
    public final void onTimeOut() {
        this.callback.onTimeOut();
    }
}
