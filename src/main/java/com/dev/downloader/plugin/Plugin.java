/*
 * Checks availability lazily, once per instance, with double-checked locking on the volatile
 * state.
 */
package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;

/**
 * An optional library the downloader can use when it is present; check() looks once, on the
 * first ready().
 */
public abstract class Plugin {
    protected volatile PluginState state;

    protected abstract void check();

    public boolean ready() {
        if (state == null) {
            synchronized (this) {
                if (state == null) {
                    // check() must set state; if it leaves it null, every later ready() runs
                    // check() again under the lock.
                    check();
                }
            }
        }
        return PluginState.Ready == state;
    }
}
