/*
 * Keeps one shared instance that records whether a skin is applied, plus static lookups for
 * styles, colours, strings and the plug-in handler named "mpay". Colours come from the application
 * context held by SdkContext, while strings come from the context the caller passes.
 */
package com.netease.mpay;

import android.content.Context;

import com.netease.mpay.runtime.SdkContext;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;

/**
 * The look of the module's pages: their styles (resolveStyle), the dialogs' display mode and,
 * when a skin is applied, its colours.
 */
public class ThemeManager {
    private static final ThemeManager sInstance = new ThemeManager();
    private static final PluginHandler PLUGIN_HANDLER = new PluginHandler("mpay");
    private static int sDisplayMode;
    /**
     * Starts false; getApplySkin reports it.
     */
    private boolean applySkin;

    public static ThemeManager getInstance() {
        return sInstance;
    }

    public boolean getApplySkin() {
        return applySkin;
    }

    /** The style to use for a style of the module; the module's own without a skin. */
    public static int resolveStyle(int style) {
        // Returns the style id unchanged, so callers get the module's own style.
        return style;
    }

    public static void setDisplayMode(int mode) {
        sDisplayMode = mode;
    }

    /** The plug-in that the skinned pages belong to. */
    public static PluginHandler getPluginHandler() {
        return PLUGIN_HANDLER;
    }

    public static int getColor(int colorRes) {
        // Uses the application context held by SdkContext, not the context of any page.
        return SdkContext.getInstance().getAppContext().getResources().getColor(colorRes);
    }

    public static String getString(Context context, int stringRes) {
        return context.getString(stringRes);
    }
}
