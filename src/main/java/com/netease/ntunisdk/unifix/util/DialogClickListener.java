/*
 * Forwards every button click on the dialog to the held AlertDialog2 as handleDialogResult(false,
 * false), whichever button was pressed.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final AlertDialog2 controller;

    public DialogClickListener(AlertDialog2 controller) {
        this.controller = controller;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int button) {
        this.controller.handleDialogResult(false, false);
    }
}
