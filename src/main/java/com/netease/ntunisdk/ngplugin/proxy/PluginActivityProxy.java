/*
 * FragmentActivity base that swaps in skin resources, theme, layout inflater and view ids for the
 * plugin whose PluginHandler the subclass supplies. The handler's plugin key selects a SkinManager
 * from PluginManagerProxy, and initSkinManager creates it lazily in whichever override runs first.
 * getResources returns skin resources when a skin is applied or dynamic text is enabled, while the
 * inflater and findViewById paths need the skin itself. Each override catches failures and falls
 * back to the superclass result. A ClassNotFoundException for PluginManager clears
 * pluginAvailable, so getLayoutInflater and getDynamicEnable stop trying the plugin paths.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.skin.AntiProxyActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinFactory2;
import com.netease.ntunisdk.ngplugin.skin.SkinLayoutInflater;
import com.netease.ntunisdk.ngplugin.skin.SkinManager;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

public abstract class PluginActivityProxy extends FragmentActivity {

    /**
     * Once cleared it is never set back to true, so the plugin paths stay off for the rest of this
     * activity's life.
     */
    private volatile boolean pluginAvailable = true;
    /**
     * Built once by getSkinInflater and reused for every later request.
     */
    private SkinLayoutInflater skinLayoutInflater;
    /**
     * Obtained by plugin key and stays null until a non-empty key is available.
     */
    private SkinManager skinManagerProxy;

    /**
     * The default of true makes initSkinManager switch skinning off when this activity first
     * obtains the manager; subclasses return false to keep the existing setting.
     */
    public boolean forceReset() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            String pluginKey = getPluginKey2();
            // Without a plugin key there is no skin manager and the activity behaves as a plain
            // FragmentActivity.
            if (TextUtils.isEmpty(pluginKey)) return;

            initSkinManager();
            
            // super.getResources supplies the host's real configuration and metrics; the
            // overridden getResources would itself route through the skin manager.
            skinManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());

            boolean dynamicEnable = getDynamicEnable();
            if (dynamicEnable) {
                SkinUtils.hookLayoutInflater(this, pluginKey);
            }
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: onCreate Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    @Override
    public LayoutInflater getLayoutInflater() {
        try {
            if (pluginAvailable) {
                String pluginKey2 = getPluginKey2();
                return getSkinInflater(pluginKey2);
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater ClassNotFoundException");
            PluginLogger.logStackTrace(e);
            pluginAvailable = false;
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getLayoutInflater Exception: " + e);
            PluginLogger.logStackTrace(e);
        }
        return super.getLayoutInflater();
    }

    @Override
    public Object getSystemService(String name) {
        Object systemService = super.getSystemService(name);
        // LayoutInflater.from(this) comes through here, so every inflater request gets the skin
        // inflater, and any failure falls back silently to the system one.
        if (systemService instanceof LayoutInflater) {
            String skinKey = getPluginKey2();
            try {
                LayoutInflater skinLayoutInflater = getSkinInflater(skinKey);
                return skinLayoutInflater;
            } catch (Exception e) {}
        }
        return systemService;
    }

    @Override
    public Resources getResources() {
        try {
            initSkinManager();
            // Refreshed on every call so the skin resources track the current orientation and
            // density.
            skinManagerProxy.updateResourcesConfig(super.getResources().getConfiguration(), super.getResources().getDisplayMetrics());
            boolean dynamicEnable = getDynamicEnable();
            if (dynamicEnable || skinManagerProxy.getApplySkin()) {
                Resources resources = skinManagerProxy.getResources();
                // A null result from the skin manager falls back to the host resources.
                if (resources != null) return resources;
            }
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getResources Failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getResources();
    }

    @Override
    public Resources.Theme getTheme() {
        try {
            initSkinManager();
            // The host theme is passed in for the skin manager to work from; a null result keeps
            // the host theme.
            Resources.Theme theme = skinManagerProxy.getTheme(super.getTheme());
            if (theme != null) return theme;
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: getTheme Failed");
            PluginLogger.logStackTrace(e);
        }
        return super.getTheme();
    }

    @Override
    public <T extends View> T findViewById(int id) {
        try {
            initSkinManager();
            String pluginKey = getPluginKey2();
            // id >> 24 is the package byte of a resource id, so 0x7f0a0012 gives 0x7f and is
            // handled, while a framework id such as 0x01020002 gives 0x01 and ids with the top bit
            // set go negative; both of those go straight to super.
            if (!TextUtils.isEmpty(pluginKey) && (id >> 24) >= 0x7e) {
                if (skinManagerProxy.getApplySkin()) {
                    View view = super.findViewById(id);
                    if (view != null) return (T) view;
                    // Only when the id is not found as is does it get translated through the skin
                    // manager to the id used in the skin layout.
                    int mappedId = skinManagerProxy.getId(id);
                    View findViewById = super.findViewById(mappedId);
                    ViewGroup.LayoutParams layoutParams = findViewById.getLayoutParams();
                    if (layoutParams instanceof RelativeLayout.LayoutParams) {
                        SkinUtils.updateRelativeLayoutLayoutParams(findViewById, pluginKey);
                    }
                    return (T) findViewById;
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("SkinActivity findViewById failed");
            PluginLogger.logStackTrace(e);
        }

        return super.findViewById(id);
    }

    @Override
    public void setContentView(int layoutResID) {
        try {
            super.setContentView(layoutResID);
        } catch (InflateException e) {
            // A failed inflation forces the skin off and inflates once more, and a second failure
            // propagates. Without a skin manager the original exception is rethrown.
            if(skinManagerProxy != null){
                skinManagerProxy.setForceShutdownSkin(true,this);
                super.setContentView(layoutResID);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (skinManagerProxy != null) {
                // Before the manager is initialized there is nothing to update.
                skinManagerProxy.updateResourcesConfig(newConfig, super.getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            PluginLogger.detail("PluginActivityProxy: onConfigurationChanged Failed");
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * Returns the cached SkinLayoutInflater only when the key is non-empty and a skin is applied;
     * otherwise it returns the host inflater.
     */
    private LayoutInflater getSkinInflater(String pluginKey) throws ClassNotFoundException {

        if (!TextUtils.isEmpty(pluginKey)) {

            initSkinManager();
            if (skinManagerProxy.getApplySkin()) {
                // Probes for PluginManager, which SkinLayoutInflater calls on every inflate. A
                // missing class reaches getLayoutInflater, which then disables the plugin paths.
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                // The unoverridden inflater is used as the base, which avoids recursing into this
                // class's getLayoutInflater.
                LayoutInflater selfInflater = getOriginLayoutInflater();
                if (skinLayoutInflater == null) {
                    skinLayoutInflater = new SkinLayoutInflater(selfInflater, this, pluginKey);
                    skinLayoutInflater.setFactory2(new SkinFactory2(pluginKey));
                }
                return skinLayoutInflater.getSelf();
            }
        }
        return super.getLayoutInflater();
    }

    /**
     * Returns true only if the plugin is available, the handler is registered for dynamic text,
     * TextCache is enabled for its url key and isDynamicTextEnable agrees; any other exception
     * yields false.
     */
    private boolean getDynamicEnable() {
        boolean dynamicEnabled = false;
        try {
            if (pluginAvailable) {

                PluginHandler pluginHandler = getPluginHandler();
                Class.forName("com.netease.ntunisdk.ngplugin.PluginManager");
                if (pluginHandler != null && pluginHandler.isDynamicRegister()) {
                    boolean enable = TextCache.getInstance().isEnable(pluginHandler.getUrlKey());
                    if (isDynamicTextEnable() && enable) {
                        dynamicEnabled = true;
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            PluginLogger.detail("PluginActivityProxy: getDynamicEnable ClassNotFoundException");
            PluginLogger.logStackTrace(e);
            pluginAvailable = false;
        } catch (Exception e) {
        }
        return dynamicEnabled;
    }

    private void initSkinManager() {
        // Runs once per activity; later calls do nothing even if the handler's key changes.
        if (skinManagerProxy == null) {
            String pluginKey2 = getPluginKey2();
            if (!TextUtils.isEmpty(pluginKey2)) {
                skinManagerProxy = PluginManagerProxy.getInstance(pluginKey2)
                        .getSkinManagerProxy();
                if(forceReset()) skinManagerProxy.setApplySkin(false);
                // Initialized with the host resources so that the manager never sees its own skin
                // resources as the base.
                skinManagerProxy.init(this, super.getResources());
            }
        }
    }

    /**
     * 开启动态文案功能
     */
    public boolean isDynamicTextEnable() {
        // Subclasses return false to keep dynamic text off whatever the cache holds.
        return true;
    }

    /**
     * 返回此activity是属于哪个插件的
     */
    public abstract PluginHandler getPluginHandler();

    /**
     * 返回插件key
     */
    private String getPluginKey2() {
        // A null handler gives a null key, which disables every skin path.
        return getPluginHandler() != null ? getPluginHandler().getPluginKey() : null;
    }

    /**
     * 返回原始的theme
     */
    public Resources.Theme getOriginTheme() {
        return super.getTheme();
    }

    /**
     * 返回原始的resources
     */
    public Resources getOriginResources() {
        return super.getResources();
    }

    /**
     * 返回原始的LayoutInflater
     */
    public LayoutInflater getOriginLayoutInflater() {
        return super.getLayoutInflater();
    }

    /**
     * 返回原始的Activity
     */
    public Activity getOriginActivity() {
        return new AntiProxyActivity(super.getTheme(), super.getResources(),super.getLayoutInflater(),this);
    }

}
