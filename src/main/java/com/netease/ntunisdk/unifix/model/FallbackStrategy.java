/*
 * Plain holder for three failure scenes: download failure, merge failure and crash on start. Each
 * scene has a count threshold and an action code. The fields start at 0 and are set one by one
 * through the setters. isValid accepts the strategy only when every threshold is positive and
 * every action is a known code.
 */
package com.netease.ntunisdk.unifix.model;

public class FallbackStrategy {
    /**
     * The only action codes isValidAction accepts. Any other value, including the default 0, makes
     * the whole strategy invalid.
     */
    public static final int ACTION_BROWSER_DOWNLOAD = 1;
    public static final int ACTION_IN_APP_DOWNLOAD = 2;

    private int downloadFailedThreshold;
    private int downloadFailedAction;
    private int mergeFailedThreshold;
    private int mergeFailedAction;
    private int crashOnStartThreshold;
    private int crashOnStartAction;

    public int getCrashOnStartAction() {
        return crashOnStartAction;
    }

    public int getCrashOnStartThreshold() {
        return crashOnStartThreshold;
    }

    public int getDownloadFailedAction() {
        return downloadFailedAction;
    }

    public int getDownloadFailedThreshold() {
        return downloadFailedThreshold;
    }

    public int getMergeFailedAction() {
        return mergeFailedAction;
    }

    public int getMergeFailedThreshold() {
        return mergeFailedThreshold;
    }

    /**
     * All six checks must pass. Thresholds 3, 3, 2 with actions 1, 2, 1 are valid, but a single
     * threshold or action of 0 fails the whole strategy.
     */
    public boolean isValid() {
        return downloadFailedThreshold > 0
                && mergeFailedThreshold > 0
                && crashOnStartThreshold > 0
                && isValidAction(downloadFailedAction)
                && isValidAction(mergeFailedAction)
                && isValidAction(crashOnStartAction);
    }

    public void setCrashOnStartAction(int crashOnStartAction) {
        this.crashOnStartAction = crashOnStartAction;
    }

    public void setCrashOnStartThreshold(int crashOnStartThreshold) {
        this.crashOnStartThreshold = crashOnStartThreshold;
    }

    public void setDownloadFailedAction(int downloadFailedAction) {
        this.downloadFailedAction = downloadFailedAction;
    }

    public void setDownloadFailedThreshold(int downloadFailedThreshold) {
        this.downloadFailedThreshold = downloadFailedThreshold;
    }

    public void setMergeFailedAction(int mergeFailedAction) {
        this.mergeFailedAction = mergeFailedAction;
    }

    public void setMergeFailedThreshold(int mergeFailedThreshold) {
        this.mergeFailedThreshold = mergeFailedThreshold;
    }

    private static boolean isValidAction(int action) {
        return action == ACTION_BROWSER_DOWNLOAD || action == ACTION_IN_APP_DOWNLOAD;
    }
}
