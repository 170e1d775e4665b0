/*
 * Handles a click on the friendly-tip dialog: any click, whatever button index is passed, calls
 * onLogout on the AntiAddiction callback.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

public final class LogoutClickListener2 implements DialogInterface.OnClickListener {
    public final FriendlyTipDialogTask owner;

    public LogoutClickListener2(FriendlyTipDialogTask friendlyTipDialogTask) {
        this.owner = friendlyTipDialogTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.addiction.callback.onLogout();
    }
}
