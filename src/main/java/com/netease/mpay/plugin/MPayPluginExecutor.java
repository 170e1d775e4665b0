/*
 * Describes an outside handler: whether it can run, which action it serves, how it runs and what
 * extra data it gives.
 */
package com.netease.mpay.plugin;

/**
 * An outside implementation of one action, registered with MPayBridge.
 */
public interface MPayPluginExecutor {
    boolean isSupport();

    Action getAction();

    void execute(String text, Callback callback);

    String getExtraDataSync(String name);
}
