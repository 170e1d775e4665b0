/*
 * Shows the float countdown with the server's remaining online time. It then schedules a repeating
 * ActivityCheckTask at AASConfig.UPDATE_FLOAT_TIME_INTERVAL that carries that time and the start
 * moment.
 */
package com.netease.ntunisdk.aas;

import android.os.SystemClock;

import com.netease.ntunisdk.aas.net.GameStateResponse;

public final class RealnameRefreshTask implements Runnable {
    public final AntiAddiction addiction;
    public final GameStateResponse response;

    public RealnameRefreshTask(AntiAddiction addiction, GameStateResponse response) {
        this.addiction = addiction;
        this.response = response;
    }

    @Override
    public void run() {
        long remaining = response.onlineTimeLeft;
        // Elapsed realtime does not change when the wall clock is set, so each tick measures true
        // elapsed seconds.
        long startAt = SystemClock.elapsedRealtime();
        addiction.countDownView.showCountdown(remaining);
        addiction.countdownTimer.scheduleRepeating(
                new ActivityCheckTask(this, remaining, startAt), AASConfig.UPDATE_FLOAT_TIME_INTERVAL, "3");
    }
}
