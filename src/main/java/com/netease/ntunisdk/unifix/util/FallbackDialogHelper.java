/*
 * Touches the progress panel of UniFixPatchActivity only. For any other Activity, a null one, or a
 * panel not yet created, both methods do nothing.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

import com.netease.ntunisdk.unifix.UniFixPatchActivity;

/**
 * The update screen's progress panel while a fallback runs (UniFixPatchActivity only; other hosts
 * have none).
 */
public class FallbackDialogHelper {

    /** Closes the panel's progress dialog. */
    public static void dismiss(Activity activity) {
        if (activity instanceof UniFixPatchActivity && ((UniFixPatchActivity) activity).progressUtil != null) {
            ((UniFixPatchActivity) activity).progressUtil.dismiss();
        }
    }

    /** Shows why the download stopped: with fault tolerance the game goes on, else it exits. */
    public static void update(Activity activity, boolean faultTolerance) {
        if (activity instanceof UniFixPatchActivity && ((UniFixPatchActivity) activity).progressUtil != null) {
            // The text is looked up by name in the app's resources. A missing string gives "" and
            // the panel shows empty content.
            String text = ResourceUtil.getStringSafe(activity, faultTolerance
                    ? "unifix_alert_dialog_info_download_fail" : "unifix_alert_dialog_info_download_fail_exit", 1);
            ((UniFixPatchActivity) activity).progressUtil.updateContent(text);
        }
    }
}
