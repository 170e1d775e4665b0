/*
 * Serves as a plugin's single entry point, one instance per key. initPlugin prepares the plugin's
 * SkinManager, tries to unpack and check a skin package, and hands the result, or null, to that
 * SkinManager before calling back. Later calls ask the per-key PluginManager whether the skin is
 * applied and choose between skin and host from that answer. Strings come from the skin's
 * PluginResources while the skin is applied, otherwise from PluginText. appContext, set by
 * initPlugin or registerDynamic, is used only for sounds.
 */
package com.netease.ntunisdk.ngplugin.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.PluginManager;
import com.netease.ntunisdk.ngplugin.common.PluginCallback;
import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.dynamic.DynamicTextLanguage;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.core.PluginInfo;
import com.netease.ntunisdk.ngplugin.core.PluginResources;
import com.netease.ntunisdk.ngplugin.dynamic.PluginText;
import com.netease.ntunisdk.ngplugin.skin.AntiProxyActivity;
import com.netease.ntunisdk.ngplugin.skin.SkinContext;
import com.netease.ntunisdk.ngplugin.skin.SkinLayoutInflater;
import com.netease.ntunisdk.ngplugin.skin.SkinManager;
import com.netease.ntunisdk.ngplugin.utils.PluginFileUtils;
import com.netease.ntunisdk.ngplugin.utils.ReflectUtil;

import java.io.File;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a plugin uses of the skin library, one per plugin key. initPlugin loads the plugin's skin
 * package: the entry named pkgName of the skin archive at skinPath (a file, else an asset), or the
 * archive itself when it is a package. A package that fails the SkinCheckInfo is not used and the
 * plugin keeps the host's resources. Texts come from the skin while it is applied.
 */
public final class PluginManagerProxy {
    private static final Map<String, PluginManagerProxy> proxies = new ConcurrentHashMap<>();

    private final String pluginKey;
    private volatile Context appContext;

    private PluginManagerProxy(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public static PluginManagerProxy getInstance(String pluginKey) {
        // Uses the same null-to-empty key rule as PluginManager, so both singletons for a key
        // match.
        String key = pluginKey == null ? "" : pluginKey;
        PluginManagerProxy proxy = proxies.get(key);
        if (proxy == null) {
            synchronized (proxies) {
                proxy = proxies.get(key);
                if (proxy == null) {
                    proxy = new PluginManagerProxy(key);
                    proxies.put(key, proxy);
                }
            }
        }
        return proxy;
    }

    public SkinManager getSkinManagerProxy() {
        // Nothing is cached here; each call asks PluginManager, which returns the same SkinManager
        // for this key.
        return PluginManager.getInstance(pluginKey).getSkinManager();
    }

    public String getString(Context context, int resId) {
        Resources skin = skinResources();
        // skinResources returns only a PluginResources or null, so the cast holds.
        return skin != null ? ((PluginResources) skin).getHandleString(resId) : PluginText.getInstance().getString(context, resId);
    }

    public String getString(Context context, int resId, Object... formatArgs) {
        Resources skin = skinResources();
        return skin != null ? ((PluginResources) skin).getHandleString(resId, formatArgs)
                : PluginText.getInstance().getString(context, resId, formatArgs);
    }

    private Resources skinResources() {
        PluginManager manager = PluginManager.getInstance(pluginKey);
        Resources resources = manager.getApplySkin() ? manager.getSkinManager().getResources() : null;
        // Any other Resources type, or none, gives null, and callers then fall back to PluginText.
        return resources instanceof PluginResources ? resources : null;
    }

    /**
     * Loads (or drops) the skin on the calling thread, then calls callback.onFinish.
     */
    public void initPlugin(Activity activity, Resources resources, String pkgName, String skinPath,
                           SkinCheckInfo checkInfo, PluginCallback callback) {
        // Stored before loading, so playSound works after init even if the skin fails.
        appContext = activity.getApplicationContext();
        SkinManager skinManager = getSkinManagerProxy();
        // init always runs first, whether or not a skin later loads.
        skinManager.init(activity, resources);
        PluginInfo pluginInfo = null;
        try {
            pluginInfo = loadSkin(activity, pkgName, skinPath, checkInfo);
        } catch (Exception e) {
            PluginLogger.e(pluginKey, "load skin failed: " + skinPath);
            PluginLogger.logStackTrace(e);
        }
        // upgradeResource gets null when loading failed; the loaded and verified flags follow the
        // same null test, so they are always set together.
        skinManager.upgradeResource(activity, pluginInfo, null);
        skinManager.setmSkinLoaded(pluginInfo != null);
        skinManager.setSkinVersionVerify(pluginInfo != null);
        PluginLogger.d(pluginKey, "initPlugin skinPath=" + skinPath + " applySkin=" + skinManager.getApplySkin());
        // The callback runs at the end, on the caller's thread.
        if (callback != null) {
            callback.onFinish();
        }
    }

    private PluginInfo loadSkin(Activity activity, String pkgName, String skinPath, SkinCheckInfo checkInfo) throws Exception {
        // A null or empty path means no skin, and no files are touched.
        if (TextUtils.isEmpty(skinPath)) {
            return null;
        }
        String dir = PluginFileUtils.spliceSkinPath(activity);
        // A path that names an existing file is read from disk; any other path is taken as an
        // asset name in the activity's assets.
        String pkgPath = new File(skinPath).isFile() ? PluginFileUtils.unzip(skinPath, dir, pkgName)
                : PluginFileUtils.unzipCopyFromAssets(activity, skinPath, dir, pkgName);
        if (pkgPath == null) {
            PluginLogger.d(pluginKey, "no skin package " + pkgName + " in " + skinPath);
            return null;
        }
        // GET_SIGNATURES fills packageInfo.signatures, which passes hashes; a path that is not a
        // readable package gives null and is rejected.
        PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(pkgPath, PackageManager.GET_SIGNATURES);
        if (packageInfo == null || !passes(packageInfo, checkInfo)) {
            PluginLogger.d(pluginKey, "skin package rejected: " + pkgPath);
            return null;
        }
        // A new AssetManager is given the package through addAssetPath, called by reflection
        // because that method is not public API.
        AssetManager assets = AssetManager.class.newInstance();
        ReflectUtil.invokeMethod(AssetManager.class, assets, "addAssetPath", new Class[]{String.class}, pkgPath);
        return new PluginInfo(packageInfo, assets);
    }

    /** At least the minimum version, and signed with a listed certificate when the check asks for it. */
    static boolean passes(PackageInfo packageInfo, SkinCheckInfo checkInfo) throws Exception {
        // A null check info rejects every package, so callers must pass one to get a skin at all.
        if (checkInfo == null) {
            return false;
        }
        // Example: versionCode 3 against minVersionCode 5 is rejected, while 5 passes the version
        // test.
        if (packageInfo.versionCode < checkInfo.minVersionCode) {
            return false;
        }
        if (!checkInfo.verifySignature) {
            return true;
        }
        Signature[] signatures = packageInfo.signatures;
        // Only the first signature is hashed; a package with no signatures, or no allowed list,
        // fails whenever signatures are required.
        if (signatures == null || signatures.length == 0 || checkInfo.signatureMd5s == null) {
            return false;
        }
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(signatures[0].toByteArray())) {
            // Two lowercase hex digits per byte give a 32-character string for the 16-byte MD5
            // digest.
            md5.append(String.format("%02x", b));
        }
        for (String allowed : checkInfo.signatureMd5s) {
            if (md5.toString().equalsIgnoreCase(allowed)) {
                return true;
            }
        }
        return false;
    }

