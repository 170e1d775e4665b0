/*
 * Holds a plain Dialog whose whole content is a ProgressBar; create() sets it up, and show,
 * dismiss and isShowing pass straight through to it.
 */
package com.netease.mpay.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A spinner over the page while a request runs.
 */
public class LoadingDialog {
    private final Dialog dialog;

    /**
     * Private, so instances come only from create().
     */
    private LoadingDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public static LoadingDialog create(Activity activity, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(cancelable);
        if (dialog.getWindow() != null) {
            // Fully transparent background, so only the spinner is seen over the page.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        }
        return new LoadingDialog(dialog);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
