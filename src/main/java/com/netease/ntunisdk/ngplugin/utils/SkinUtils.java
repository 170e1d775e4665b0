/*
 * Collects static helpers for skinned views: walking a view tree to set fonts or to move view ids
 * and RelativeLayout anchors from skin ids to host ids, loading a font from a file or from assets,
 * setting text colors on TextViews only, storing a force-shutdown flag in private preferences, and
 * putting SkinFactory2 on an activity's inflater. The id helpers treat a 0 answer from
 * antiGetIdentifier as no host id and keep the original.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.ngplugin.skin.SkinFactory2;
import com.netease.ntunisdk.ngplugin.skin.SkinManager;

import java.io.File;
import java.util.Locale;

/**
 * Helpers of the skin library: fonts, view ids of skin layouts, text colors and the stored
 * force-shutdown switch.
 */
public final class SkinUtils {
    private static final String PREFS = "ngplugin_skin";
    private static final String KEY_FORCE_SHUTDOWN = "force_shutdown_skin";
    private static final String PLUGIN_FONT_FILE_NAME = "plugin_font.ttf";

    /** Sets the typeface on every TextView in the tree; a null typeface changes nothing. */
    public static void replaceFont(View view, Typeface typeface) {
        if (view == null || typeface == null) {
            return;
        }
        // This is checked separately from ViewGroup, so a view that is both gets styled and
        // walked.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                replaceFont(group.getChildAt(i), typeface);
            }
        }
    }

    /** Gives every view of a skin layout the host's id of the same name, so host code finds it. */
    public static void replaceId(View view, String pluginKey) {
        if (view == null) {
            return;
        }
        SkinManager skinManager = PluginManager.getInstance(pluginKey).getSkinManager();
        int id = view.getId();
        // Views without an id are skipped, but their children are still visited.
        if (id != View.NO_ID) {
            try {
                int hostId = skinManager.antiGetIdentifier(id);
                if (hostId != 0) {
                    view.setId(hostId);
                }
            } catch (Exception e) {
                PluginLogger.detail("replaceId failed id=" + id);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                replaceId(group.getChildAt(i), pluginKey);
            }
        }
    }

    /** The anchors of a RelativeLayout child in a skin layout, moved to the host's ids. */
    public static void updateRelativeLayoutLayoutParams(View view, String pluginKey) {
        if (view == null || !(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            return;
        }
        SkinManager skinManager = PluginManager.getInstance(pluginKey).getSkinManager();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int[] rules = params.getRules();
        for (int verb = 0; verb < rules.length; verb++) {
            // Rule slots hold 0 when unset and TRUE for flag rules such as ALIGN_PARENT_TOP; only
            // other values are view ids to remap, for example a BELOW rule that names a skin id.
            if (rules[verb] != 0 && rules[verb] != RelativeLayout.TRUE) {
                int hostId = skinManager.antiGetIdentifier(rules[verb]);
                if (hostId != 0) {
                    // addRule with the same verb replaces the old anchor id.
                    params.addRule(verb, hostId);
                }
            }
        }
        // Setting the params again makes the view request a new layout with the changed rules.
        view.setLayoutParams(params);
    }

    public static String getTextFromHtml(String html) {
        // Null or empty input is returned as it is; otherwise tags are stripped and entities
        // resolved in legacy mode.
        return TextUtils.isEmpty(html) ? html : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static boolean getForceShutdownSkin(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FORCE_SHUTDOWN, false);
    }

    public static void saveForceShutdownSkin(Context context, boolean shutdown) {
        // apply writes in the background, so a read right after sees the new value in memory while
        // the disk write may lag.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FORCE_SHUTDOWN, shutdown).apply();
    }

    /** The font that CommonRes extracted from the skin archive, or null. */
    public static Typeface getTypeface(String pluginKey, Context context) {
        // The font file sits at the root of the app's external files folder; the key is used only
        // in the log.
        File external = context.getExternalFilesDir(null);
        File font = external == null ? null : new File(external, PLUGIN_FONT_FILE_NAME);
        // No external storage, or no such file, gives null without trying to load.
        if (font == null || !font.isFile()) {
            return null;
        }
        try {
            // A file that is not a readable font throws and is reported as null.
            return Typeface.createFromFile(font);
        } catch (Exception e) {
            PluginLogger.e(pluginKey, "load font failed: " + font);
            return null;
        }
    }

    /** fonts/<language>/font.ttf, then fonts/font.ttf, from the given assets; null when neither loads. */
    public static Typeface getTypeface(AssetManager assets, String pluginKey, PluginLanguage language) {
        if (assets == null) {
            return null;
        }
        Locale locale = language == null ? null : language.getPluginLocale();
        // With a French locale the order is fonts/fr/font.ttf, then fonts/font.ttf; without a
        // locale, only the shared font is tried.
        String[] paths = locale == null ? new String[]{"fonts/font.ttf"}
                : new String[]{"fonts/" + locale.getLanguage() + "/font.ttf", "fonts/font.ttf"};
        for (String path : paths) {
            try {
                // The first path that loads is returned; a path that fails is logged and the next
                // one is tried.
                return Typeface.createFromAsset(assets, path);
            } catch (Exception e) {
                PluginLogger.detail("no font " + path + " for " + pluginKey);
            }
        }
        return null;
    }

    public static void setTextColor(View view, ColorStateList colors) {
        // Non-text views are ignored here and in the other color setters, so callers need not
        // check the type.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(colors);
        }
    }

    public static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setLinkTextColor(View view, ColorStateList colors) {
        if (view instanceof TextView) {
            ((TextView) view).setLinkTextColor(colors);
        }
    }

    public static void setLinkTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setLinkTextColor(color);
        }
    }

    /** Puts the skin factory on the activity's inflater unless it has a factory already. */
    public static void hookLayoutInflater(Activity activity, String pluginKey) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Android lets an inflater's factory be set only once, so an existing factory of either
        // kind stays in place and the skin factory is not added.
        if (inflater.getFactory2() == null && inflater.getFactory() == null) {
            inflater.setFactory2(new SkinFactory2(pluginKey));
        }
    }
}
