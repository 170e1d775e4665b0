/*
 * A Runnable that writes the remaining time of a FloatCountdown into its left-time view as whole
 * minutes, rounded up. It does nothing when the view is null and writes an empty string when the
 * window has no activity.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.widget.TextView;

import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class CountdownTask2 implements Runnable {

    public final FloatCountdown window;
    /**
     * The count in seconds is fixed when the task is built, so each update needs a new task.
     */
    public final long secondsRemaining;

    public CountdownTask2(FloatCountdown window, long secondsRemaining) {
        this.window = window;
        this.secondsRemaining = secondsRemaining;
    }

    @Override
    public void run() {
        final TextView leftTimeView = window.leftTimeView;
        if (leftTimeView != null) {
            String text = "";
            if (window.activity != null) {
                SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
                // Ensures we always ceil
                long minutes = (secondsRemaining + 59) / 60;
                // The rounded-up minutes fill the countdown format string. For example, 61 s gives
                // (61 + 59) / 60 = 2, 60 s gives 1 and 0 s gives 0.
                text = PluginManagerProxy
                    .getInstance("Anti-Addiction")
                    .getString(window.activity, R.string.noah_game__aas_countdown_float_left_time, String.valueOf(minutes));
            }
            leftTimeView.setText(text);
        }
    }
}
