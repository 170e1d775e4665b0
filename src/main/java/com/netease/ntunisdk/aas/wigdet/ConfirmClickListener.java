/*
 * Handles the confirm click on the measure dialog. It logs the click, dismisses the alert dialog
 * and stops the countdown timer. It asks for a real-name refresh when the rules link was followed,
 * then clears the holder's detail dialog reference.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.AlertDialog;
import android.view.View;

import com.netease.ntunisdk.aas.DialogHolder;

public final class ConfirmClickListener extends PluginClickListener {

    public final MeasureDialog dialog;

    public final AlertDialog alertDialog;

    public ConfirmClickListener(MeasureDialog dialog, AlertDialog alertDialog) {
        this.dialog = dialog;
        this.alertDialog = alertDialog;
    }

    @Override
    public final void onClicked(View view) {
        Tracker.getInstance().logViewClickedEvent(this.dialog.activity, "aas_login_rule", "confirm");

        this.alertDialog.dismiss();
        // The timer is set to null after cancelling, so any later click skips this step.
        if (null != this.dialog.timer) {
            this.dialog.timer.cancel();
            this.dialog.timer = null;
        }

        DialogHolder holder = this.dialog.listener;
        // Only RuleSpanClickListener sets initialized, and it does so when the URS real-name span
        // is clicked.
        if (this.dialog.initialized) {
            // 同步 realName 状态
            holder.dialog.addiction.callback.onRefreshRealname();
        }

        holder.dialog.addiction.detailDialog = null;
    }
}
