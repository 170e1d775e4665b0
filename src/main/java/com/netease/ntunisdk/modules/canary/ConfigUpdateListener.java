/*
 * A listener pair: one call on success, and one call with a message on failure.
 */
package com.netease.ntunisdk.modules.canary;

/**
 * Told on the main thread when a config fetch has ended.
 */
public interface ConfigUpdateListener {

    void onConfigUpdated();

    void onConfigUpdateFailed(String message);
}
