/*
 * Click handler that calls AntiAddiction.onRealName with the configured unRealNameText, false as
 * the first flag and true as the last, whichever view was clicked.
 */
package com.netease.ntunisdk.aas;

import android.view.View;

public final class RealNameClickListener implements View.OnClickListener {
    public final CheckStartTask dialog;

    public RealNameClickListener(CheckStartTask dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AntiAddiction antiAddiction = this.dialog.addiction;
        antiAddiction.onRealName(false, antiAddiction.config.unRealNameText, true);
    }
}
