/*
 * Builds and shows the anti-addiction alert: the title is parsed for tags and becomes the
 * scrollable message, and one confirm button is labelled from the plugin's string resource. When
 * the activity is gone, the title is empty or the confirm text is empty, create shows nothing and
 * calls the confirm listener at once with a null view. Otherwise the shown dialog is stored on the
 * returned AasAlert and DialogDismissListener clears that reference on dismiss.
 * ConfirmClickListener2 logs the click, dismisses the dialog and then runs the confirm listener.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.EmptySpanClickListener;
import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.aas.R;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public final class AasAlert {

    public final Activity activity;
    /**
     * Used both as the message text and as the page name in the click logs.
     */
    public String title;
    public final View.OnClickListener confirmListener;
    /**
     * Passed as the extra value of the confirm click log; it stays null unless a caller assigns
     * it.
     */
    public String confirmEvent;
    /**
     * Null when create returned early, and again after dismissal, so code reading it must check
     * for null.
     */
    public PluginAlertDialog dialog;

    public AasAlert(Activity activity, String title, EmptySpanClickListener listener, String confirmText,
                    View.OnClickListener confirmListener) {
        this.activity = activity;
        this.title = title;
        this.confirmListener = confirmListener;
    }

    public static AasAlert create(Activity activity, String title, EmptySpanClickListener listener, View.OnClickListener listener2) {
        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
        String confirmText = PluginManagerProxy.getInstance("Anti-Addiction").getString(activity, R.string.noah_game__aas_i_know);
        AasAlert aasAlert = new AasAlert(activity, title, listener, confirmText, listener2);
        // The last test reduces to an empty confirm text, because TextUtils.isEmpty(null) is true.
        if (AasUtils.isActivityGone(activity) || TextUtils.isEmpty(title)
            || (TextUtils.isEmpty(confirmText) && TextUtils.isEmpty(null))) {
            // Confirm listeners must accept a null view, since this early path passes none.
            listener2.onClick(null);
            return aasAlert;
        }
        final PluginAlertDialog dialog = new PluginAlertDialog(activity, R.style.NoahGameAAS_Dialog);
        // A transparent window background leaves the inflated layout to draw the dialog's own
        // background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // requestFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.noah_game__aas_dialog);
        dialog.show();
        aasAlert.dialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(aasAlert));

        dialog.setCancelable(false);
        TextView tvMessage = dialog.findViewById(R.id.noah_game__aas_alert_message);
        tvMessage.setMovementMethod(new ScrollingMovementMethod());
        // Tags in the message become clickable spans, but the no-op listener makes tapping them do
        // nothing.
        final NtSdkTagParser.RichTextView span = new NtSdkTagParser.RichTextView(tvMessage, new NoOpSpanClickListener(aasAlert));
        NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(title),
            NtSdkColorReplaceFactory.replace2H22(activity), span);

        Button confirm = dialog.findViewById(R.id.noah_game__aas_confirm);
        Button cancel = dialog.findViewById(R.id.noah_game__aas_cancel);
        View btnDivider = dialog.findViewById(R.id.noah_game__aas_btn_divider);
        confirm.setBackgroundTintMode(PorterDuff.Mode.DST_IN);
        cancel.setBackgroundTintMode(PorterDuff.Mode.DST_IN);
        if (TextUtils.isEmpty(confirmText)) {
            confirm.setVisibility(View.GONE);
            btnDivider.setVisibility(View.GONE);
        } else {
            confirm.setText(confirmText);
            confirm.setOnClickListener(new ConfirmClickListener2(aasAlert, dialog));
        }
        // TextUtils.isEmpty(null) is true, so the cancel button and the divider are hidden on
        // every call.
        if (TextUtils.isEmpty(null)) {
            cancel.setVisibility(View.GONE);
            btnDivider.setVisibility(View.GONE);
        } else {
            cancel.setText(null);
            cancel.setOnClickListener(new CancelClickListener(aasAlert, dialog));
        }
        return aasAlert;
    }
}
