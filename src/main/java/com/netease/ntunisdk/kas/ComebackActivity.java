/*
 * A trampoline activity with no screen of its own: onCreate relaunches the package's launcher
 * entry and finishes at once.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The target of the keep-alive notification: brings the app's task back to the front through its
 * launch intent, then finishes.
 */
public class ComebackActivity extends Activity {
    private static final String TAG = "ComebackActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns null when the package declares no launcher activity, and that case is only
        // logged.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // NEW_TASK with RESET_TASK_IF_NEEDED brings the app's existing task to the front
            // rather than stacking a new copy on top of this activity.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        } else {
            Log.w(TAG, "no launch intent");
        }
        // Runs in both branches, so this activity never stays on screen.
        finish();
    }
}
