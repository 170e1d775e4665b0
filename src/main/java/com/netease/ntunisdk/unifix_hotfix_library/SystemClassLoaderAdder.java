/*
 * Loads patch dex files into the app's class lookup and verifies the result. installDexes sorts
 * the files with createSortedAdditionalPathEntries. On Android 7.0 and later it builds a new
 * loader through UFClassLoaderCreator and injects it; on older releases V23Installer or
 * V19Installer build elements for the files and add them to the existing PathClassLoader's
 * dexElements. It then loads a marker class through the resulting loader and compares a static
 * version field with the expected version. On a mismatch (unless the directory name contains
 * so_uf) it calls uninstallPatchDex, clears the patch directory and throws. The static
 * currentClassLoader and installedDexCount carry the outcome to later calls, while DexPatchUtil is
 * a separate route that prepends dexes found under the files directory.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.crash.UnifixRuntimeException;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareConstants;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 动态加载dex到系统
 *
 */
public class SystemClassLoaderAdder {
    /**
     * Loader that patched classes resolve through after the last installDexes call with files. It
     * is first set to the given PathClassLoader, then replaced by the new loader on Android 7.0
     * and later. getmCLoader reads it back.
     */
    public static ClassLoader currentClassLoader;

    /**
     * Class expected inside the patch dex; checkDexInstall loads it and reads its static field
     * named by TEST_VERSION_FIELD.
     */
    public static final String TEST_DEX_CLASS_NAME = "com.netease.ntunisdk.unifix.unifixText.UniFixTestDexLoad";
    /**
     * Static int field whose value must equal the new apk's version code for checkDexInstall to
     * return true.
     */
    public static final String TEST_VERSION_FIELD = "testVersionCode";

    public static final String TAG = "SystemClassLoaderAdder";
    /**
     * Number of dex files handed over by the last installDexes call with a non-empty list.
     * uninstallPatchDex passes it on as the count to take out, and a value of zero or less makes
     * it return early.
     */
    public static int installedDexCount;

