/*
 * Shows the quit prompt for a check result whose type is passed in. A nonzero type other than 4
 * shows an alert with quitMessage, or a default resource string if it is empty, and its confirm
 * reports the real-name status to the callback. Type 0 or 4 instead runs RealnameLimitDialogTask
 * on the UI thread, telling it whether the type was 4, and is skipped if the activity is gone.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasAlert;
import com.netease.ntunisdk.aas.wigdet.Tracker;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class QuitCheckTask implements Runnable {
    public final AntiAddiction addiction;
    public final int quitType;
    public final String quitMessage;

    @Override
    public final void run() {
        // Example: quitType 2 takes the alert path, while 0 and 4 take the limit dialog path.
        boolean useQuitMessage = quitType != 0;
        boolean realname = quitType == 4;
        if (useQuitMessage && !realname) {
            String referer = quitMessage;
            if (TextUtils.isEmpty(referer)) {
                SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
                referer = PluginManagerProxy.getInstance("Anti-Addiction").getString(addiction.gameActivity, R.string.noah_game__aas_check_quit_msg);
            }

            // The message listener is null; only the confirm button acts.
            AasAlert createAasAlert = AasAlert.create(addiction.gameActivity, referer, null, new RealNameStatusClickListener(this));
            createAasAlert.title = "aas_timeout";
            createAasAlert.confirmEvent = "confirm";
            // Tracking happens only when the dialog was actually created.
            if (createAasAlert.dialog != null) {
                Tracker.getInstance().logPageSwitch(createAasAlert.activity, createAasAlert.title);
            }
        } else {
            if (!AasUtils.isActivityGone(addiction.gameActivity)) {
                addiction.gameActivity.runOnUiThread(new RealnameLimitDialogTask(addiction, quitMessage, realname));
            }
        }

    }

    public QuitCheckTask(AntiAddiction addiction, int quitType, String quitMessage) {
        this.addiction = addiction;
        this.quitType = quitType;
        this.quitMessage = quitMessage;
    }

}
