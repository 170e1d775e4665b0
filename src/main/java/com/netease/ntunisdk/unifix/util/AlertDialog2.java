/*
 * Wraps a platform AlertDialog so a question outlives its window. pending says an answer is still
 * owed, and showIfAvailable rebuilds the window from the Builder texts whenever a live Activity is
 * at hand. A button press clears pending, drops the window, then calls the callback. dismiss
 * clears pending without a callback, while dismissWindowKeepPending and release drop only the
 * window. The checked field carries the box's state across rebuilds.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;

import com.netease.ntunisdk.ThrowableLogger;

/**
 * The update's question dialog: a title, a message, a positive and an optional negative button
 * and an optional check box. It is not cancelable: it ends only through a button, which calls
 * {@link ClickCallback#onToggle} (with the check box's state) when the dialog has a check box and
 * {@link ClickCallback#onClick} otherwise. Until answered it is pending: a window lost to a
 * rotation or a new host Activity is shown again by {@link #reshow} / {@link #setActivity}.
 */
public class AlertDialog2 implements ActivityHost {
    public static final String TAG = "AlertDialog2";

    /** The texts; a null negativeText or nativeCheckBoxText leaves that part out. */
    public static class Builder {
        public String title;
        public String message;
        public String positiveText;
        public String negativeText;
        public String nativeCheckBoxText;
    }

    public interface ClickCallback {
        void onClick(boolean positive);

        void onToggle(boolean positive, boolean checked);
    }

    /** Hears the Activity the dialog moves to. */
    public interface ActivityAttachListener {
        void onActivityAttached(Activity activity);
    }

    public ActivityAttachListener activityAttachListener;
    /**
     * Only an Activity context can show the dialog; any other kind makes getActivity return null.
     */
    public Context context;
    public final Builder builder;
    public final ClickCallback callback;
    public AlertDialog dialog;
    public boolean pending;
    /**
     * Kept outside the window so a rebuilt check box starts from the user's last choice.
     */
    public boolean checked;

    public AlertDialog2(Context context, Builder builder, ClickCallback callback) {
        this.context = context;
        this.builder = builder;
        this.callback = callback;
    }

    public void show() {
        // Set before trying, so a show with no live Activity stays pending for a later setActivity
        // or reshow.
        pending = true;
        if (!showIfAvailable()) {
            UniFixLog.error(TAG, "show: no live Activity to show on: " + context);
        }
    }

    /** Shows the dialog when its context is a live Activity; false when it could not. */
    public boolean showIfAvailable() {
        Activity activity = getActivity();
        // Showing a window on a finishing or destroyed Activity fails, so those are refused first.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        try {
            // The lambdas read the field checked at click time, not at build time, so the box's
            // latest state reaches the callback.
            AlertDialog.Builder b = new AlertDialog.Builder(activity)
                    .setTitle(builder.title)
                    .setMessage(builder.message)
                    .setCancelable(false)
                    .setPositiveButton(builder.positiveText, (d, w) -> handleDialogResult(true, checked));
            if (builder.negativeText != null) {
                b.setNegativeButton(builder.negativeText, (d, w) -> handleDialogResult(false, checked));
            }
            if (builder.nativeCheckBoxText != null) {
                CheckBox box = new CheckBox(activity);
                box.setText(builder.nativeCheckBoxText);
                box.setChecked(checked);
                box.setOnCheckedChangeListener((v, isChecked) -> checked = isChecked);
                b.setView(box);
            }
            dialog = b.create();
            dialog.show();
            pending = true;
            // True only when the window really came up; pending stays true either way.
            return dialog.isShowing();
        } catch (Throwable t) {
            ThrowableLogger.logThrowable(t, new StringBuilder("showIfAvailable e: "), TAG);
            return false;
        }
    }

    /** A button was pressed: the dialog closes and the callback hears the answer. */
    public void handleDialogResult(boolean positive, boolean isChecked) {
        pending = false;
        // pending is cleared before the callback runs, so a reshow or setActivity during the
        // callback shows nothing.
        dismissWindowKeepPending();
        if (callback == null) {
            return;
        }
        // Which method is called depends only on whether nativeCheckBoxText is set.
        if (builder.nativeCheckBoxText != null) {
            callback.onToggle(positive, isChecked);
        } else {
            callback.onClick(positive);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Closes the dialog for good, without an answer. */
    public void dismiss() {
        pending = false;
        dismissWindowKeepPending();
    }

    /** Closes the window only; the question stays pending for {@link #reshow}. */
    public void dismissWindowKeepPending() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            UniFixLog.error(TAG, "dismissWindowKeepPending e: " + t);
        }
        // Cleared even when dismiss threw, so isShowing turns false and the next show builds
        // afresh.
        dialog = null;
    }

    /** Shows a pending question again, e.g. after its Activity was recreated. */
    public void reshow() {
        // An answered or dismissed question is not shown again, even for a new Activity.
        if (!pending) {
            return;
        }
        dismissWindowKeepPending();
        showIfAvailable();
    }

    @Override
    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    @Override
    public void setActivity(Activity activity) {
        // A null activity keeps the old context but still tries reshow with it.
        if (activity != null) {
            context = activity;
            if (activityAttachListener != null) {
                activityAttachListener.onActivityAttached(activity);
            }
        }
        reshow();
    }

    @Override
    public boolean isAlive() {
        return pending;
    }

    /** True while its window is up, so that nothing needs to show it again. */
    @Override
    public boolean isFinishing() {
        return isShowing();
    }

    @Override
    public void release() {
        // Drops only the window; pending is kept, so setActivity can bring the question back.
        dismissWindowKeepPending();
    }
}
