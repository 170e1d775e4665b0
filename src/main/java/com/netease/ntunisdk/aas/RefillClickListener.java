/*
 * Click handler that calls onRefillRealname on the AntiAddiction callback with both flags false,
 * whichever view was clicked.
 */
package com.netease.ntunisdk.aas;

import android.view.View;

public final class RefillClickListener implements View.OnClickListener {
    public final CheckStartTask dialog;

    public RefillClickListener(CheckStartTask dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.addiction.callback.callback.onRefillRealname(false, false);
    }
}
