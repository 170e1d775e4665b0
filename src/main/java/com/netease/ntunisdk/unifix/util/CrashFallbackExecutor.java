/*
 * Chooses between the browser fallback dialog and ending the update round, based on the host
 * Activity and on FallbackConfig's strategy and download.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

import com.netease.ntunisdk.unifix.model.FallbackConfig;

/**
 * The crash-on-start fallback (query code 19, scene 3): after repeated launch crashes the player is
 * offered the full package in the browser (PreUpdateFallbackExecutor's dialog).
 */
public class CrashFallbackExecutor {
    public static final String TAG = "CrashFallbackExecutor";
    public static final int SCENE_CRASH_ON_START = 3;

    /**
     * @param canResume FallbackPolicyExecutor.canResumeGame(false) of the caller. When the
     *                     dialog cannot be offered (no host, strategy or download URL) the round
     *                     ends so that the game goes on.
     */
    public static void execute(Activity activity, boolean canResume) {
        UniFixLog.info(TAG, "execute: canResume=" + canResume);
        FallbackConfig config = FallbackConfig.getInstance();
        // Any one of the three missing is enough to skip the dialog. canResume is only logged
        // here; it plays no part in this choice.
        if (activity == null || !config.hasFallbackStrategy() || !config.hasFallbackDownload()) {
            UniFixLog.error(TAG, "execute: no host or no fallback download, end the round");
            // Ending the round is the only way out on this path, so the caller is never left
            // waiting on a dialog that was not shown.
            FallbackPolicyExecutor.notifyResumeGameUpdateFinished();
            return;
        }
        PreUpdateFallbackExecutor.executePreUpdateBrowserFallback(activity, SCENE_CRASH_ON_START);
    }
}
