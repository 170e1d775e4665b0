/*
 * Handles an Alerter's positive button: it logs the click with the alerter's context, trackPage
 * and trackCategory.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.DialogInterface;
import android.view.View;

public final class PositiveClickListener extends PluginClickListener {

    public final DialogInterface.OnClickListener listener;
    public final Alerter alerter;
    public final PluginAlertDialog dialog;

    public PositiveClickListener(Alerter alerter, DialogInterface.OnClickListener listener, PluginAlertDialog dialog) {
        this.alerter = alerter;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClicked(View v) {
        Tracker.getInstance().logViewClickedEvent(alerter.context, alerter.trackPage, alerter.trackCategory);
        // With a listener, it is called with BUTTON_POSITIVE, and the dialog closes only if
        // autoDismissOnClick is set. Without a listener the dialog always closes.
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            if (alerter.autoDismissOnClick) {
                dialog.dismiss();
            }
        } else {
            dialog.dismiss();
        }
    }
}
