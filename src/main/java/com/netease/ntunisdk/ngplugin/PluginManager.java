/*
 * Keeps one instance per plugin key for the whole process, and each instance owns a SkinManager
 * built from that key. getApplySkin only asks that SkinManager, so other classes reach a plugin's
 * skin state through getInstance(key).
 */
package com.netease.ntunisdk.ngplugin;

import com.netease.ntunisdk.ngplugin.skin.SkinManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per plugin key: the plugin's skin manager.
 */
public final class PluginManager {
    private static final Map<String, PluginManager> managers = new ConcurrentHashMap<>();

    private final SkinManager skinManager;

    private PluginManager(String pluginKey) {
        skinManager = new SkinManager(pluginKey);
    }

    public static PluginManager getInstance(String pluginKey) {
        // A null key maps to the empty string, so null and "" share one instance;
        // ConcurrentHashMap cannot hold a null key anyway.
        String key = pluginKey == null ? "" : pluginKey;
        PluginManager manager = managers.get(key);
        if (manager == null) {
            // The second get inside the lock stops two threads that both missed the first lookup
            // from creating two managers for the same key.
            synchronized (managers) {
                manager = managers.get(key);
                if (manager == null) {
                    manager = new PluginManager(key);
                    managers.put(key, manager);
                }
            }
        }
        return manager;
    }

    public boolean getApplySkin() {
        return skinManager.getApplySkin();
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }
}
