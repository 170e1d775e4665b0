/*
 * Callback given the current and maximum progress on every change.
 */
package com.netease.ntunisdk.unifix.listener;

/**
 * Hears each change of a UniFixProgressBar's progress.
 */
public interface UFProgressBarListener {
    void onProgressChange(int current, int max);
}
