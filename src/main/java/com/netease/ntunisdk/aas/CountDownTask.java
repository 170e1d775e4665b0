/*
 * Carries a remaining time and a message for a countdown toast. run does nothing if the game
 * activity is gone; otherwise it hands off to CountDownToastTask on the UI thread.
 */
package com.netease.ntunisdk.aas;

public final class CountDownTask implements Runnable {
    public final AntiAddiction addiction;
    public final long leftTime;
    public final String message;

    public CountDownTask(AntiAddiction antiAddiction, long j, String str) {
        this.addiction = antiAddiction;
        this.leftTime = j;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (AasUtils.isActivityGone(this.addiction.gameActivity)) {
            return;
        }
        this.addiction.gameActivity.runOnUiThread(new CountDownToastTask(this));
    }
}
