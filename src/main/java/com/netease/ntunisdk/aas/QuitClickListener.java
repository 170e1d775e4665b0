/*
 * Handles a click on the quit dialog: any click, whatever index is passed, calls onLogout on the
 * AntiAddiction callback.
 */
package com.netease.ntunisdk.aas;

import android.content.DialogInterface;

public final class QuitClickListener implements DialogInterface.OnClickListener {
    public final QuitDialogTask owner;

    public QuitClickListener(QuitDialogTask quitDialogTask) {
        this.owner = quitDialogTask;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.owner.addiction.callback.onLogout();
    }
}
