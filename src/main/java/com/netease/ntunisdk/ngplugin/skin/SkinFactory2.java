/*
 * Acts as a LayoutInflater factory for unqualified tag names such as TextView. While the skin is
 * applied, it tries android.widget, android.view and android.webkit in that order and, when the
 * view it creates is a TextView, sets the SkinManager's typeface on it. In every other case it
 * returns null, which lets the inflater build the view itself.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;

/**
 * Creates the framework views of an inflated layout and gives each text view the skin's font while
 * the skin is applied. Other views are left to the inflater.
 */
public final class SkinFactory2 implements LayoutInflater.Factory2 {
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};
    private final String pluginKey;

    public SkinFactory2(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // A dot marks a fully qualified class, such as a custom view, which this factory never
        // handles.
        if (name.indexOf('.') >= 0 || !PluginManager.getInstance(pluginKey).getApplySkin()) {
            return null;
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String prefix : PREFIXES) {
            try {
                View view = inflater.createView(name, prefix, attrs);
                if (view instanceof TextView) {
                    android.graphics.Typeface typeface = PluginManager.getInstance(pluginKey).getSkinManager().getTypeface();
                    if (typeface != null) {
                        ((TextView) view).setTypeface(typeface);
                    }
                }
                // The first prefix that yields a class wins; Button, found in android.widget, gets
                // the font because it extends TextView.
                return view;
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (Exception e) {
                // Any error other than a missing class stops the search, and the inflater takes
                // over.
                PluginLogger.detail("SkinFactory2 create " + name + " failed: " + e);
                return null;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
