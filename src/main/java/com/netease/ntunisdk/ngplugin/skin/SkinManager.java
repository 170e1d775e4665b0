/*
 * Keeps two resource sets for one plugin key and sends each lookup to one of them according to the
 * applySkin switch. The host set is a TextResources wrapper built by init, and the skin set is a
 * PluginResources built from a plugin's AssetManager. init must run before upgradeResource,
 * because building the skin set reads the host set's display metrics and configuration.
 * upgradeResource with a PluginInfo loads the skin, adds the host APK paths to it, picks a
 * typeface and turns the switch on; with null it turns the switch off but keeps the loaded skin
 * set. Configuration, language and dynamic-text changes are pushed to whichever of the two sets
 * exist, and a static force-shutdown flag, persisted through SkinUtils, is combined with the
 * switch in getApplySkin.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.core.PluginInfo;
import com.netease.ntunisdk.ngplugin.core.PluginLanguage;
import com.netease.ntunisdk.ngplugin.core.PluginResources;
import com.netease.ntunisdk.ngplugin.dynamic.TextResources;
import com.netease.ntunisdk.ngplugin.utils.ReflectUtil;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SkinManager {
    public static final String MPAY_SKIN_DEFAULT = "default";
    private static final String SKIN_FONT_PATH_IN_ASSETS = "fonts/font.ttf";
    /**
     * Static, so all instances share it, yet every constructor replaces it with a fresh false
     * flag, so creating any SkinManager clears a shutdown set earlier through another instance's
     * reference.
     */
    private static AtomicBoolean forceShutdownSkin;
    private final String pluginKey; // 插件标识key
    private final AtomicBoolean dynamicTextSwitch = new AtomicBoolean(false); // 动态文本开关
    private Context mContext;
    private String originPackageName; // 宿主的PackageName
    private String skinPackageName; // 插件的PackageName
    private AssetManager hostAssetPathAddedAm; // 标记是否已经添加了宿主资源路径 保证同一个AssetManager只添加一次
    private Resources originResources; // 原始的资源 Resources
    private Resources skinResources; // 换肤后的资源 Resources
    private Typeface skinTypeface;

    boolean mSkinLoaded = false; // 皮肤是否加载成功

    private final AtomicBoolean applySkin; // 标识是否使用皮肤资源
    private boolean skinVersionVerify;

    public SkinManager(String pluginKey) {
        forceShutdownSkin = new AtomicBoolean(false);
        applySkin = new AtomicBoolean(false);
        skinVersionVerify = false;
        this.pluginKey = pluginKey;
    }

    public Typeface getTypeface() {
        if (applySkin.get()) {
            return skinTypeface;
        }
        return null;
    }

    /**
     * 获取资源管理器
     *
     * @return AssetManager
     */
    public AssetManager getAssetManager() {
        // With the skin on but not loaded yet this returns null rather than falling back to the
        // host assets.
        if (applySkin.get()) {
            Resources resources = getSkinResources();
            return resources == null ? null : resources.getAssets();
        }
        return getOriginResources().getAssets();
    }

    /**
     * 获取资源的主题
     */
    public Resources.Theme getTheme(Resources.Theme originTheme) {
        // Returns null whenever the skin is off or not loaded; otherwise the new theme belongs to
        // skinResources but starts as a copy of the given host theme's attributes.
        if (applySkin.get()) {
            if (skinResources != null) {
                Resources.Theme skinTheme = skinResources.newTheme();
                skinTheme.setTo(originTheme);
                return skinTheme;
            }
        }
        return null;
    }

    /**
     * 根据开关获取资源
     *
     * @return Resources
     */
    public Resources getResources() {
        if (applySkin.get()) {
            return getSkinResources();
        }
        return getOriginResources();
    }

    /**
     * 获取原本的  Resources
     *
     * @return Resources
     */
    public Resources getOriginResources() {
        return originResources;
    }

    /**
     * 获取皮肤的  Resources
     *
     * @return Resources
     */
    public Resources getSkinResources() {
        return skinResources;
    }

    /**
     * 初始化SkinManager
     *
     * @param activity         Context对象
     * @param originResources1 Resources对象
     */
    public void init(Context activity, Resources originResources1) {
        // The force-shutdown flag is restored from storage here, but applySkin is not changed, so
        // only getApplySkin reflects it until setForceShutdownSkin is called.
        if (activity != null) {
            forceShutdownSkin.set(SkinUtils.getForceShutdownSkin(activity));
            // The dynamic-text switch is read once at construction; later changes reach this
            // object through enableDynamicText or upgradeResource.
            originResources = new TextResources(activity.getApplicationContext().getAssets(), originResources1.getDisplayMetrics(), originResources1.getConfiguration(), originResources1, dynamicTextSwitch.get());
            // 保存宿主的包名
            try {
                // On failure originPackageName stays null, and every later host lookup by name
                // passes that null package to getIdentifier.
                originPackageName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                detailLog("SkinResourcesManager application package name get failed");
                PluginLogger.logStackTrace(e);
            }
        } else {
            detailLog("init SkinResourcesManager input context is null");
        }
    }

    private void debugLog(String message) {
        PluginLogger.d("SM_" + pluginKey, message);
    }

    private void detailLog(String message) {
        PluginLogger.detail( "PF_" + pluginKey + ": " + message);
    }

    /**
     * 设置皮肤插件资源
     *
     * @param context           context对象
     * @param pluginInfo        插件信息
     * @param language          插件语言
     * @param applySkin         是否使用皮肤资源
     * @param enableDynamicText 是否开启动态文本
     */
    private void setSkinResourcesManager(Context context, PluginInfo pluginInfo, PluginLanguage language, boolean applySkin, boolean enableDynamicText) {
        // Throws NullPointerException if init has not yet set originResources, since the skin set
        // copies its metrics and configuration.
        skinPackageName = pluginInfo.mPackageInfo.packageName;
        // 将宿主资源路径添加到皮肤包的AssetManager
        addHostAssetPath(context, pluginInfo.mAssetManager);
        // The applySkin argument is the switch value from before upgradeResource turns it on, so a
        // first load hands false to the new PluginResources.
        skinResources = new PluginResources(context.getApplicationContext().getResources(), pluginInfo.mAssetManager, originResources.getDisplayMetrics(), originResources.getConfiguration(), skinPackageName, applySkin, enableDynamicText);
        // 获取公共meta优先加载字体
        skinTypeface = SkinUtils.getTypeface(pluginKey, context);
        detailLog("load public typeface: " + skinTypeface);
        // 没有获取到皮肤公共字体 去加载默认字体
        if (skinTypeface == null) {
            skinTypeface = SkinUtils.getTypeface(originResources.getAssets(), pluginKey, language);
            detailLog("load default typeface: " + skinTypeface);
        }
        // 没有公共或默认字体 再从皮肤包中加载
        if (skinTypeface == null) {
            skinTypeface = SkinUtils.getTypeface(pluginInfo.mAssetManager, pluginKey, null);
            detailLog("load skin package typeface: " + skinTypeface);
        }
    }

    /**
     * 添加宿主应用资源作为皮肤包的多资源
     */
    private void addHostAssetPath(Context context, AssetManager am) {
        if (am == null || context == null) {
            return;
        }
        // Only the most recent AssetManager that received the host paths is remembered, so passing
        // a different one and then the first again adds the paths a second time.
        if (am == hostAssetPathAddedAm) {
            detailLog("addHostAssetPath skip: host path already added");
            return;
        }
        try {
            ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
            // The base APK and every split APK are added; the non-short-circuit |= makes each
            // split attempt run even after an earlier success. For example, base ok and one split
            // failing still yields true.
            boolean addSuccess = addSingleAssetPath(am, appInfo.sourceDir);
            if (appInfo.splitSourceDirs != null) {
                for (String dir : appInfo.splitSourceDirs) {
                    addSuccess |= addSingleAssetPath(am, dir);
                }
            }
            // If no path could be added, the manager is not recorded, so the next call for the
            // same AssetManager tries again.
            if (addSuccess) {
                hostAssetPathAddedAm = am;
            }
        } catch (Exception e) {
            PluginLogger.e("SM_" + pluginKey, "addHostAssetPath failed, host resource may crash on inflate");
            PluginLogger.logStackTrace(e);
        }
    }

    private boolean addSingleAssetPath(AssetManager am, String dir) {
        // Null or empty paths count as not added and are not passed to addAssetPath.
        if (dir == null || dir.length() == 0) {
            return false;
        }
        try {
            ReflectUtil.invokeMethod(AssetManager.class, am, "addAssetPath", new Class[]{String.class}, dir);
        } catch (Exception e) {
            PluginLogger.e("SM_" + pluginKey, "addHostAssetPath single failed: " + dir);
            PluginLogger.logStackTrace(e);
            return false;
        }
        detailLog("addHostAssetPath: " + dir);
        return true;
    }

    /**
     * 目标resId 转换成 本地resId
     */
    private int getIdentifier(int resId) {
        // Compares the package byte of the id (an arithmetic shift, so negative ids also come out
        // below 0x7F). 0x01080000 >> 24 = 0x01 is returned unchanged; 0x7f0a0012 >> 24 = 0x7F is
        // translated by entry name and type into the skin package, and Resources.getIdentifier
        // yields 0 when the skin has no such entry.
        if (resId >> 24 < 0x7F) {
            return resId;
        }
        String name = originResources.getResourceEntryName(resId);
        String type = originResources.getResourceTypeName(resId);
        return skinResources.getIdentifier(name, type, skinPackageName);
    }

    /**
     * 本地resId 转换  目标resId
     */
    public int antiGetIdentifier(int resId) {
        // The mirror of getIdentifier: ids whose top byte is 0x7F or more are kept as they are,
        // and lower ones are looked up by name in skinResources and resolved again in the host
        // package.
        if (resId >> 24 >= 0x7F) {
            return resId;
        }
        String name = skinResources.getResourceEntryName(resId);
        String type = skinResources.getResourceTypeName(resId);
        return originResources.getIdentifier(name, type, originPackageName);
    }

    /**
     * 由获取本地resId到原生id转换
     */
    public int getId(int resId) {
        // With the skin off, ids are assumed to already belong to the host and pass through
        // untouched.
        if (!applySkin.get()) {
            return resId;
        }
        return getIdentifier(resId);
    }

    /**
     * 由资源name,type获取目标id
     */

    public int getId(String name, String type) {
        if (applySkin.get()) {
            return getSkinId(name, type);
        }
        return getOriginId(name, type);
    }

    /**
     * 获取原生的id
     */
    public int getOriginId(String name, String type) {
        return originResources.getIdentifier(name, type, originPackageName);
    }

    /**
     * 获取皮肤的id
     */
    public int getSkinId(String name, String type) {
        return skinResources.getIdentifier(name, type, skinPackageName);
    }

    public int getDimensionPixelOffset(String resIdName) {
        // In this and the following name-based getters the id is always resolved in the host
        // package, even when the value is then read from skinResources.
        int targetId = getOriginId(resIdName, "dimen");
        if (!applySkin.get()) {
            return originResources.getDimensionPixelOffset(targetId);
        }
        return skinResources.getDimensionPixelOffset(targetId);

    }

    public String getString(String resIdName) {
        int targetResId = getOriginId(resIdName, "string");
        if (!applySkin.get()) {
            return originResources.getString(targetResId);
        }
        return skinResources.getString(targetResId);
    }

    public boolean getBoolean(String resIdName) {
        int targetResId = getOriginId(resIdName, "bool");
        if (!applySkin.get()) {
            return originResources.getBoolean(targetResId);
        }
        return skinResources.getBoolean(targetResId);
    }

    public int getColor(String resIdName) {
        int targetId = getOriginId(resIdName, "color");
        if (!applySkin.get()) {
            return originResources.getColor(targetId);
        }
        return skinResources.getColor(targetId);
    }

    public int getInteger(String resIdName) {
        int targetId = getOriginId(resIdName, "integer");
        if (!applySkin.get()) {
            return originResources.getInteger(targetId);
        }
        return skinResources.getInteger(targetId);
    }

    public int getDimensionPixelSize(String resIdName) {
        int targetId = getOriginId(resIdName, "dimen");
        if (!applySkin.get()) {
            return originResources.getDimensionPixelSize(targetId);
        }
        return skinResources.getDimensionPixelSize(targetId);
    }

    public Drawable getDrawable(String resIdName) {
        int targetId = getOriginId(resIdName, "drawable");
        if (!applySkin.get()) {
            return originResources.getDrawable(targetId);
        }
        return skinResources.getDrawable(targetId);
    }

    /**
     * 动态切换皮肤
     *通过切换皮肤包及语言包动态加载相应皮肤以及文本
     */
    public void upgradeResource(Context context, PluginInfo pluginInfo, PluginLanguage language) {
        if (pluginInfo != null) {
            // Reloads skinResources and the typeface on every call, even if the same plugin is
            // passed again; the switch is set to true only afterwards.
            setSkinResourcesManager(context, pluginInfo, language, applySkin.get(), dynamicTextSwitch.get());
            applySkin.set(true);
        } else {
            // Switching off keeps skinResources so that a later getSkinResources or getTheme still
            // sees the loaded skin, while the switch flags on both wrappers are synced.
            applySkin.set(false);
            // 保留skinResources 只同步资源的皮肤开关和动态文本开关
            if (skinResources instanceof PluginResources) {
                ((PluginResources) skinResources).setApplySkin(applySkin.get());
                ((PluginResources) skinResources).setEnableDynamicText(dynamicTextSwitch.get());
            }
            if (originResources instanceof TextResources) {
                ((TextResources) originResources).setEnableDynamicText(dynamicTextSwitch.get());
            }
        }
    }

    /**
     * 获取皮肤字体
     */
    public Typeface getSkinTypeface() {
        return skinTypeface;
    }

    /**
     * 获取皮肤开关
     *
     * @return skinEnable
     */
    public synchronized boolean getApplySkin() {
        // 全局强制禁用皮肤时返回false
        return applySkin.get() && !forceShutdownSkin.get();
    }

    /**
     * 设置皮肤开关
     */
    public synchronized void setApplySkin(boolean applySkin) {
        debugLog("setApplySkin：" + applySkin);
        this.applySkin.set(applySkin);
    }

    /**
     * 强制禁用皮肤
     * 设置全局强制禁用开关 并同步更新皮肤资源的开关
     */
    public synchronized void setForceShutdownSkin(boolean forceShutdownSkin, Context context) {
        try {
            SkinManager.forceShutdownSkin.set(forceShutdownSkin);
            // Setting the shutdown turns the skin off. Clearing it turns the skin back on when skin
            // resources are loaded, even if it was off before. Only true is persisted.
            applySkin.set(!forceShutdownSkin && skinResources != null);
            // Pushes the recomputed switch into the PluginResources wrapper, so resource reads
            // agree with the flag just set.
            updateResources();
            if (forceShutdownSkin) {
                SkinUtils.saveForceShutdownSkin(context, true);
            }
        } catch (Exception e) {
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * 当强制禁用皮肤时，同步更新resources皮肤开关
     */
    private void updateResources() {
        // The instanceof test already rejects null; a plain Resources skin set is left unchanged.
        if (skinResources != null && skinResources instanceof PluginResources) {
            ((PluginResources) skinResources).setApplySkin(this.applySkin.get());
        }
    }

    public boolean isSkinVersionVerify() {
        return skinVersionVerify;
    }

    public void setSkinVersionVerify(boolean skinVersionVerify) {
        this.skinVersionVerify = skinVersionVerify;
    }

    public void updateResourcesConfig(Configuration newConfig, DisplayMetrics metrics) {
        // 更新原始资源的 configuration
        if(originResources != null) {
            // Both sets receive the same configuration and metrics, so they stay in step after
            // rotation or a locale change.
            originResources.updateConfiguration(newConfig, metrics);
        }
        // 更新皮肤资源的 configuration
        if(skinResources != null) {
            skinResources.updateConfiguration(newConfig, metrics);
        }
    }

    public void updateLanguage(PluginLanguage pluginLanguage) {
        // 更新原始Resources的语言
        updateResourcesLanguage(pluginLanguage, originResources);
        // 更新皮肤Resources的语言
        updateResourcesLanguage(pluginLanguage, skinResources);
    }

    private void updateResourcesLanguage(PluginLanguage pluginLanguage, Resources resources) {
        if (resources != null) {
            // getConfiguration's object is changed in place and then applied; a null language or
            // locale leaves the configuration untouched.
            Configuration configuration = resources.getConfiguration();
            if (pluginLanguage != null && pluginLanguage.getPluginLocale() != null) {
                configuration.setLocale(pluginLanguage.getPluginLocale());
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            }
        }
    }

    /**
     * 获取动态文本开关
     */
    public synchronized  boolean getDynamicTextSwitch() {
        return dynamicTextSwitch.get();
    }

    /**
     * 设置动态文本开关
     */
    public void enableDynamicText(boolean enableDynamicText) {
        // Stored first, so TextResources objects created later by init pick up the new value as
        // well.
        dynamicTextSwitch.set(enableDynamicText);
        if (originResources instanceof TextResources) {
            ((TextResources) originResources).setEnableDynamicText(enableDynamicText);
        }
        if (skinResources instanceof PluginResources) {
            ((PluginResources) skinResources).setEnableDynamicText(enableDynamicText);
        }
    }

    public boolean ismSkinLoaded() {
        return mSkinLoaded;
    }

    public void setmSkinLoaded(boolean mSkinLoaded) {
        this.mSkinLoaded = mSkinLoaded;
    }

    public boolean isDefaultSkin() {
        // Reads the switch of the instance PluginManager holds for this key, which includes the
        // force-shutdown check in getApplySkin.
        return !PluginManager.getInstance(pluginKey).getApplySkin();
    }

    // 禁用皮肤能力
    public void disableSkin() {
    }

    public Drawable getDrawable(int resId) {
        try {
            // Goes through PluginManager's instance for the key instead of this one; a missing
            // entry or any null along the chain returns null instead of throwing.
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getDrawable(resId);
        } catch (Resources.NotFoundException | NullPointerException e) {
            return null;
        }
    }

    public Integer getColor(int resId) {
        try {
            // Boxed so that null can mean the color was not found, which setTextColor relies on.
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getColor(resId);
        } catch (Resources.NotFoundException | NullPointerException e) {
            return null;
        }
    }

    ColorStateList getColorStateList(int resId) {
        try {
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getColorStateList(resId);
        } catch (Resources.NotFoundException | NullPointerException e) {
            return null;
        }
    }

    public Integer getPixelSize(int resId) {
        try {
            return PluginManager.getInstance(pluginKey).getSkinManager().getResources().getDimensionPixelSize(resId);
        } catch (Resources.NotFoundException | NullPointerException e) {
            return null;
        }
    }

    /**
     * 自动换肤模式 可调用此方法设置文字颜色
     * @param textView
     */
    public void setTextColor(View textView, int colorId) {
        // A ColorStateList is preferred so per-state colors survive; if it cannot be read, a
        // single color is tried, and when both lookups fail the view keeps its current color.
        ColorStateList colorStateList = getColorStateList(colorId);
        if (colorStateList != null) {
            SkinUtils.setTextColor(textView, colorStateList);
        } else {
            Integer color = getColor(colorId);
            if (color != null) {
                SkinUtils.setTextColor(textView, color);
            }
        }
    }

    /**
     * 自动换肤模式 可调用此方法设置链接颜色
     * @param textView
     */
    public void setLinkTextColor(View textView, int colorId) {
        // Same fallback as setTextColor: a ColorStateList first, then a plain color, and nothing
        // changes when both are missing.
        ColorStateList colorStateList = getColorStateList(colorId);
        if (colorStateList != null) {
            SkinUtils.setLinkTextColor(textView, colorStateList);
        } else {
            Integer color = getColor(colorId);
            if (color != null) {
                SkinUtils.setLinkTextColor(textView, color);
            }
        }
    }

    public boolean isSkinReady() {
        // Same source as isDefaultSkin but inverted: true when the key's instance has the skin on
        // and no force shutdown is active.
        boolean b = PluginManager.getInstance(pluginKey).getApplySkin();
        debugLog("isSkinReady：" + b);
        return b;
    }
}
