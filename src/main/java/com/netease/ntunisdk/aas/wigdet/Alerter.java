/*
 * Builds and shows the anti-addiction alert dialog. The static showDialog and showSimpleDialog
 * helpers create an Alerter holding the context and title, then call showAlert, which sets the
 * layout, fills in the title and the tagged message text, and wires up to two buttons. The dialog
 * it creates is kept in the dialog field so that obtainDialog() and setDialogTrackInfo() can act
 * on it later. If the message is empty, the context is null or an activity that
 * AasUtils.isActivityGone rejects, or showing throws, the caller's cancel listener (or else its
 * confirm listener) is called with a null dialog.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public class Alerter {

    /**
     * Defaults to true; setAutoDismissOnClick() changes it, and the button listeners are given
     * this Alerter.
     */
    public boolean autoDismissOnClick = true;
    /**
     * Tracking data set by setDialogTrackInfo(); of the three, only trackPage is sent from this
     * class, to Tracker.logPageSwitch.
     */
    public String trackPage;
    public String trackCategory;
    public String trackExtra;
    public final String title;
    public final Context context;
    /**
     * Assigned in showAlert just before show(); stays null if showAlert returns before
     * constructing the dialog.
     */
    public PluginAlertDialog dialog;

    public Alerter(final Context context, final String title) {
        this.context = context;
        this.title = title;
    }

    /**
     * @param title 确认框标题
     * @param msg 确认框信息
     * @param positiveListener 点击确定的回调
     * @param negativeListener 点击取消的回调
     */
    public static Alerter showDialog(Context context, String title, String msg, String confirmText, final DialogInterface.OnClickListener positiveListener,
                              String cancelText, final DialogInterface.OnClickListener negativeListener
    ) {
        // Passes null as the tag-click listener, so tagged spans in msg get no click handler from
        // here.
        return showDialog(context, title, msg, null, confirmText, positiveListener, cancelText, negativeListener);
    }

    public static Alerter showDialog(Context context, String title, String msg,
                              NtSdkTagParser.OnSpanClickListener ntSdkTagListener, String confirmText,
                              final DialogInterface.OnClickListener confirmListener,
                              String cancelText,
                              final DialogInterface.OnClickListener cancelListener
    ) {
        final Alerter alerter = new Alerter(context, title);
        // The dialog is shown at once; the returned Alerter lets callers fetch the dialog or
        // attach tracking info afterwards.
        alerter.showAlert(new Placeholder(), msg, ntSdkTagListener, confirmText, confirmListener, cancelText, cancelListener);
        return alerter;
    }

    public static Alerter showSimpleDialog(Context context, String title, String msg, String confirmText,
                                    final DialogInterface.OnClickListener confirmListener) {
        final Alerter alerter = new Alerter(context, title);
        // Null cancel text hides the cancel button and the divider, so only the confirm button
        // shows (or none, if confirmText is also null).
        alerter.showAlert(new Placeholder(), msg, null, confirmText, confirmListener, null, null);
        return alerter;
    }

    public final void showAlert(final Placeholder placeholder, final String messageText, final NtSdkTagParser.OnSpanClickListener ntSdkTagListener, String confirmText, final DialogInterface.OnClickListener positiveListener, String cancelText, final DialogInterface.OnClickListener negativeListener) {
        // The do/while(false) lets every failed check or caught exception break to the listener
        // fallback below, while success returns right after the try block.
        do {
            if (TextUtils.isEmpty(messageText)) {
                break;
            }
            if (null == this.context) {
                break;
            }
            if (this.context instanceof Activity && AasUtils.isActivityGone((Activity) this.context)){
                break;
            }
            try {
                PluginAlertDialog alertDialog = new PluginAlertDialog(this.context);
                // requestFeature has to come before any content is added, so it runs ahead of
                // show() and setContentView().
                alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog = alertDialog;
                alertDialog.setOnDismissListener(new AlerterDismissListener(this));
                alertDialog.show();
                // Acts only on HarmonyOS, where it posts a layout request once the window exists.
                relayoutDialogLogged(alertDialog);

                SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
                PluginManagerProxy.getInstance("Anti-Addiction").playSound(2);
                // A transparent window background lets the layout's own background show, and
                // setCancelable(false) stops the back key from dismissing, which leaves the
                // buttons as the way out.
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.getWindow().setGravity(Gravity.CENTER);
                alertDialog.setCancelable(false);
                alertDialog.setContentView(R.layout.noah_game__aas_dialog);

                TextView titleTV = (TextView) alertDialog.findViewById(R.id.noah_game__aas_alert_title);
                // A null or empty title hides the title view entirely.
                if (TextUtils.isEmpty(this.title)) {
                    titleTV.setVisibility(View.GONE);
                } else {
                    titleTV.setText(this.title);
                    titleTV.setVisibility(View.VISIBLE);
                }

                TextView infoTV = (TextView) alertDialog.findViewById(R.id.noah_game__aas_alert_message);
                // Scrolling movement lets a long message scroll inside the text view instead of
                // being cut off.
                infoTV.setMovementMethod(new ScrollingMovementMethod());
                NtSdkTagParser.RichTextView richTextView = new NtSdkTagParser.RichTextView(infoTV, ntSdkTagListener);
                // The message is parsed for the SDK's tags and rendered into infoTV; replace2H22
                // returns a NullColorReplacement, whose replace2Color gives null for every color
                // attribute.
                NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(messageText), NtSdkColorReplaceFactory.replace2H22(this.context), richTextView);

                Button buttonConfirm = (Button) alertDialog.findViewById(R.id.noah_game__aas_confirm);
                Button buttonCancel = (Button) alertDialog.findViewById(R.id.noah_game__aas_cancel);
                buttonConfirm.setBackgroundTintMode(PorterDuff.Mode.DST_IN);
                buttonCancel.setBackgroundTintMode(PorterDuff.Mode.DST_IN);

                // Only a null label hides a button; an empty string still shows a blank, clickable
                // button.
                if (null != confirmText) {
                    buttonConfirm.setText(confirmText);
                    buttonConfirm.setOnClickListener(new PositiveClickListener(this, positiveListener, alertDialog));
                } else {
                    buttonConfirm.setVisibility(View.GONE);
                    alertDialog.findViewById(R.id.noah_game__aas_btn_divider).setVisibility(View.GONE);
                }

                if (null != cancelText) {
                    buttonCancel.setText(cancelText);
                    buttonCancel.setOnClickListener(new NegativeClickListener(this, negativeListener, alertDialog));
                } else {
                    buttonCancel.setVisibility(View.GONE);
                    alertDialog.findViewById(R.id.noah_game__aas_btn_divider).setVisibility(View.GONE);
                }

                // The divider is hidden again if either label is null, so it stays visible only
                // when both buttons are shown.
                final View btnDivider = alertDialog.findViewById(R.id.noah_game__aas_btn_divider);
                if (null == confirmText) {
                    btnDivider.setVisibility(View.GONE);
                } else {
                    if (null == cancelText) {
                        btnDivider.setVisibility(View.GONE);
                    }
                }

            } catch (WindowManager.BadTokenException ex) {
                // Each failure is logged and then falls through to the listener fallback; dialog
                // may already be assigned by this point.
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "alert failed"));
                AasLog.logger.logStackTrace(ex);
                break;
            } catch (IllegalArgumentException e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "alert failed"));
                AasLog.logger.logStackTrace(e);
                break;
            } catch (Exception e) {
                AasLog.logger.w(AasLog.formatLog("AAS-UI", "alert failed"));
                AasLog.logger.logStackTrace(e);
                break;
            }

            // Success returns here, so the fallback below runs only when no dialog was shown.
            return;
        } while (false);

        // The fallback prefers cancel over confirm and passes a null DialogInterface, so listeners
        // must cope with null; for example, showSimpleDialog with an empty msg calls
        // confirmListener(null, BUTTON_POSITIVE).
        if (null != negativeListener) {
            negativeListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        } else if (null != positiveListener) {
            positiveListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
    }

    public static void relayoutDialogLogged(PluginAlertDialog dlg) {
        // The relayout is requested only on HarmonyOS; on other systems the call just logs.
        boolean isHarmonyOs = AasUtils.isHarmonyOs();
        if (isHarmonyOs) {
            AasLog.logger.d(AasLog.formatLog("AAS-UI", "requestLayout is called"));
            relayoutDialog(dlg);
        } else {
            AasLog.logger.d(AasLog.formatLog("AAS-UI", "requestLayout is not called"));
        }
    }

    public static void relayoutDialog(PluginAlertDialog dialog) {
        // Captured for the posted Runnable, which reads the window again because it runs later.
        final Dialog dialogRef = dialog;
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Posting to the decor view defers requestLayout until that view's message queue runs it,
        // after the current show() pass has finished.
        View decorView = window.getDecorView();

        // 延迟执行
        decorView.post(
                new Runnable() {
                    @Override
                    public void run() {

                        Window w = dialogRef.getWindow();
                        // 确保 Window 对象存在
                        if (w == null) {
                            return;
                        }

                        View decorView = w.getDecorView();
                        // 通知系统重新测量和布局
                        decorView.requestLayout();
                    }
                }
        );
    }

    /**
     * Null until showAlert constructs a dialog.
     */
    public Dialog obtainDialog() {
        return dialog;
    }

    /**
     * @param autoDismissOnClick 点击按钮后是否自动dismiss,默认true
     */
    public Alerter setAutoDismissOnClick(final boolean autoDismissOnClick) {
        this.autoDismissOnClick = autoDismissOnClick;
        return this;
    }

    /**
     * 设置dialog类型和额外信息
     * @param page  dialog类型
     * @param category  类型
     * @param extra 额外参数
     */
    public Alerter setDialogTrackInfo(final String page, final String category, final String extra) {
        this.trackPage = page;
        this.trackCategory = category;
        this.trackExtra = extra;
        // The page switch is logged only if a dialog already exists; called before showAlert, this
        // just stores the values. The static helpers show first, so chaining after them logs.
        if (null != dialog) {
            Tracker.getInstance().logPageSwitch(context, trackPage);
        }
        return this;
    }

    /**
     * Show full screen.
     * 全屏. Please always remember to call {@link #setFullScreen(Window, boolean)} with false to set back.
     */
    public static void setFullScreen(Window w, boolean fullScreen) {
        if (null == w) {
            return;
        }

        // On API 28 and above, short-edges cutout mode lets the window extend into the display
        // cutout. The false branch restores the default mode and shows the navigation bar, so the
        // two calls should be paired.
        if (fullScreen) {
            // Android P 及以上允许内容延伸到刘海区域
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = w.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                w.setAttributes(attributes);
            }
            AasUtils.hideNavigationBar(w);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = w.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                w.setAttributes(attributes);
            }
            showNavigationBar(w);
        }
    }

    public static void showNavigationBar(Window window) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag set on the decor view,
        // not just the navigation one.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

}
