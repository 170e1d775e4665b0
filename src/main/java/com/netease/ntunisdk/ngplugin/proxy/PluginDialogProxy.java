/*
 * Base class for plugin dialogs built with a theme; each subclass must say which plugin, and
 * optionally which dynamic texts, it belongs to.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Dialog;
import android.content.Context;

import com.netease.ntunisdk.ngplugin.common.PluginHandler;

/**
 * A dialog of a plugin; getPluginHandler names the plugin.
 */
public abstract class PluginDialogProxy extends Dialog {

    public PluginDialogProxy(Context context, int themeResId) {
        super(context, themeResId);
    }

    public abstract PluginHandler getPluginHandler();
}
