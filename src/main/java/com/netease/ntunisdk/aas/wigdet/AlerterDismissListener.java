/*
 * Clears the Alerter's dialog reference when its dialog is dismissed, so the alerter no longer
 * points at a closed dialog.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.DialogInterface;

public final class AlerterDismissListener implements DialogInterface.OnDismissListener {

    public final Alerter alerter;

    public AlerterDismissListener(Alerter alerter) {
        this.alerter = alerter;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        alerter.dialog = null;
    }
}
