/*
 * Builds a view inside the activity's decor view instead of a system Toast, so the toast belongs
 * to that window. show inflates and attaches the view and schedules dismiss on the view itself.
 * dismiss detaches the view, and it may run early or more than once.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.ntunisdk.aas.AASConfig;
import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.R;

/**
 * One countdown toast: the server's message in layout noah_game__aas_countdown_toast, laid over the
 * top of the activity's window marginPx below its edge for AASConfig.TOAST_DURATION_TIME ms.
 */
public final class CountdownToastContent {
    public final CountdownInfo info;
    public final int marginPx;
    public final String message;
    /**
     * Non-null only between show and dismiss.
     */
    public View view;

    public CountdownToastContent(CountdownInfo info, int marginPx, String message) {
        this.info = info;
        this.marginPx = marginPx;
        this.message = message;
    }

    /**
     * Returns false when the activity is gone. Runs on the UI thread.
     */
    public boolean show() {
        final Activity activity = info.activity;
        // Checked first, so nothing is inflated for a finished or destroyed activity; the caller
        // learns this from the false result.
        if (AasUtils.isActivityGone(activity)) {
            return false;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor view is passed as parent only for the layout params, with attachToRoot false,
        // so the addView below sets the gravity and the margin.
        view = activity.getLayoutInflater().inflate(R.layout.noah_game__aas_countdown_toast, decor, false);
        TextView text = view.findViewById(R.id.noah_game__aas_left_time_today);
        // Tags in the message become styled, clickable spans, with colors that go through the
        // activity's replacement first.
        NtSdkTagParser.setNtSdkStrings2TextView(NtSdkTagParser.parseNtSdkTags(message),
            NtSdkColorReplaceFactory.replace2H22(activity), text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // The margin is in pixels and is measured from the top of the decor view, which includes
        // the status bar area.
        params.topMargin = marginPx;
        decor.addView(view, params);
        // Posted on the view, so the delay runs on the UI thread without a separate handler.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, AASConfig.TOAST_DURATION_TIME);
        return true;
    }

    public void dismiss() {
        // A second call finds view null and does nothing; the parent check also covers a view that
        // was never attached.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
