/*
 * Looks up the plugin's skin resources on every call, so a change to the skin switch takes effect
 * without a new context.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.netease.ntunisdk.ngplugin.PluginManager;

/**
 * A context whose resources are the plugin's skin while it is applied.
 */
public final class SkinContext extends ContextWrapper {
    private final String pluginKey;

    public SkinContext(Context base, String pluginKey) {
        super(base);
        this.pluginKey = pluginKey;
    }

    @Override
    public Resources getResources() {
        PluginManager manager = PluginManager.getInstance(pluginKey);
        Resources skin = manager.getApplySkin() ? manager.getSkinManager().getResources() : null;
        // With no applied skin, or no skin resources, the base context's resources are used.
        return skin != null ? skin : super.getResources();
    }

    @Override
    public AssetManager getAssets() {
        // Assets follow getResources, so skin assets always come with skin resources.
        return getResources().getAssets();
    }
}
