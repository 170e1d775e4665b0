/*
 * Timer task that subtracts the elapsed whole seconds from the dialog's leftSeconds on each tick.
 * It then posts a TextUpdateTask to the UI thread to redraw the remaining time.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.os.SystemClock;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AasUtils;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask {

    public final MeasureDialog dialog;

    public final TextView textView;

    public long lastElapsedTime = SystemClock.elapsedRealtime();

    public CountdownTask(MeasureDialog dialog, TextView textView) {
        this.dialog = dialog;
        this.textView = textView;
    }

    @Override
    public final void run() {
        // Skips the tick while the activity is gone, so no UI work is posted.
        if (AasUtils.isActivityGone(this.dialog.activity)) {
            return;
        }

        // Integer division drops the fraction, for example 2.9 s counts as 2. The timestamp is
        // then reset, so the lost 0.9 s is never carried forward.
        long seconds = (SystemClock.elapsedRealtime() - this.lastElapsedTime) / 1000;
        this.dialog.leftSeconds -= seconds;
        this.lastElapsedTime = SystemClock.elapsedRealtime();
        this.dialog.activity.runOnUiThread(new TextUpdateTask(this));
    }
}
