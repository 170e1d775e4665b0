/*
 * Finishes a hotfix: it clears the cache, writes a cleanup marker, reports the result to the game
 * through the SDK, and then restarts or exits the process. runSync does this on the caller's
 * thread and runInBackground on a new thread; both delegate to handleHotfixResult.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.unifix_hotfix_library.util.CacheCleaner;

import org.json.JSONObject;

/**
 * 统一处理热修复执行后的收尾逻辑，包括：写入清理标记、通知游戏、重启或退出进程。
 */
public class HotfixRunner {

    /**
     * 在当前线程同步执行热修复后处理。
     */
    public static void runSync(final Context context, final JSONObject reportBody,
                               final SdkBase sdk, final boolean fullApply,
                               final boolean allowRestart) {
        handleHotfixResult(context, reportBody, sdk, fullApply, allowRestart);
    }

    /**
     * 在后台线程中执行热修复后处理。
     */
    public static void runInBackground(final Context context, final JSONObject reportBody,
                                       final SdkBase sdk, final boolean fullApply,
                                       final boolean allowRestart) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleHotfixResult(context, reportBody, sdk, fullApply, allowRestart);
            }
        }).start();
    }

    public static void handleHotfixResult(Context context, JSONObject reportBody,
                                          SdkBase sdk, boolean fullApply,
                                          boolean allowRestart) {
        try {
            // The marker is written whether or not clearing succeeded, and the clear result is
            // reported under the key result.
            boolean cleanResult = CacheCleaner.clearAll(context);
            CacheCleaner.createCleanupMarker(context);
            reportBody.put("result", cleanResult);

            sdk.extendFuncCall(reportBody.toString());
            // A restart is preferred when it is allowed and possible. Otherwise allowRestart or
            // fullApply on its own exits the process, and with both false the process keeps
            // running.
            if (allowRestart && UniFixUtils.canRestartApplication(context)) {
                UniFixUtils.restartApplication(context);
            } else if (allowRestart || fullApply) {
                UniFixUtils.exitProcess(context);
            }
        } catch (Throwable t) {
            if (UniFixLog.enabled) {
                t.printStackTrace();
            }
        }
    }
}
