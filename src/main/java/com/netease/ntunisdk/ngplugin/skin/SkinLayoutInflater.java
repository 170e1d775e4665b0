/*
 * LayoutInflater copy that, after normal inflation, replaces fonts and ids in the new view tree
 * whenever PluginManager reports a skin applied for its plugin key. Bare tag names are resolved
 * against a fixed list of framework packages. getContext wraps the inflater's context in a new
 * SkinContext on each call, and clones made by cloneInContext keep the same plugin key.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public class SkinLayoutInflater extends LayoutInflater{

    /**
     * Tried in this order; the first package where createView succeeds wins.
     */
    private static final String[] CLASS_PREFIX_LIST = {
            "android.widget.",
            "android.webkit.",
            "android.app.",
            "android.view."
    };

    private final String pluginKey;

    public SkinLayoutInflater(LayoutInflater original, Context newContext,String pluginKey) {
        super(original, newContext);
        this.pluginKey = pluginKey;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Passing this as the original lets the LayoutInflater copy constructor carry this
        // inflater's factories into the clone.
        return new SkinLayoutInflater(this, newContext,pluginKey);
    }


    @Override
        public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            PluginLogger.detail("SkinLayoutInflater inflate ");

            View view = super.inflate(resource, root, attachToRoot);


            // Checked on every inflate, so a change to the apply flag takes effect from the next
            // layout onward.
            if (PluginManager.getInstance(pluginKey).getApplySkin()) {
                PluginLogger.detail("NgPlugin:inflate:getApplySkin true");
                PluginLogger.detail("NgPlugin:inflate:start replace font");
                SkinUtils.replaceFont(view, PluginManager.getInstance(pluginKey).getSkinManager().getTypeface());
                SkinUtils.replaceId(view,pluginKey);
            }else{
                PluginLogger.detail("NgPlugin:inflate:getApplySkin false");
            }
            return view;
        }

    @Override
    protected View onCreateView(View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        // For "TextView", android.widget.TextView is tried first. A ClassNotFoundException moves
        // on to the next prefix, and when all four fail the base lookup decides, which may throw.
        for (String prefix : CLASS_PREFIX_LIST) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return super.onCreateView(parent, name, attrs);
    }

    @Override
    public View onCreateView(Context viewContext, View parent, String name, AttributeSet attrs) throws ClassNotFoundException {
        View view = super.onCreateView(viewContext, parent, name, attrs);
        return view;
    }

    @Override
    public android.content.Context getContext() {
        // A new wrapper is made on each call; none is cached.
        return new SkinContext(super.getContext(),pluginKey);
    }

    public LayoutInflater getSelf() {
        return this;
    }

}
