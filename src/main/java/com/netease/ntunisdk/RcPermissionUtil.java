/*
 * Posts permission requests and denial hints through the caller's handler, so each runs later on
 * that handler's thread and not at call time. toReqPermission ends either in
 * ActivityCompat.requestPermissions or, for a finishing activity, in onDeny. showFailureHint
 * builds a long toast from a string resource looked up by name.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Arrays;

/**
 * Runtime permissions of the read-contacts plug-in: asks for them on the main thread (the answer
 * reaches the plug-in's sdkOnRequestPermissionsResult through the host), and tells the player when
 * they were refused.
 */
public class RcPermissionUtil {
    private static final String TAG = "RcPermissionUtil";

    public interface OnDenyCallback {
        void onDeny();
    }

    /** Asks for the permissions; onDeny runs when the activity can no longer ask. */
    public static void toReqPermission(final Activity activity, Handler handler, final int requestCode,
                                       final String[] permissions, final OnDenyCallback onDeny) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the posted task runs, so an activity that began finishing after the
                // call is still caught.
                if (activity.isFinishing()) {
                    UniSdkUtils.w(TAG, "activity finishing, cannot ask " + Arrays.toString(permissions));
                    // onDeny may be null; a finishing activity then only logs the warning and
                    // drops the request.
                    if (onDeny != null) {
                        onDeny.onDeny();
                    }
                    return;
                }
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        });
    }

    /** Shows a hint that the permissions were refused and can be allowed in the settings. */
    public static void showFailureHint(final Activity activity, Handler handler, final String channel, final String[] permissions) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                UniSdkUtils.i(TAG, channel + ": permission denied " + Arrays.toString(permissions));
                // The lookup by name lets this code run when the host lacks rc_permission_denied;
                // getIdentifier then returns 0.
                int id = activity.getResources().getIdentifier("rc_permission_denied", "string", activity.getPackageName());
                String names = Arrays.toString(permissions);
                // With the resource, the permission list fills its format argument, e.g.
                // "[android.permission.READ_CONTACTS]"; without it the bare list is the whole
                // text.
                String text = id == 0 ? names : activity.getString(id, names);
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
