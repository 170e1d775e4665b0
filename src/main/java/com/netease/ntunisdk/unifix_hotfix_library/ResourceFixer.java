/*
 * Swaps the application's asset source to a patch apk through hidden framework members.
 * canLoadResources is a dry run: it opens the apk as a zip and looks up the same reflective
 * members, so a caller can decide before loadResources changes anything. loadResources builds and
 * fills the new AssetManager first, so a failure while adding the path leaves the app untouched.
 * Both methods find the assets field through assetsField, which picks the holding object by API
 * level.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipFile;

/**
 * Points the app's resources at the patch apk: a new AssetManager over the apk replaces the one of
 * the app's Resources, and the LoadedApk's resource dir is set to the apk for resources made later.
 */
public class ResourceFixer {
    public static final String TAG = "ResourceFixer";
    public static final String RESOURCE_TABLE = "resources.arsc";

    /**
     * True when the apk holds a resource table and the members that loadResources replaces exist.
     */
    public static boolean canLoadResources(Application application, String apkPath) {
        // Try-with-resources closes the zip on every path; a missing or unreadable file throws and
        // is caught as false.
        try (ZipFile apk = new ZipFile(apkPath)) {
            if (apk.getEntry(RESOURCE_TABLE) == null) {
                LogUtil.w(TAG, "canLoadResources: no " + RESOURCE_TABLE + " in " + apkPath);
                return false;
            }
            // The method and field are only looked up here; nothing is invoked or set.
            AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            assetsField(application.getResources());
            return true;
        } catch (Throwable t) {
            LogUtil.w(TAG, "canLoadResources: " + t);
            return false;
        }
    }

    /**
     * On failure application_fix_failed is recorded in the patch directory.
     */
    public static boolean loadResources(Application application, String apkPath, String unifixDirectory, long apkVersionCode) {
        LogUtil.i(TAG, "loadResources apkPath: " + apkPath + ", versionCode: " + apkVersionCode);
        try {
            Constructor<AssetManager> constructor = AssetManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            AssetManager assets = constructor.newInstance();
            Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            // addAssetPath returns a cookie that is 0 when the path could not be added, and that
            // case is turned into an exception so it follows the same failure path.
            if ((Integer) addAssetPath.invoke(assets, apkPath) == 0) {
                throw new IllegalStateException("addAssetPath failed for " + apkPath);
            }
            Context base = application.getBaseContext();
            // This change to the LoadedApk is made before the live Resources are touched. It is
            // not undone if a later step throws, so mResDir can point at the apk even when false
            // is returned.
            Object loadedApk = ShareReflectUtil.findField(base, "mPackageInfo").get(base);
            ShareReflectUtil.findField(loadedApk, "mResDir").set(loadedApk, apkPath);

            Resources resources = application.getResources();
            // From API 24 the AssetManager lives in ResourcesImpl, so the field from assetsField
            // must be set on that object, not on the Resources.
            Object holder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? ShareReflectUtil.findField(resources, "mResourcesImpl").get(resources) : resources;
            assetsField(resources).set(holder, assets);
            // The configuration update runs after the swap, so it works against the new
            // AssetManager.
            resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
            return true;
        } catch (Throwable t) {
            if (LogUtil.isDebug) {
                t.printStackTrace();
            }
            LogUtil.e(TAG, "loadResources failed: " + t);
            // The failure marker is written under the patch directory with the value 1; nothing in
            // this class reads it back.
            UniFixInfoUtil.writeUnifixApplicationInfo(unifixDirectory, "application_fix_failed", 1);
            return false;
        }
    }

    /**
     * The field that holds the AssetManager: ResourcesImpl.mAssets from API 24, Resources.mAssets
     * before.
     */
    public static Field assetsField(Resources resources) throws NoSuchFieldException, IllegalAccessException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Object impl = ShareReflectUtil.findField(resources, "mResourcesImpl").get(resources);
            return ShareReflectUtil.findField(impl, "mAssets");
        }
        return ShareReflectUtil.findField(resources, "mAssets");
    }
}
