/*
 * Reports whether the app's most recent process exits were all crashes, using the platform
 * exit-history API available from Android R. The caller passes how many exits to inspect.
 * CONFIRMED means every inspected exit was a Java or native crash, and NOT_CONFIRMED means at
 * least one was something else. UNKNOWN covers a non-positive count, an older OS, a null context,
 * a missing service, too little history or any thrown error.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.List;

public final class AppExitReasonChecker {

    public static final String TAG = "AppExitReasonChecker";

    public static final int RESULT_CONFIRMED = 1;

    public static final int RESULT_NOT_CONFIRMED = 2;

    public static final int RESULT_UNKNOWN = 3;

    /**
     * 检查最近 N 次进程退出原因是否一致为 CRASH 或 CRASH_NATIVE
     */
    public static int checkLastExitReasons(Context context, int maxCheckCount) {
        if (maxCheckCount <= 0) {
            LogUtil.w(TAG, "checkLastExitReasons -> invalid maxTimes: " + maxCheckCount);
            return RESULT_UNKNOWN;
        }

        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.R) {
            LogUtil.i(TAG, "checkLastExitReasons -> unsupported api: " + sdk);
            return RESULT_UNKNOWN;
        }

        if (context == null) {
            LogUtil.w(TAG, "checkLastExitReasons -> context is null");
            return RESULT_UNKNOWN;
        }

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                LogUtil.w(TAG, "checkLastExitReasons -> ActivityManager is null");
                return RESULT_UNKNOWN;
            }

            String pkg = context.getPackageName();
            // A pid of 0 requests records for every process of this package, capped at
            // maxCheckCount entries.
            List<ApplicationExitInfo> history = am.getHistoricalProcessExitReasons( pkg, 0, maxCheckCount);
            // Too little history yields UNKNOWN rather than a verdict on partial data; for
            // example, asking for 3 when only 2 exits are recorded.
            if (history.size() < maxCheckCount) {
                LogUtil.w(TAG, "checkLastExitReasons -> history not enough: " + history.size());
                return RESULT_UNKNOWN;
            }

            boolean allMatch = true;

            // There is no early break, so every index is logged; for example, reasons CRASH,
            // CRASH_NATIVE, ANR with a count of 3 give NOT_CONFIRMED.
            for (int i = 0; i < maxCheckCount; i++) {
                int reason = history.get(i).getReason();
                LogUtil.i(TAG, "checkLastExitReasons -> index: " + i + ", reason: " + reason);
                if (reason != ApplicationExitInfo.REASON_CRASH
                        && reason != ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    allMatch = false;
                }
            }

            return allMatch ? RESULT_CONFIRMED : RESULT_NOT_CONFIRMED;

        } catch (Throwable t) {
            LogUtil.w(TAG, "checkLastExitReasons -> failed: " + t);
            return RESULT_UNKNOWN;
        }
    }
}
