/*
 * Shows one AlertDialog at a time. Both public methods go through show, which dismisses any dialog
 * still open, builds a new one and keeps it in dialog until dismissDialog. Button clicks go
 * through answer, which reports the check box state before running the button's listener.
 */
package com.netease.ntunisdk.unifix.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.netease.ntunisdk.unifix.listener.CheckBoxListener;

/**
 * The plain platform dialog of the update's tips (TipDialogHelper's default). It is not
 * cancelable; with a check box, its state is told to the CheckBoxListener before either button's
 * listener runs.
 */
public class Alerter2 {
    public final Context context;
    /**
     * Null until the first show, and null again after dismissDialog.
     */
    public AlertDialog dialog;

    public Alerter2(Context context) {
        this.context = context;
    }

    public void showWithPositive(String title, String message, String positiveText,
                                 DialogInterface.OnClickListener positive, String negativeText,
                                 DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener onDismiss) {
        show(title, message, null, null, positiveText, positive, negativeText, negative, onDismiss);
    }

    public void showWithCheckBox(String title, String message, String checkBoxText, CheckBoxListener checkBoxListener,
                                 String positiveText, DialogInterface.OnClickListener positive, String negativeText,
                                 DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener onDismiss) {
        show(title, message, checkBoxText, checkBoxListener, positiveText, positive, negativeText, negative, onDismiss);
    }

    private void show(String title, String message, String checkBoxText, final CheckBoxListener checkBoxListener,
                      String positiveText, final DialogInterface.OnClickListener positive, String negativeText,
                      final DialogInterface.OnClickListener negative, DialogInterface.OnDismissListener onDismiss) {
        // Any earlier dialog of this Alerter2 is closed first, so dialog never refers to more than
        // one.
        dismissDialog();
        // The check box exists only when a CheckBoxListener is given; checkBoxText alone shows
        // nothing.
        final CheckBox box = checkBoxListener == null ? null : new CheckBox(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setOnDismissListener(onDismiss)
                .setPositiveButton(positiveText, (d, which) -> answer(box, checkBoxListener, positive, d, which));
        // The positive button is always added. Without negativeText the dialog has only that
        // button.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> answer(box, checkBoxListener, negative, d, which));
        }
        if (box != null) {
            box.setText(checkBoxText);
            builder.setView(box);
        }
        dialog = builder.create();
        dialog.show();
    }

    private static void answer(CheckBox box, CheckBoxListener checkBoxListener, DialogInterface.OnClickListener button,
                               DialogInterface d, int which) {
        // box is non-null only when checkBoxListener was given, so the listener is never null
        // here.
        if (box != null) {
            checkBoxListener.onClick(box.isChecked());
        }
        // A null listener still closes the dialog, because the platform dismisses an AlertDialog
        // on any button click.
        if (button != null) {
            button.onClick(d, which);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // dialog is cleared even when it was already hidden, so isShowing turns false until the
        // next show.
        dialog = null;
    }
}
