/*
 * Pairs a plugin key with an optional dynamic-text key; both are fixed by the constructor for the
 * object's whole life.
 */
package com.netease.ntunisdk.ngplugin.common;

/**
 * Names the plugin that an activity or dialog belongs to; a handler made by registerDynamic also
 * carries the key of the plugin's dynamic texts.
 */
public class PluginHandler {
    private final String pluginKey;
    private final String urlKey;

    public PluginHandler(String pluginKey) {
        this(pluginKey, null);
    }

    public PluginHandler(String pluginKey, String urlKey) {
        this.pluginKey = pluginKey;
        this.urlKey = urlKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getUrlKey() {
        return urlKey;
    }

    /**
     * A handler built with the one-argument constructor has a null urlKey, so it reports false.
     */
    public boolean isDynamicRegister() {
        return urlKey != null;
    }
}
