/*
 * A single no-argument notice that a plugin's setup has finished.
 */
package com.netease.ntunisdk.ngplugin.common;

/**
 * Told once a plugin's skin has been loaded, or left off.
 */
public interface PluginCallback {
    void onFinish();
}