    /** The activity itself, or while the skin is applied, the activity with the skin's resources. */
    public Activity getProxyActivity(Activity activity) {
        PluginManager manager = PluginManager.getInstance(pluginKey);
        // Without an applied skin and its resources, the caller's own activity is returned
        // unchanged.
        if (!manager.getApplySkin() || manager.getSkinManager().getResources() == null) {
            return activity;
        }
        SkinManager skinManager = manager.getSkinManager();
        // Falls back to the activity's own theme when the SkinManager gives none.
        Resources.Theme theme = skinManager.getTheme(activity.getTheme());
        // The wrapper reports the skin resources and a SkinLayoutInflater whose context is a
        // SkinContext for this key, while window and lifecycle calls still reach the real
        // activity.
        return new AntiProxyActivity(theme != null ? theme : activity.getTheme(), skinManager.getResources(),
                new SkinLayoutInflater(activity.getLayoutInflater(), new SkinContext(activity, pluginKey), pluginKey), activity);
    }

    /** 1: a click, 2: a dialog opening. */
    public void playSound(int type) {
        Context context = appContext;
        // Before any init or registerDynamic there is no context, and the call does nothing.
        AudioManager audio = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Any type other than 1 plays the standard key-press effect.
            audio.playSoundEffect(type == 1 ? AudioManager.FX_KEY_CLICK : AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /** A handler of this plugin whose dynamic texts are those of project, version, game and language. */
    public PluginHandler registerDynamic(Activity activity, String project, String version, String gameId,
                                         DynamicTextLanguage language, Object extra) {
        // Also records the context, so sounds work for plugins that never call initPlugin.
        appContext = activity.getApplicationContext();
        // Null parts become the text "null", and a null language leaves the key ending in an
        // underscore; for example, project p, version 1, game g and ZH_CN give p_1_g_zh_CN.
        String urlKey = project + "_" + version + "_" + gameId + "_" + (language == null ? "" : language.code);
        PluginLogger.d(pluginKey, "registerDynamic urlKey=" + urlKey);
        return new PluginHandler(pluginKey, urlKey);
    }
}
