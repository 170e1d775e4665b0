/*
 * Resets the owning AasAlert's dialog field to null when its dialog is dismissed, marking that no
 * alert is on screen.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final AasAlert owner;

    public DialogDismissListener(AasAlert owner) { this.owner = owner; }

    @Override
    public void onDismiss(DialogInterface dialog) {
        owner.dialog = null;
    }
}
