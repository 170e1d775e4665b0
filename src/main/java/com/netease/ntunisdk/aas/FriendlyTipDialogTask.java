/*
 * Shows a simple dialog on the game activity, with lastMessage as its text. The title and button
 * label come from the "Anti-Addiction" plugin's strings, and a LogoutClickListener2 asks the
 * callback to log out on click.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;

import com.netease.ntunisdk.aas.wigdet.Alerter;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class FriendlyTipDialogTask implements Runnable {
    public final AntiAddiction addiction;

    public FriendlyTipDialogTask(AntiAddiction antiAddiction) {
        this.addiction = antiAddiction;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity activity = this.addiction.gameActivity;
        // reading the skin info makes sure PluginSkinInfo is initialized
        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
        // lastMessage is read when run executes, not when the task is created, so the dialog shows
        // the newest text.
        Alerter.showSimpleDialog(activity, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_friendly_tip), this.addiction.lastMessage, PluginManagerProxy.getInstance("Anti-Addiction").getString(this.addiction.gameActivity, R.string.noah_game__aas_i_know), new LogoutClickListener2(this));
    }
}
