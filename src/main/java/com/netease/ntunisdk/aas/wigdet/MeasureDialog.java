/*
 * Shows a non-cancelable dialog with a tagged message, an optional rule header, a remaining-time
 * label refreshed by a Timer and a confirm button. show works in two guarded phases. First it
 * makes the window visible, then buildContent inflates and wires the layout. A failure in either
 * phase is logged and passed to dismissSafely, and the MeasureDialog is still returned. The timer
 * exists only after buildContent has scheduled it. dismissSafely cancels it, and so does
 * getLeftTimeText once leftSeconds is zero or less.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.DialogHolder;
import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.aas.RefillClickListener;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

import java.util.Timer;

public final class MeasureDialog {
    public final String message;
    /**
     * Not final, because it is read again each time getLeftTimeText builds the label.
     */
    public long leftSeconds;
    /**
     * Null until buildContent runs, and set back to null whenever it is cancelled.
     */
    public Timer timer;
    public Button confirmButton;
    public final DialogHolder listener;
    public final boolean hasRule;
    public final String ruleText;
    public final View.OnClickListener loginCallback;
    public final RefillClickListener rulesCallback;
    public boolean initialized = false;
    public final Activity activity;

    public MeasureDialog(Activity activity, String message, long leftSeconds, DialogHolder listener,
                         boolean hasRule, String ruleText, View.OnClickListener loginCallback,
                         RefillClickListener rulesCallback) {
        this.activity = activity;
        this.message = message;
        this.leftSeconds = leftSeconds;
        this.listener = listener;
        this.hasRule = hasRule;
        this.ruleText = ruleText;
        this.loginCallback = loginCallback;
        this.rulesCallback = rulesCallback;
    }

    public static MeasureDialog show(Activity activity, String message, long leftSeconds, DialogHolder listener,
                                     boolean hasRule, String ruleText, View.OnClickListener loginCallback,
                                     RefillClickListener rulesCallback) {
        final MeasureDialog dialog = new MeasureDialog(activity, message, leftSeconds, listener,
            hasRule, ruleText, loginCallback, rulesCallback);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.NoahGameAAS_Dialog);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();

        try {
            // The window is shown while it cannot take focus and is made focusable only
            // afterwards. This keeps its appearance from bringing back system bars hidden by
            // immersive mode.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            alertDialog.show();
            // Page tracking and the sound run only after show has succeeded.
            Tracker.getInstance().logPageSwitch(activity, "aas_login_rule");
            SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
            PluginManagerProxy.getInstance("Anti-Addiction").playSound(2);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            // On Android P and later, the content may extend into the display cutout along the
            // short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(layoutParams);
            }
            AasUtils.hideNavigationBar(window);
        } catch (WindowManager.BadTokenException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "show failed"));
            AasLog.logger.logStackTrace(e);
            dialog.dismissSafely(alertDialog);
            return dialog;
        } catch (Throwable t) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "show failed"));
            AasLog.logger.logStackTrace(t);
            dialog.dismissSafely(alertDialog);
            return dialog;
        }

        // The window is visible. Setup components and custom styles
        try {
            // Content is built only after the window is visible. The timer is created here, so an
            // earlier failure never leaves a timer running.
            dialog.buildContent(alertDialog, window);
        } catch (WindowManager.BadTokenException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "build content failed"));
            AasLog.logger.logStackTrace(e);
            // The timer may already be scheduled at this point, and dismissSafely cancels it.
            dialog.dismissSafely(alertDialog);
        } catch (Throwable t) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "build content failed"));
            AasLog.logger.logStackTrace(t);
            dialog.dismissSafely(alertDialog);
        }
        return dialog;
    }

    /**
     * Inflates the measure layout at the fixed width and height from resources. The window is then
     * set to that width with a content-wrapping height and centred.
     */
    public final void buildContent(final AlertDialog dialog, final Window window) {
        View view = activity.getLayoutInflater().inflate(R.layout.noah_game__aas_measure_dialog, null, false);
        int width = activity.getResources().getDimensionPixelOffset(R.dimen.noah_game__aas_measure_dialog_width);
        int height = activity.getResources().getDimensionPixelOffset(R.dimen.noah_game__aas_measure_dialog_height);
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, height));
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);

        // The rule header is shown only when hasRule is true and ruleText is not empty. Otherwise
        // it keeps the visibility set in the layout.
        if (hasRule && !TextUtils.isEmpty(ruleText)) {
            TextView ruleHeader = view.findViewById(R.id.noah_game__verify_fail_rule_header);
            ruleHeader.setVisibility(View.VISIBLE);
            final NtSdkTagParser.RichTextView span = new NtSdkTagParser.RichTextView(ruleHeader,
                new RuleSpanClickListener(MeasureDialog.this ,ruleHeader));
            NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(ruleText),
                NtSdkColorReplaceFactory.replace2H22(activity), span);
        }
        TextView tv_msg = view.findViewById(R.id.noah_game__aas_alert_message);
        NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(message),
            NtSdkColorReplaceFactory.replace2H22(activity), tv_msg);

        TextView tv_time = view.findViewById(R.id.noah_game__aas_left_time);
        // The label is filled at once, before the first timer tick.
        tv_time.setText(getLeftTimeText());

        timer = new Timer();
        long seconds = leftSeconds % 60;
        CountdownTask task = new CountdownTask(MeasureDialog.this, tv_time);
        // The first tick comes after (leftSeconds % 60 + 1) seconds and then every 10 seconds. For
        // example, 125 s gives 125 % 60 = 5, so the first run is after 6 s.
        timer.schedule(task, (seconds + 1) * 1000L, 10 * 1000L);

        confirmButton = view.findViewById(R.id.noah_game__aas_confirm);
        confirmButton.setBackgroundTintList(null);
        confirmButton.setOnClickListener(new ConfirmClickListener(this, dialog));
    }

    /**
     * Dismisses only a showing dialog and logs any failure instead of throwing. The timer is
     * cancelled either way, and repeated calls are harmless.
     */
    public final void dismissSafely(AlertDialog dialog) {
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable t) {
            AasLog.logger.w(AasLog.formatLog("AAS-UI", "dismiss failed on show-failed path"));
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Turns leftSeconds into the label text. Zero or less shows 0 minutes and stops the timer.
     * From 1 to 59 s it shows 1 in the short format. From 60 s up it shows whole minutes rounded
     * down, so 125 s shows 2.
     */
    public final String getLeftTimeText() {
        long minutes = leftSeconds / 60;
        if (leftSeconds <= 0) {
            minutes = 0;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } else if (leftSeconds < 60) {
            minutes = 1;
            // This short format is read straight from the activity's resources, not through the
            // plugin manager proxy.
            return activity.getString(R.string.noah_game__aas_countdown_float_left_time_short,
                String.valueOf(minutes));
        }
        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
        return PluginManagerProxy.getInstance("Anti-Addiction").getString(activity,
            R.string.noah_game__aas_countdown_float_left_time, String.valueOf(minutes));
    }
}
