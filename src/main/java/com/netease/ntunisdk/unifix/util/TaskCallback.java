/*
 * Callback with one no-argument method, called when a task has completed.
 */
package com.netease.ntunisdk.unifix.util;

public interface TaskCallback {
    void onComplete();
}
