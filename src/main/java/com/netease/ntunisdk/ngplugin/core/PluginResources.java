/*
 * Resolves each resource request made with a host id in three tiers: dynamic text first, for
 * getText only, then the skin package's matching entry, then the host's own value. Matching goes
 * by name and type: the host id becomes an entry name such as "title" of type "string", and
 * getIdentifier looks that name up in skinPackage through the skin AssetManager passed to the
 * superclass. Both switches are volatile, so they can be changed at runtime without building a new
 * object.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.dynamic.TextCache;

/**
 * A skin package's resources, asked with the host's ids. While the skin is applied, a host id is
 * looked up by its entry name and type in the skin package and the skin's value is used when it has
 * one; otherwise the host's. Dynamic texts (TextCache) win over both while enabled.
 */
public class PluginResources extends Resources {
    private final Resources host;
    private final String skinPackage;
    private volatile boolean applySkin;
    private volatile boolean enableDynamicText;

    public PluginResources(Resources host, AssetManager skinAssets, DisplayMetrics metrics, Configuration config,
                           String skinPackage, boolean applySkin, boolean enableDynamicText) {
        super(skinAssets, metrics, config);
        this.host = host;
        this.skinPackage = skinPackage;
        this.applySkin = applySkin;
        this.enableDynamicText = enableDynamicText;
    }

    public void setApplySkin(boolean applySkin) {
        this.applySkin = applySkin;
    }

    public void setEnableDynamicText(boolean enableDynamicText) {
        this.enableDynamicText = enableDynamicText;
    }

    /**
     * Goes through getText, so dynamic and skin texts apply here; toString drops any styling
     * spans.
     */
    public String getHandleString(int id) {
        return getText(id).toString();
    }

    public String getHandleString(int id, Object... formatArgs) {
        // The text that is looked up becomes the format pattern, so a skin or dynamic text must
        // keep the host's placeholders, or String.format can throw on a missing argument.
        return String.format(getHandleString(id), formatArgs);
    }

    /** The skin's id for a host id, or 0. */
    private int skinId(int id) {
        // Returning 0 makes every getter fall back to the host.
        if (!applySkin) {
            return 0;
        }
        try {
            // A host id with no entry name throws NotFoundException, which is caught below;
            // getIdentifier itself returns 0 when the skin has no entry of that name and type.
            return getIdentifier(host.getResourceEntryName(id), host.getResourceTypeName(id), skinPackage);
        } catch (NotFoundException e) {
            return 0;
        }
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        if (enableDynamicText) {
            // The key is the entry name alone, so a dynamic text overrides the string of the same
            // name in any package; an id the host cannot name throws here, before the skin step.
            String text = TextCache.getInstance().textHashMap.get(host.getResourceEntryName(id));
            if (text != null) {
                return text;
            }
        }
        int skin = skinId(id);
        // super reads from the skin AssetManager, so only a skin id is valid there; a host id must
        // go to host.
        return skin != 0 ? super.getText(skin) : host.getText(id);
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        // Every remaining getter makes the same skin-then-host choice; for example, a skin dimen
        // with the host dimen's name replaces the host's size.
        int skin = skinId(id);
        return skin != 0 ? super.getColor(skin, theme) : host.getColor(id, theme);
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getColorStateList(skin, theme) : host.getColorStateList(id, theme);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getDrawable(skin, theme) : host.getDrawable(id, theme);
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getDimension(skin) : host.getDimension(id);
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getDimensionPixelSize(skin) : host.getDimensionPixelSize(id);
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getDimensionPixelOffset(skin) : host.getDimensionPixelOffset(id);
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getBoolean(skin) : host.getBoolean(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getInteger(skin) : host.getInteger(id);
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        int skin = skinId(id);
        return skin != 0 ? super.getLayout(skin) : host.getLayout(id);
    }
}
