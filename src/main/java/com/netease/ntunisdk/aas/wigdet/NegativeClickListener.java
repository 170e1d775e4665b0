/*
 * Handles an Alerter's negative button: it logs the click with the alerter's context, trackPage
 * and trackExtra.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.content.DialogInterface;
import android.view.View;

public final class NegativeClickListener extends PluginClickListener {

    public final DialogInterface.OnClickListener listener;
    public final Alerter alerter;
    public final PluginAlertDialog dialog;

    public NegativeClickListener(Alerter alerter, DialogInterface.OnClickListener listener, PluginAlertDialog dialog) {
        this.alerter = alerter;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClicked(View v) {
        Tracker.getInstance().logViewClickedEvent(alerter.context, alerter.trackPage, alerter.trackExtra);
        // With a listener, it is called with BUTTON_NEGATIVE, and the dialog closes only if
        // autoDismissOnClick is set. Without a listener the dialog always closes.
        if (listener != null) {
            listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            if (alerter.autoDismissOnClick) {
                dialog.dismiss();
            }
        } else {
            dialog.dismiss();
        }
    }
}
