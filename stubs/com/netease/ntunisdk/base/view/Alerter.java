/* Stand-in for the plug-in host framework (not part of this project): the host's two-button dialog. */
package com.netease.ntunisdk.base.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class Alerter {
    private final Activity activity;

    public Alerter(Activity activity) {
        this.activity = activity;
    }

    public void showDialog(String title, String message, String positiveText, DialogInterface.OnClickListener positive,
                           String neutralText, DialogInterface.OnClickListener neutral, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, positive).setOnCancelListener(cancel);
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutral);
        }
        builder.show();
    }
}
