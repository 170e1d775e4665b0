/*
 * Builds a UFDexClassLoader over a list of patch dex paths and makes the running application use
 * it. createAndInject turns files into absolute paths and calls createUFClassLoader, which reuses
 * the parent's native library directories as the new loader's library path. injectClassLoader then
 * swaps the new loader into the thread, the application's base context, its package info and,
 * below API 27, its Resources. triggerDex2Oat builds a loader only so the dexes get optimized,
 * then restores the parent state that the build changed. findField supplies all reflective field
 * access by searching up the class hierarchy.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public final class UFClassLoaderCreator {
    public static final String TAG = "UFClassLoaderCreator";
    /**
     * Throws on construction; every member is meant to be used statically.
     */
    public UFClassLoaderCreator() {
        throw new UnsupportedOperationException();
    }

    public static ClassLoader createUFClassLoader(ClassLoader parentLoader, File dexOptDir, String... dexPaths) throws Throwable {
        LogUtil.i(TAG, "createUFClassLoader...");
        // 获取PathClassLoader中的pathList对象
        Class<?> baseClassLoader = Class.forName("dalvik.system.BaseDexClassLoader", false, parentLoader);
        Field pathListField = findField(baseClassLoader, "pathList");
        // parentLoader must be a BaseDexClassLoader instance, or reading pathList from it fails.
        Object pathList = pathListField.get(parentLoader);
        // 构建出新的dexPath
        StringBuilder dexPathBuilder = new StringBuilder();
        // Paths are joined with File.pathSeparator in the given order, e.g. a.dex and b.dex become
        // a.dex:b.dex on Android. A null or empty dexPaths gives an empty dex path.
        if (dexPaths != null && dexPaths.length > 0) {
            for (int i = 0; i < dexPaths.length; i++) {
                if (i > 0) {
                    dexPathBuilder.append(File.pathSeparator);
                }
                dexPathBuilder.append(dexPaths[i]);
                // Android 14 and later reject writable files for dynamic code loading. So each
                // path containing app_uf followed by a separator is made read-only first, and a
                // failed setReadOnly aborts with a RuntimeException before any loader is built.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    String dexPath = dexPaths[i];
                    LogUtil.i(TAG, "createUFClassLoader -> dexPath: "+ dexPath);

                    if (dexPath.contains("app_uf" + File.separator)) {
                        File file = new File(dexPath);
                        boolean result = file.setReadOnly();
                        LogUtil.i(TAG, "setReadOnly result: " + result);
                        if (!result) {
                            throw new RuntimeException("failed to set dex file read only");
                        }
                    }
                }
            }
        }

        String finalDexPath = dexPathBuilder.toString();
        LogUtil.i(TAG, "createUFClassLoader combinedDexPath = " + finalDexPath);
        // 构建出新的libPath
        Field nativeLibraryDirectoriesField = findField(pathList.getClass(), "nativeLibraryDirectories");
        List<File> nativeLibraryDirectories;
        // The field may be a File array or a List depending on the platform release, so both
        // shapes are turned into a List.
        if (nativeLibraryDirectoriesField.getType().isArray()) {
            File[] directories = (File[]) nativeLibraryDirectoriesField.get(pathList);
            nativeLibraryDirectories = Arrays.asList(directories);
        } else {
            //noinspection unchecked
            nativeLibraryDirectories = (List<File>) nativeLibraryDirectoriesField.get(pathList);
        }
        StringBuilder libPathBuilder = new StringBuilder();
        boolean first = true;
        // Null entries are skipped, and the first flag puts a separator only between entries, e.g.
        // /a and /b give /a:/b.
        for (File libDir : nativeLibraryDirectories) {
            if (libDir == null) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                libPathBuilder.append(File.pathSeparator);
            }
            libPathBuilder.append(libDir.getAbsolutePath());
        }
        String finalLibPath = libPathBuilder.toString();
        LogUtil.i(TAG, "createUFClassLoader combinedLibraryPath = " + finalLibPath);
        // 创建自己的ClassLoader，低版本上设置pathList的definingContext
        UFDexClassLoader dexClassLoader = new UFDexClassLoader(finalDexPath, dexOptDir, finalLibPath, parentLoader);
        // Below API 26, the parent's pathList has its definingContext pointed at the new loader.
        // triggerDex2Oat undoes this for its throwaway loader.
        if (Build.VERSION.SDK_INT < 26) {
            Field definingContextField = findField(pathList.getClass(), "definingContext");
            definingContextField.set(pathList, dexClassLoader);
        }
        return dexClassLoader;
    }


    public static void injectClassLoader(Application app, ClassLoader dexClassLoader) throws Throwable {
        LogUtil.i(TAG, "doInject...");
        // The switch order is: thread context loader, base context, its package info, then
        // Resources.
        Thread.currentThread().setContextClassLoader(dexClassLoader);
        // mBase is declared on ContextWrapper, so findField's superclass walk is needed to reach
        // it from the Application subclass.
        Field mBaseField = findField(app.getClass(), "mBase");
        Context mBase = (Context) mBaseField.get(app);
        try {
            // The base context's own mClassLoader is optional: any failure here is ignored.
            findField(mBase.getClass(), "mClassLoader").set(mBase, dexClassLoader);
        } catch (Throwable e) {
            // Ignore
        }
        Object mPackageInfo = findField(mBase.getClass(), "mPackageInfo").get(mBase);
        // The package info's mClassLoader is required. A failure here propagates and aborts the
        // injection, with the earlier fields already switched.
        findField(mPackageInfo.getClass(), "mClassLoader").set(mPackageInfo, dexClassLoader);
        // Below API 27, the Resources object and its drawable inflater each hold a class loader
        // too. Both updates are best effort, and a null inflater is skipped.
        if (Build.VERSION.SDK_INT < 27) {
            Resources res = app.getResources();
            try {
                findField(res.getClass(), "mClassLoader").set(res, dexClassLoader);
                Object drawable = findField(res.getClass(), "mDrawableInflater").get(res);
                if (drawable != null) {
                    findField(drawable.getClass(), "mClassLoader").set(drawable, dexClassLoader);
                }
            } catch (Throwable e) {
                // Ignore
            }
        }
    }

    /**
     * Starts at targetCls and walks up through superclasses, making the first matching field
     * accessible. Reaching Object without a match throws NoSuchFieldException naming the original
     * class.
     */
    public static Field findField(Class<?> targetCls, String fieldName) throws Throwable {
        Field field;
        Class<?> currCls = targetCls;
        for (; ; ) {
            try {
                field = currCls.getDeclaredField(fieldName);
                field.setAccessible(true);
                break;
            } catch (Throwable ignore) {
                if (currCls == Object.class) {
                    throw new NoSuchFieldException("Cannot find field " + fieldName + " in class " + targetCls.getName() + " and its super classes.");
                }
            }
            currCls = currCls.getSuperclass();
        }
        return field;
    }

    public static ClassLoader createAndInject(Application application,
                                              ClassLoader dexClassLoader,
                                              File dexOptDir, List<File> dexFiles) throws Throwable {
        LogUtil.i(TAG, "dexOptDir : " + dexOptDir.getAbsolutePath());
        // Paths keep the list's order, which installDexes has already sorted, so the new loader's
        // dex path follows that order.
        int size = dexFiles.size();
        String[] paths = new String[size];
        for (int i = 0; i < size; i++) {
            paths[i] = dexFiles.get(i).getAbsolutePath();
        }

        // Despite its name, dexClassLoader here is the parent of the new loader.
        ClassLoader newLoader = UFClassLoaderCreator.createUFClassLoader(dexClassLoader, dexOptDir, paths);

        injectClassLoader(application, newLoader);
        return newLoader;
    }

    public static void triggerDex2Oat(Context context, File dexOptDir, String... dexPaths) throws Throwable {
        // 创建ClassLoader以触发dex2oat优化
        ClassLoader parentLoader = context.getClassLoader();
        Object pathList = null;
        Field definingContextField = null;
        Object definingContext = null;
        // On API 26 and above there is nothing to save, because createUFClassLoader changes
        // definingContext only below 26. The read-only step on Android 14 and later still applies
        // to these paths.
        if (Build.VERSION.SDK_INT < 26) {
            Class<?> baseClassLoader = Class.forName("dalvik.system.BaseDexClassLoader", false, parentLoader);
            pathList = findField(baseClassLoader, "pathList").get(parentLoader);
            definingContextField = findField(pathList.getClass(), "definingContext");
            definingContext = definingContextField.get(pathList);
        }
        createUFClassLoader(parentLoader, dexOptDir, dexPaths);
        // Restore the definingContext that createUFClassLoader repointed to the discarded loader.
        if (definingContextField != null) {
            definingContextField.set(pathList, definingContext);
        }
    }
}
