/*
 * Wraps AlertDialog2 as a two-button question. The Params are copied into a Builder, and both of
 * AlertDialog2's click paths end in the one Callback with the side that was pressed.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

/**
 * A yes/no question on an Activity (an AlertDialog2 without a check box). A null negativeText
 * leaves only the positive button.
 */
public class ConfirmDialog {
    public static class Params {
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
    }

    /** Hears the answer: true for the positive button. */
    public interface Callback {
        void onResult(boolean confirmed);
    }

    public final AlertDialog2 dialog;

    /**
     * The dialog is built here but appears only on show(). callback must not be null, since it is
     * called without a check.
     */
    public ConfirmDialog(Activity activity, Params params, final Callback callback) {
        AlertDialog2.Builder builder = new AlertDialog2.Builder();
        builder.title = params.title;
        builder.message = params.message;
        builder.positiveText = params.positiveText;
        builder.negativeText = params.negativeText;
        dialog = new AlertDialog2(activity, builder, new AlertDialog2.ClickCallback() {
            @Override
            public void onClick(boolean positive) {
                callback.onResult(positive);
            }

            @Override
            public void onToggle(boolean positive, boolean checked) {
                // With no check box, the toggle's checked state is dropped and the answer goes the
                // same way as a click.
                onClick(positive);
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
