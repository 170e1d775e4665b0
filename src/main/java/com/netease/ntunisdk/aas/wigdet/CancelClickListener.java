/*
 * Handles the AasAlert cancel button: it logs a click for the alert's activity and title with no
 * extra value, then dismisses the dialog without calling any owner callback.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.view.View;

public final class CancelClickListener extends PluginClickListener {

    public final PluginAlertDialog dialog;
    public final AasAlert owner;

    public CancelClickListener(AasAlert owner, PluginAlertDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClicked(View v) {
        Tracker.getInstance().logViewClickedEvent(owner.activity, owner.title, null);
        dialog.dismiss();
    }
}
