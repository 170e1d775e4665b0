/*
 * Works out the seconds left as the tracker's starting value minus whole seconds elapsed since its
 * start, floored at zero. While the float countdown is showing, it posts that value to the
 * countdown's activity.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.os.SystemClock;

import com.netease.ntunisdk.aas.wigdet.CountdownTask2;
import com.netease.ntunisdk.aas.wigdet.FloatCountdown;

public final class CountdownTickTask implements Runnable {
    public final ActivityCheckTask tracker;

    public CountdownTickTask(ActivityCheckTask tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        long initialTimes = tracker.remaining;
        long current = SystemClock.elapsedRealtime();
        // Integer division: 2,999 ms elapsed counts as 2 seconds, so a start of 60 gives 58 left.
        long seconds = (current - tracker.startElapsed) / 1000L;
        long left = initialTimes - seconds;
        FloatCountdown countdown = tracker.owner.addiction.countDownView;
        if (left <= 0L) {
            left = 0L;
        }
        if (countdown.showing) {
            Activity activity = countdown.activity;
            if (activity != null) {
                activity.runOnUiThread(new CountdownTask2(countdown, left));
            }
        }
    }
}
