/*
 * Shows a two-button tip dialog, optionally with a checkbox. It prefers the UiKit AlertDialog2
 * when UiKitChecker allows it, and otherwise falls back to the Alerter2 default dialog. show
 * stores the texts in tipInfo so that setActivity can rebuild the dialog on a new Activity.
 * useDefault records which of the two dialogs is active, so release, isFinishing and dismiss act
 * on the right one. shown tracks whether a dialog is up, and every click path clears it before
 * calling the caller's listeners. Only the default path registers with TipDialogRegistry; a UiKit
 * success removes this helper from it.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.listener.CheckBoxListener;
import com.netease.ntunisdk.unifix.view.Alerter2;

public class TipDialogHelper implements ActivityHost {
    public static void setContext(TipDialogHelper helper, Activity activity) {
        helper.context = activity;
    }

    /**
     * Routes a click into handleClick, which clears shown before any listener runs.
     */
    public static void dispatchClick(TipDialogHelper helper, boolean confirmClick, boolean checkBoxChecked) {
        helper.handleClick(confirmClick, checkBoxChecked);
    }

    /**
     * Reshows the last tip on a new Activity. A null activity keeps the old context. The current
     * dialog is released first so two copies are never left open. Nothing is shown if show was
     * never called.
     */
    @Override
    public void setActivity(Activity activity) {
        try {
            if (activity != null) {
                this.context = activity;
            }
            release();
            TipInfo info = this.tipInfo;
            if (info == null) {
                UniFixLog.error("TipDialogUtil", "reshow: showTipInfo is null, skip");
                return;
            }
            UniFixLog.info("TipDialogUtil", "reshow");
            show(info.title, info.message, info.confirmText, info.cancelText, info.checkBoxText);
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("reshow e: "), "TipDialogUtil");
        }
    }

    @Override
    public void release() {
        try {
            if (this.useDefault) {
                Alerter2 dialog = this.defaultDialog;
                if (dialog != null) {
                    dialog.dismissDialog();
                }
            } else {
                AlertDialog2 kit = this.uikitDialog;
                if (kit != null) {
                    kit.dismissWindowKeepPending();
                }
            }
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("dismissWindowKeepPending e: "), "TipDialogUtil");
        }
    }

    public static class TipInfo {
        public String title, message, confirmText, cancelText, checkBoxText;

        public TipInfo(String title, String message, String confirmText, String cancelText, String checkBoxText) {
            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
            this.checkBoxText = checkBoxText;
        }
    }

    public final String tag;
    /**
     * Replaced by setActivity, setContext and ActivityAttachAdapter. getActivity returns null
     * unless it is an Activity.
     */
    public Context context;
    public Alerter2 defaultDialog;
    public AlertDialog2 uikitDialog;

    public DialogInterface.OnClickListener positiveListener;
    public DialogInterface.OnClickListener negativeListener;
    public CheckBoxListener checkBoxListener;

    /**
     * shown becomes true after a successful show and is cleared by clicks, dismiss and
     * dismissDefault. useDefault becomes true once showDefault runs and false after a UiKit
     * success.
     */
    public boolean shown = false;
    public boolean useDefault = false;
    /**
     * Holds the last texts passed to show, which setActivity reuses.
     */
    public TipInfo tipInfo;

    /**
     * With no checkbox listener, showDefault builds the dialog without a checkbox.
     */
    public TipDialogHelper(Context context, DialogInterface.OnClickListener positiveListener,
                           DialogInterface.OnClickListener negativeListener) {
        this(context, null, positiveListener, negativeListener);
    }

    public TipDialogHelper(Context context, CheckBoxListener checkBoxListener, DialogInterface.OnClickListener positiveListener,
                           DialogInterface.OnClickListener negativeListener) {
        this.tag = "TipDialogUtil";
        this.checkBoxListener = checkBoxListener;
        this.context = context;
        this.positiveListener = positiveListener;
        this.negativeListener = negativeListener;
    }

    @Override
    public Activity getActivity() {
        return (this.context instanceof Activity) ? (Activity) this.context : null;
    }

    @Override
    public boolean isFinishing() {
        if (this.useDefault) {
            Alerter2 dialog = this.defaultDialog;
            return dialog != null && dialog.isShowing();
        }
        AlertDialog2 kit = this.uikitDialog;
        return kit != null && kit.isFinishing();
    }

    @Override
    public boolean isAlive() {
        return this.shown;
    }

    /**
     * Does nothing unless a dialog is marked shown. Otherwise it closes the active kind, whose
     * helper clears its reference in a finally block, and then clears shown.
     */
    public void dismiss() {
        try {
            UniFixLog.info("TipDialogUtil", "dismiss");
            if (!this.shown) {
                return;
            }
            if (this.useDefault) {
                dismissDefault();
            } else {
                dismissUikit();
            }
            this.shown = false;
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("dismiss e: "), "TipDialogUtil");
        }
    }

    /**
     * show also calls this after a UiKit success, to close any default dialog left from an earlier
     * show. The reference is dropped even if dismissal throws. shown is cleared only when a dialog
     * existed and was marked shown.
     */
    public void dismissDefault() {
        try {
            UniFixLog.info("TipDialogUtil", "dismissDefault");
            if (this.shown) {
                Alerter2 dialog = this.defaultDialog;
                if (dialog != null) {
                    dialog.dismissDialog();
                    this.shown = false;
                }
            }
        } catch (Throwable e) {
            UniFixLog.error("TipDialogUtil", "dismissDefault e: " + e.getMessage());
        } finally {
            this.defaultDialog = null;
        }
    }

    /**
     * The reference is always nulled in finally; clearing shown is left to dismiss.
     */
    public void dismissUikit() {
        try {
            UniFixLog.info("TipDialogUtil", "dismissUikit");
            if (this.uikitDialog != null) {
                this.uikitDialog.dismiss();
            }
        } catch (Throwable e) {
            UniFixLog.error("TipDialogUtil", "dismissUikit e: " + e.getMessage());
        } finally {
            this.uikitDialog = null;
        }
    }

    /**
     * UiKit clicks arrive here. shown is cleared first, then the checkbox listener receives its
     * state, then the positive or negative listener is called with a null dialog and which = -1.
     * Each call has its own catch, so a failing checkbox listener still lets the click listener
     * run.
     */
    public final void handleClick(boolean which, boolean isChecked) {
        this.shown = false;
        try {
            if (this.checkBoxListener != null)
                this.checkBoxListener.onClick(isChecked);
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("checkBoxListener onClick e: "), "TipDialogUtil");
        }
        try {
            if (which) {
                if (this.positiveListener != null)
                    this.positiveListener.onClick(null, -1);
            } else {
                if (this.negativeListener != null)
                    this.negativeListener.onClick(null, -1);
            }
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("clickListener onClick e: "), "TipDialogUtil");
        }
    }

    public void show(String title, String message, String confirmText, String cancelText, String checkBoxText) {
        try {
            UniFixLog.info("TipDialogUtil", "show");
            // Stored before either attempt, so a later setActivity can reshow the tip even if this
            // attempt fails.
            this.tipInfo = new TipInfo(title, message, confirmText, cancelText, checkBoxText);

            // The UiKit tip is not registered with the registry
            if (UiKitChecker.isUiKitAvailable() && showUiKitTip(title, message, confirmText, cancelText, checkBoxText)) {
                // After a UiKit success, any default dialog from an earlier show is closed and
                // this helper is taken out of the registry.
                dismissDefault();
                TipDialogRegistry.removeDialog(this);
                this.shown = true;
                return;
            }
            // If the default dialog is not showing, nothing is registered and shown keeps its
            // previous value.
            if (!showDefault(title, message, confirmText, cancelText, checkBoxText)) {
                UniFixLog.warn("TipDialogUtil", "show: nothing shown, skip register");
                return;
            }
            // A UiKit dialog from an earlier show that is still open is taken out of the registry
            // before this helper is registered.
            if (this.uikitDialog != null && !this.uikitDialog.isFinishing()) {
                TipDialogRegistry.removeDialog(this.uikitDialog);
            }
            this.shown = true;
            TipDialogRegistry.register(this);
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("show e: "), "TipDialogUtil");
        }

    }

    /**
     * Returns false when there is no context. Both click wrappers clear shown, then pass the real
     * dialog and which to the caller's listeners. The checkbox layout is used whenever
     * checkBoxListener is set. The result is whether Alerter2 reports the dialog as showing, and
     * any throwable gives false.
     */
    public boolean showDefault(String title, String message, String confirmText, String cancelText, String checkBoxText) {
        try {
            UniFixLog.info("TipDialogUtil", "showDefault");
            if (this.context == null) {
                return false;
            }
            // Set before the dialog is built, so release and dismiss aim at the default dialog
            // from this point on.
            this.useDefault = true;
            DialogInterface.OnClickListener positiveClick = (dialog, which) -> {
                TipDialogHelper.this.shown = false;
                if (TipDialogHelper.this.positiveListener != null) {
                    TipDialogHelper.this.positiveListener.onClick(dialog, which);
                }
            };
            DialogInterface.OnClickListener negativeClick = (dialog, which) -> {
                TipDialogHelper.this.shown = false;
                if (TipDialogHelper.this.negativeListener != null) {
                    TipDialogHelper.this.negativeListener.onClick(dialog, which);
                }
            };
            if (this.checkBoxListener == null) {
                this.defaultDialog = new Alerter2(this.context);
                this.defaultDialog.showWithPositive(title, message, confirmText, positiveClick, cancelText, negativeClick, null);
            } else {
                this.defaultDialog = new Alerter2(this.context);
                this.defaultDialog.showWithCheckBox(title, message, checkBoxText, this.checkBoxListener, confirmText, positiveClick, cancelText, negativeClick, null);
            }
            return this.defaultDialog.isShowing();
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("showDefault e: "), "TipDialogUtil");
            return false;
        }
    }

    /**
     * The UiKit dialog is kept only when showIfAvailable succeeds. Otherwise it is dropped, and
     * false sends show on to the default dialog. onClick reports the checkbox as unchecked. The
     * attach adapter keeps context pointed at whichever Activity the dialog attaches to.
     */
    public final boolean showUiKitTip(String title, String message, String confirmText, String cancelText, String checkBoxText) {
        try {
            AlertDialog2.Builder builder = new AlertDialog2.Builder();
            builder.title = title;
            builder.message = message;
            builder.positiveText = confirmText;
            builder.negativeText = cancelText;
            builder.nativeCheckBoxText = checkBoxText;
            AlertDialog2.ClickCallback callback = new AlertDialog2.ClickCallback() {
                @Override
                public void onToggle(boolean confirmClick, boolean checkBoxChecked) {
                    TipDialogHelper.this.handleClick(confirmClick, checkBoxChecked);
                }

                @Override
                public void onClick(boolean confirmClick) {
                    TipDialogHelper.this.handleClick(confirmClick, false);
                }
            };
            AlertDialog2 dialog = new AlertDialog2(this.context, builder, callback);
            if (!dialog.showIfAvailable()) {
                return false;
            }
            this.uikitDialog = dialog;
            dialog.activityAttachListener = new ActivityAttachAdapter(this);

            this.useDefault = false;
            return true;
        } catch (Throwable e) {
            ThrowableLogger.logThrowable(e, new StringBuilder("showUiKitTip e: "), "TipDialogUtil");
            return false;
        }
    }
}