    /**
     * 查看改动的dex是否在 PathClassLoader 加载路径中，即是否已经加载。
     * 如果dex已经加载，取出dex中的某个类，找到static变量的值，然后和新的apk的版本号对比，
     * 如果一致，则为成功。
     *
     * @param loader 当前的classloader
     * @return 该上下文中版本号是否和新的apk的版本号一致
     */
    public static boolean checkDexInstall(ClassLoader loader, String patchDir, long newApkVersionCode) {
        LogUtil.i(TAG, "checkDexInstall");
        // Only the three reflective exceptions below turn into false. An error from the static
        // initializer, or a field value that is not an Integer, propagates to the caller.
        try {
            // Passing true runs the static initializer, so the field holds its initialized value.
            // Because the lookup goes through the given loader, the version read comes from
            // whichever copy of the class that loader resolves.
            Class<?> clazz = Class.forName(TEST_DEX_CLASS_NAME, true, loader);
            Field versionField = ShareReflectUtil.findField(clazz, TEST_VERSION_FIELD);
            // The field is static, so the receiver is null. The value is unboxed to int and
            // widened to long for the comparison, e.g. 105 matches a newApkVersionCode of 105L and
            // fails against 106L.
            final int version = (int) versionField.get(null);
            LogUtil.w(TAG, "checkDexInstall " + TEST_VERSION_FIELD + " | newApkVersionCode : " + version + " | " + newApkVersionCode);
            return version == newApkVersionCode;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            LogUtil.w(TAG, "checkDexInstall IllegalAccessException : " + e.getMessage());
            return false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            LogUtil.w(TAG, "checkDexInstall NoSuchFieldException : " + e.getMessage());
            return false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            LogUtil.w(TAG, "checkDexInstall ClassNotFoundException : " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true as soon as a non-null entry's name starts with changed_classes. Null entries
     * are skipped, and an empty list or no match gives false.
     */
    public static boolean hasChangedClassesFile(List<File> additionalClassPathEntries) {
        LogUtil.i(TAG, "checkIsProtectedApp");
        if (!additionalClassPathEntries.isEmpty()) {
            for (File file : additionalClassPathEntries) {
                if (file == null) {
                    continue;
                }
                boolean isProtected = file.getName().startsWith("changed_classes");
                if (isProtected) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 对补丁dex排序：符合 CLASS_N_PATTERN 的按序号在前，test.dex 在最后。
     */
    public static List<File> createSortedAdditionalPathEntries(List<File> dexFiles) {
        LogUtil.i(TAG, "createSortedAdditionalPathEntries");
        // Sorts a copy, so the caller's list keeps its order.
        List<File> sortedFiles = new ArrayList<>(dexFiles);
        // Caches per name whether CLASS_N_PATTERN matches, so the comparator does a map lookup
        // instead of a regex match on every comparison. A duplicate name just stores the same
        // result again.
        final HashMap<String, Boolean> counter = new HashMap<>();
        for (File file : sortedFiles) {
            String name = file.getName();
            final boolean matches = ShareConstants.CLASS_N_PATTERN.matcher(name).matches();
            counter.put(name, matches);
        }

        Collections.sort(sortedFiles, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Null entries order before any file.
                if (lhs == null && rhs == null) {
                    return 0;
                } else if (lhs == null) {
                    return -1;
                } else if (rhs == null) {
                    return 1;
                } else {
                    String lhsName = lhs.getName();
                    String rhsName = rhs.getName();

                    // Equal names compare as equal. Otherwise a name starting with test.dex sorts
                    // after the other name before the pattern is even consulted, which puts
                    // test.dex at the end.
                    if (lhsName.equals(rhsName)) {
                        return 0;
                    } else if (lhsName.startsWith("test.dex")) {
                        return 1;
                    } else if (rhsName.startsWith("test.dex")) {
                        return -1;
                    }
                    boolean lhsMatches = counter.get(lhsName);
                    boolean rhsMatches = counter.get(rhsName);
                    // When both names are numbered, they compare by the digits from index 7 up to
                    // the first dot. classes2.dex gives substring(7, 8) = 2 and classes12.dex
                    // gives 12, so 2 comes first, whereas a plain string compare would put
                    // classes12 ahead.
                    if (lhsMatches && rhsMatches) {
                        // 文件名中序号开始的位置
                        int start = 7;
                        int lhsInt;
                        int lhsDotIndex = lhsName.indexOf('.');
                        // A first dot at or before index 7, as in classes.dex whose dot is at 7,
                        // counts as number 1. Such a name ties with a name numbered 1 and precedes
                        // classes2.dex.
                        if (lhsDotIndex > start) {
                            lhsInt = Integer.parseInt(lhsName.substring(start, lhsDotIndex));
                        } else {
                            lhsInt = 1;
                        }
                        int rhsInt;
                        int rhsDotIndex = rhsName.indexOf('.');
                        if (rhsDotIndex > start) {
                            rhsInt = Integer.parseInt(rhsName.substring(start, rhsDotIndex));
                        } else {
                            rhsInt = 1;
                        }
                        if (lhsInt == rhsInt) {
                            return 0;
                        } else if (lhsInt < rhsInt) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else if (lhsMatches) {
                        return -1;
                    } else if (rhsMatches) {
                        return 1;
                    } else {
                        return lhsName.compareTo(rhsName);
                    }
                }

            }
        });
        return sortedFiles;
    }

    /**
     * 安装 (hotfix) dex 并检测是否安装成功，安装失败则回滚并抛出异常
     *
     * @param loader     PathClassLoader
     * @param dexOptDir  要生成的优化dex的文件夹
     * @param dexFiles   要安装的所有dex
     * @param newApkMd5  补丁所在目录路径
     * @throws Throwable 抛出的各种异常
     */
    public static void installDexes(Application application,
                                    PathClassLoader loader,
                                    File dexOptDir,
                                    List<File> dexFiles,
                                    String newApkMd5,
                                    long newApkVersionCode) throws Throwable {
        LogUtil.i(TAG, "installDexes dexOptDir: " + dexOptDir.getAbsolutePath() + ", dex size: " + dexFiles.size());
        // An empty list does nothing at all: currentClassLoader, installedDexCount and the patch
        // directory keep their previous state.
        if (!dexFiles.isEmpty()) {
            // The sorted order is the order in which the files reach the installer or are joined
            // into the new loader's dex path.
            dexFiles = createSortedAdditionalPathEntries(dexFiles);
            ClassLoader classLoader = loader;
            // Recorded before the branch, so on releases below 7.0, where the dexes go into this
            // same loader, currentClassLoader names the loader that now holds them.
            currentClassLoader = classLoader;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android 7.0 the patch goes into a new UFDexClassLoader that is injected
                // into the application context, not into the existing loader. The check below then
                // runs against that new loader.
                classLoader = UFClassLoaderCreator.createAndInject(application, loader, dexOptDir, dexFiles);
                currentClassLoader = classLoader;
                LogUtil.i(TAG, "installDexes classLoader : " + classLoader);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                V23Installer.installDexElements(loader, dexFiles, dexOptDir);
            } else {
                V19Installer.installDexElements(loader, dexFiles, dexOptDir);
            }
            // Set only after the install call returns. If an installer throws, the count keeps its
            // previous value and the exception leaves this method before any check.
            installedDexCount = dexFiles.size();
            LogUtil.i(TAG, "after loaded classloader: " + classLoader + ", dex size:" + installedDexCount);
            // The rollback runs only when the version check fails and newApkMd5 does not contain
            // so_uf. For a so_uf directory, a failed check is ignored.
            if (!(checkDexInstall(classLoader, newApkMd5, newApkVersionCode) || newApkMd5.contains("so_uf"))) {
                // Removes the installed entries first, while installedDexCount still matches this
                // install.
                uninstallPatchDex(classLoader);
                // Every file in the patch directory is deleted except unifixApkConfig.info. The
                // flag application_fix_failed = 1 is then written there, so the failure is on
                // record before the exception is thrown.
                ArrayList<String> blacklist = new ArrayList<>();
                blacklist.add("unifixApkConfig.info");
                UniFixInfoUtil.deleteDirectoryExcept(newApkMd5, blacklist);
                UniFixInfoUtil.writeUnifixApplicationInfo(newApkMd5, "application_fix_failed", 1);
                throw new UnifixRuntimeException("checkDexInstall failed");
            }
        }
    }

    /**
     * Returns currentClassLoader, which is null until something sets it.
     */
    public static ClassLoader getmCLoader() {
        return currentClassLoader;
    }

    /**
     * 从dexElements中移除已安装的补丁dex
     */
    public static void uninstallPatchDex(ClassLoader loader) throws NoSuchFieldException, IllegalAccessException {
        LogUtil.i(TAG, "uninstallPatchDex");
        if (installedDexCount <= 0) {
            // no need to uninstall
            return;
        }
        // Reads pathList from the given loader and hands its dexElements, with the count recorded
        // by installDexes, to ShareReflectUtil.reduceFieldArray. The loader passed must be the one
        // installDexes put the patch into.
        Field pathListField = ShareReflectUtil.findField(loader, "pathList");
        Object dexPathList = pathListField.get(loader);
        ShareReflectUtil.reduceFieldArray(dexPathList, "dexElements", installedDexCount);
    }

    /**
     * 用于dex2oat时使用
     *
     */
    public static final class DexPatchUtil {
        public static final String DEX_SUFFIX = ".dex";
        public static final String APK_SUFFIX = ".apk";
        public static final String JAR_SUFFIX = ".jar";
        public static final String ZIP_SUFFIX = ".zip";
        public static final String ODEX_DIR_NAME = "odex";
        public static final String OPTIMIZE_DEX_DIR_NAME = "optimize_dex";

        /**
         * Collects every matching file found by scanAndInject across calls. Nothing here removes
         * entries after class initialization, so each call injects files from earlier scans too.
         */
        public static HashSet<File> loadedDexFiles = new HashSet<>();

        static {
            loadedDexFiles.clear();
        }

        /**
         * 把两个类型一致的数组合成一个大数组
         *
         * @param object 数组
         * @param extraObject 数组
         * @return 合成的大数组
         */
        public static Object concatArrays(Object object, Object extraObject) {
            // The result takes the first array's component type, so both arrays must hold
            // compatible elements. For example, lengths 2 and 3 give a new 5-element array with
            // the first array's items at indexes 0–1 and the second's at 2–4.
            Class<?> localClass = object.getClass().getComponentType();
            int i = Array.getLength(object);
            int j = Array.getLength(extraObject);
            int k = i + j;
            Object result = Array.newInstance(localClass, k);
            System.arraycopy(object, 0, result, 0, i);
            System.arraycopy(extraObject, 0, result, i, j);
            return result;
        }

        /**
         * 优化dex文件并加载相关类
         *
         * @param files 要加载的dex文件
         */
        public static void injectDexElements(Context context, HashSet<File> files) {
            // Optimized output goes under files/optimize_dex, the same name as
            // OPTIMIZE_DEX_DIR_NAME.
            File optimizeDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "optimize_dex");

            if (!optimizeDir.exists()) {
                optimizeDir.mkdirs();
            }

            final PathClassLoader pathLoader;
            try {
                // The app's loader must be a PathClassLoader. Otherwise the ClassCastException is
                // caught below and nothing is injected.
                pathLoader = (PathClassLoader) context.getClassLoader();

                for (File file : files) {
                    // 用DexClassLoader加载补丁dex，优化结果放到私有目录
                    DexClassLoader dexLoader = new DexClassLoader(file.getAbsolutePath(), optimizeDir.getAbsolutePath(),
                            null, pathLoader);

                    // The DexClassLoader only serves to make the runtime build dex elements for
                    // this one file; those elements are then lifted into the app loader.
                    Object dexPathList = getPathList(dexLoader);
                    Object pathPathList = getPathList(pathLoader);
                    // 补丁dex的dexElements放在原有dexElements之前
                    Object dexElements = concatArrays(getDexElements(dexPathList), getDexElements(pathPathList));
                    // The app loader's elements are reread on each pass, so a file handled later
                    // ends up ahead of earlier ones: files A then B yield B, A, original. A
                    // HashSet has no defined iteration order, so which file counts as later is not
                    // fixed.
                    Object list = getPathList(pathLoader);
                    setDeclaredFieldValue(list, list.getClass(), "dexElements", dexElements);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 获取pathList中的dexElements
         *
         * @param obj obj
         * @return 要访问的成员
         */
        public static Object getDexElements(Object obj) throws NoSuchFieldException, IllegalAccessException {
            // obj must be the DexPathList itself, because getDeclaredFieldValue only sees fields
            // declared directly on the class it is given.
            return getDeclaredFieldValue(obj, obj.getClass(), "dexElements");
        }

        /**
         * 可使类对象直接获取成员变量
         *
         * @param object 类对象
         * @param clazz class类型
         * @param filedName 变量名称
         * @return 要访问的成员
         */
        public static Object getDeclaredFieldValue(Object object, Class<?> clazz, String filedName)
                throws NoSuchFieldException, IllegalAccessException {
            // getDeclaredField does not search superclasses, so callers must pass the exact
            // declaring class.
            Field field = clazz.getDeclaredField(filedName);
            field.setAccessible(true);
            return field.get(object);
        }

        /**
         * 获取记录dexList的pathList
         *
         * @param loader dex文件classloader
         * @return pathList
         */
        public static Object getPathList(Object loader)
                throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
            // Naming BaseDexClassLoader as the declaring class lets the lookup work for a
            // PathClassLoader, a DexClassLoader or any other subclass passed in.
            return getDeclaredFieldValue(loader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");
        }

        /**
         * 扫描默认的odex目录并加载其中的dex
         */
        public static void loadPatchDexes(Context context) {
            scanAndInject(context, null);
        }

        public static void scanAndInject(Context context, File dir) {
            // A null context returns without scanning or injecting.
            if (context == null) {
                return;
            }
            if (dir == null) {
                dir = new File(context.getFilesDir(), ODEX_DIR_NAME);
            }

            // listFiles gives null for a missing or unreadable directory. Using an empty array
            // still reaches injectDexElements, which then injects only files collected by earlier
            // calls.
            File[] listed = dir.listFiles();
            if (listed == null) {
                listed = new File[0];
            }
            for (File file : listed) {
                // Takes only names that start with classes and end in .dex, .apk, .jar or .zip.
                // For example, classes2.dex and classes.zip qualify, but patch.dex does not.
                if (file.getName().startsWith("classes") && (file.getName().endsWith(DEX_SUFFIX)
                        || file.getName().endsWith(APK_SUFFIX) || file.getName().endsWith(JAR_SUFFIX)
                        || file.getName().endsWith(ZIP_SUFFIX))) {
                    loadedDexFiles.add(file);
                }
            }

            injectDexElements(context, loadedDexFiles);
        }

        public static void setDeclaredFieldValue(Object object, Class<?> clazz, String filedName, Object value)
                throws NoSuchFieldException, IllegalAccessException {
            // Like getDeclaredFieldValue, this sees only fields declared directly on clazz.
            Field field = clazz.getDeclaredField(filedName);
            field.setAccessible(true);
            field.set(object, value);
        }
    }

    /**
     * 适用于 Android 6.0
     */
    public static final class V23Installer {
        /**
         * Only forwards to installDexElements.
         */
        public static void install(ClassLoader loader, List<File> additionalClassPathEntries,
                                    File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IOException {
            installDexElements(loader, additionalClassPathEntries, optimizedDirectory);
        }

        public static void installDexElements(ClassLoader loader, List<File> additionalClassPathEntries,
                                               File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IOException {
            // Works on the loader's own pathList. makePathElements2 builds the new elements from a
            // copy of the file list, and they go with the dexElements field name to
            // ShareReflectUtil.expandFieldArray.
            Field pathListField = ShareReflectUtil.findField(loader, "pathList");
            Object dexPathList = pathListField.get(loader);
            ArrayList<IOException> suppressedExceptions = new ArrayList<IOException>();
            ShareReflectUtil.expandFieldArray(dexPathList, "dexElements", makePathElements2(dexPathList,
                    new ArrayList<File>(additionalClassPathEntries),
                    optimizedDirectory,
                    suppressedExceptions));

            // IOExceptions collected while building elements are checked only after the field
            // update, so the loader already holds the new elements when the first one is logged
            // and thrown. Any further ones are neither logged nor thrown.
            if (suppressedExceptions.size() > 0) {
                for (IOException e : suppressedExceptions) {
                    LogUtil.w(TAG, "Exception in makePathElement" + e.toString());
                    throw e;
                }
            }
        }

        public static Object[] makePathElements2(Object dexPathList, ArrayList<File> files, File optimizedDirectory,
                                                  ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException,
                NoSuchMethodException {
            Method makeDexElements = null;
            try {
                // The lookup order is makePathElements(List, File, List), then
                // makePathElements(ArrayList, File, ArrayList), then the two makeDexElements
                // signatures through V19Installer. A NoSuchMethodException escapes only when all
                // four are missing.
                makeDexElements = ShareReflectUtil.findMethod(dexPathList, "makePathElements", List.class, File.class, List.class);
            } catch (NoSuchMethodException e) {
                LogUtil.e(TAG, "NoSuchMethodException: makePathElements(List,File,List) failure");
                try {
                    makeDexElements = ShareReflectUtil.findMethod(dexPathList, "makePathElements", ArrayList.class, File.class, ArrayList.class);
                } catch (NoSuchMethodException e1) {
                    LogUtil.e(TAG, "NoSuchMethodException: makeDexElements(ArrayList,File,ArrayList) failure");
                    // 回退到 makeDexElements 的方式
                    try {
                        LogUtil.e(TAG, "NoSuchMethodException: try use v19 instead");
                        return V19Installer.invokeMakeDexElements(dexPathList, files, optimizedDirectory,
                                suppressedExceptions);
                    } catch (NoSuchMethodException e2) {
                        LogUtil.e(TAG, "NoSuchMethodException: makeDexElements(List,File,List) failure");
                        throw e2;
                    }
                }
            }
            // suppressedExceptions is passed through so the platform method can record per-file
            // IOExceptions, which installDexElements then checks.
            return (Object[]) makeDexElements.invoke(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }
    }

    /**
     * 适用于 Android 6.0 以下
     */
    public static final class V19Installer {

        public static void install(ClassLoader loader, List<File> additionalClassPathEntries,
                                    File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IOException {

            installDexElements(loader, additionalClassPathEntries, optimizedDirectory);
        }

        public static void installDexElements(ClassLoader loader, List<File> additionalClassPathEntries,
                                               File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException, IOException {
            // Same flow as V23Installer but builds elements through invokeMakeDexElements.
            Field pathListField = ShareReflectUtil.findField(loader, "pathList");
            Object dexPathList = pathListField.get(loader);
            ArrayList<IOException> suppressedExceptions = new ArrayList<IOException>();
            ShareReflectUtil.expandFieldArray(dexPathList, "dexElements", invokeMakeDexElements(dexPathList,
                    new ArrayList<File>(additionalClassPathEntries),
                    optimizedDirectory,
                    suppressedExceptions));

            // As in V23Installer, the elements are already in place when the first collected
            // IOException is thrown.
            if (suppressedExceptions.size() > 0) {
                for (IOException e : suppressedExceptions) {
                    LogUtil.w(TAG, "Exception in makeDexElement" + e.toString());
                    throw e;
                }
            }
        }

        /**
         * A plain alias for invokeMakeDexElements.
         */
        public static Object[] makeDexElements3(Object dexPathList, ArrayList<File> files, File optimizedDirectory,
                                                 ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException,
                NoSuchMethodException {
            return invokeMakeDexElements(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }

        public static Object[] invokeMakeDexElements(Object dexPathList, ArrayList<File> files, File optimizedDirectory,
                                                      ArrayList<IOException> suppressedExceptions)
                throws IllegalAccessException, InvocationTargetException,
                NoSuchMethodException {
            Method makeDexElements;
            try {
                // Tries makeDexElements(ArrayList, File, ArrayList) first, then the List-typed
                // signature. If neither exists, the second NoSuchMethodException is rethrown.
                makeDexElements = ShareReflectUtil.findMethod(dexPathList, "makeDexElements", ArrayList.class, File.class, ArrayList.class);
            } catch (NoSuchMethodException e) {
                LogUtil.e(TAG, "NoSuchMethodException: makeDexElements(ArrayList,File,ArrayList) failure");
                try {
                    makeDexElements = ShareReflectUtil.findMethod(dexPathList, "makeDexElements", List.class, File.class, List.class);
                } catch (NoSuchMethodException e1) {
                    LogUtil.e(TAG, "NoSuchMethodException: makeDexElements(List,File,List) failure");
                    throw e1;
                }
            }
            return (Object[]) makeDexElements.invoke(dexPathList, files, optimizedDirectory, suppressedExceptions);
        }
    }


    /**
     * 通过 makeDexElements(ArrayList,File) 安装补丁dex
     */
    public static final class V14Installer {

        public static void install(ClassLoader loader, List<File> additionalClassPathEntries,
                                    File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException {
            installDexElements(loader, additionalClassPathEntries, optimizedDirectory);
        }

        public static void installDexElements(ClassLoader loader, List<File> additionalClassPathEntries,
                                               File optimizedDirectory) throws IllegalArgumentException, IllegalAccessException,
                NoSuchFieldException, InvocationTargetException, NoSuchMethodException {
            // Uses the two-argument makeDexElements(ArrayList, File), which takes no exception
            // list. A failure inside it surfaces only as an InvocationTargetException from the
            // reflective call.
            Field pathListField = ShareReflectUtil.findField(loader, "pathList");
            Object dexPathList = pathListField.get(loader);
            ShareReflectUtil.expandFieldArray(dexPathList, "dexElements", makeDexElements2(dexPathList,
                    new ArrayList<File>(additionalClassPathEntries), optimizedDirectory));
        }

        public static Object[] makeDexElements2(Object dexPathList, ArrayList<File> files, File optimizedDirectory)
                throws IllegalAccessException, InvocationTargetException,
                NoSuchMethodException {
            Method makeDexElements = ShareReflectUtil.findMethod(dexPathList, "makeDexElements", ArrayList.class, File.class);
            return (Object[]) makeDexElements.invoke(dexPathList, files, optimizedDirectory);
        }
    }
}
