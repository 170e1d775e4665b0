package com.netease.ntunisdk.aas;

import android.app.Activity;

import com.netease.ntunisdk.aas.wigdet.FloatCountdown;

/**
 * Removes the floating countdown view from its window.
 */
public final class ViewRemoveTask implements Runnable {
    public final AntiAddiction antiAddiction;

    public ViewRemoveTask(AntiAddiction antiAddiction) {
        this.antiAddiction = antiAddiction;
    }

    @Override
    public final void run() {
        FloatCountdown floatCountdown = this.antiAddiction.countDownView;
        Activity activity = floatCountdown.activity;

        // Nothing changes while the activity is gone, not even showing. The null check makes a
        // second run harmless.
        if (!AasUtils.isActivityGone(activity)) {
            if (floatCountdown.floatView != null) {
                floatCountdown.windowManager.removeView(floatCountdown.floatView);
                floatCountdown.floatView = null;
                floatCountdown.leftTimeView = null;
            }
            floatCountdown.showing = false;
        }
    }
}
