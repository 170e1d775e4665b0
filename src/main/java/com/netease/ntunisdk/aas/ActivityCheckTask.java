/*
 * Periodic tick that RealnameRefreshTask schedules; it holds the countdown's starting seconds and
 * elapsed-realtime start and posts a CountdownTickTask to the game activity's UI thread.
 */
package com.netease.ntunisdk.aas;

public final class ActivityCheckTask implements Runnable {

    public final RealnameRefreshTask owner;
    public final long remaining;
    public final long startElapsed;

    public ActivityCheckTask(RealnameRefreshTask owner, long remaining, long startElapsed) {
        this.owner = owner;
        this.remaining = remaining;
        this.startElapsed = startElapsed;
    }

    @Override
    public void run() {
        // No tick is posted once the activity is gone.
        if (AasUtils.isActivityGone(owner.addiction.gameActivity)) {
            return;
        }
        owner.addiction.gameActivity.runOnUiThread(new CountdownTickTask(this));
    }
}
