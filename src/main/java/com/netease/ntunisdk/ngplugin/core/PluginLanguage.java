/*
 * Wraps an optional Locale; SkinUtils uses its language to choose a font folder.
 */
package com.netease.ntunisdk.ngplugin.core;

import java.util.Locale;

/**
 * The language a plugin shows; null keeps the device's.
 */
public final class PluginLanguage {
    private final Locale locale;

    public PluginLanguage(Locale locale) {
        this.locale = locale;
    }

    public Locale getPluginLocale() {
        return locale;
    }
}
