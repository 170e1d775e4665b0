/*
 * Handles the AasAlert confirm button: it logs the click with the alert's confirmEvent and
 * dismisses the dialog.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.view.View;

public final class ConfirmClickListener2 extends PluginClickListener {

    public final PluginAlertDialog dialog;
    public final AasAlert owner;

    public ConfirmClickListener2(AasAlert owner, PluginAlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClicked(View v) {
        Tracker.getInstance().logViewClickedEvent(owner.activity, owner.title, owner.confirmEvent);
        // Dismissing comes first, so the owner's confirm listener runs with the dialog already
        // closed.
        dialog.dismiss();
        owner.confirmListener.onClick(v);
    }
}
