/*
 * Wraps AlertDialog.Builder for a message with a single positive button; show() builds, shows and
 * returns the dialog so the caller can dismiss it later.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A message with one button that the user must press.
 */
public class AlertDialogBuilder {
    private final Activity activity;

    public AlertDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog show(String message, String button, DialogInterface.OnClickListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(button, listener)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
