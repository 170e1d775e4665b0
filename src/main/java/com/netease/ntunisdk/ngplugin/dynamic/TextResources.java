/*
 * Overrides only getText over the given assets. While dynamic text is enabled, a text whose host
 * entry name is in TextCache comes from the cache, and every other lookup uses these resources as
 * they were built.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The host's resources with dynamic texts: while enabled, a text whose entry name TextCache holds
 * is taken from there.
 */
public class TextResources extends Resources {
    private final Resources host;
    private volatile boolean enableDynamicText;

    public TextResources(AssetManager assets, DisplayMetrics metrics, Configuration config, Resources host,
                         boolean enableDynamicText) {
        super(assets, metrics, config);
        this.host = host;
        this.enableDynamicText = enableDynamicText;
    }

    public void setEnableDynamicText(boolean enableDynamicText) {
        this.enableDynamicText = enableDynamicText;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        if (enableDynamicText) {
            // The entry name comes from host, not from this object, so ids are treated as host
            // ids; an id that host cannot name throws NotFoundException here.
            String text = TextCache.getInstance().textHashMap.get(host.getResourceEntryName(id));
            if (text != null) {
                return text;
            }
        }
        // When dynamic text is off, or nothing is cached for the name, the text is read from this
        // object's own assets.
        return super.getText(id);
    }
}
