/*
 * Picks the best abi directory of a patch's lib tree and puts it at the front of a DexPathList's
 * native search path. The same abi from a second lib tree, if present, goes right after it. The
 * class loader is the one SystemClassLoaderAdder holds when it has one, else the app's, so the dex
 * install must run first for the libraries to reach the patch loader. Two layouts are handled: a
 * plain array of directories on older systems, and a directory list plus an element array later,
 * whose element factory changed shape at API 26.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.Application;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Puts a native library directory (lib/ with one subdirectory per abi) first in the search path of
 * the class loader that holds the patch, so System.loadLibrary finds the fixed libraries.
 */
public class SoFixer {
    public static final String TAG = "SoFixer";

    /**
     * The abi directory that the last successful loadNativeLibrary put first.
     */
    public static String nativeLibraryDir;

    public static boolean canLoadNativeLibrary(String libDir, String[] abis) {
        // Runs the same search as loadNativeLibrary without changing anything.
        return findAbiDir(libDir, abis) != null;
    }

    /**
     * The directory of the first abi in abis (the device's order of preference) that holds a
     * lib*.so, or null.
     */
    public static File findAbiDir(String libDir, String[] abis) {
        if (libDir == null || abis == null) {
            return null;
        }
        for (String abi : abis) {
            File abiDir = new File(libDir, abi);
            // listFiles returns null when the abi directory is missing or not a directory, and
            // that abi is then skipped.
            File[] files = abiDir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Example: with abis {arm64-v8a, armeabi-v7a} and only lib/armeabi-v7a/libgame.so
                // present, arm64-v8a is skipped and lib/armeabi-v7a is returned. A file not named
                // lib*.so does not count.
                if (file.isFile() && file.getName().startsWith("lib") && file.getName().endsWith(".so")) {
                    return abiDir;
                }
            }
        }
        return null;
    }

    /**
     * @param libDir       the lib directory whose abi directory goes first
     * @param secondLibDir nullable; its directory of the same abi goes second
     */
    public static boolean loadNativeLibrary(Application application, String libDir, String secondLibDir) {
        LogUtil.i(TAG, "loadNativeLibrary libDir: " + libDir + ", secondLibDir: " + secondLibDir);
        File abiDir = findAbiDir(libDir, Build.SUPPORTED_ABIS);
        if (abiDir == null) {
            LogUtil.w(TAG, "loadNativeLibrary: no library for " + Arrays.toString(Build.SUPPORTED_ABIS) + " in " + libDir);
            return false;
        }
        List<File> dirs = new ArrayList<>();
        dirs.add(abiDir);
        if (secondLibDir != null) {
            // The second tree is searched only for the abi already chosen, so both directories
            // serve the same abi. A missing directory is left out rather than failing the load.
            File secondAbiDir = new File(secondLibDir, abiDir.getName());
            if (secondAbiDir.isDirectory()) {
                dirs.add(secondAbiDir);
            }
        }
        try {
            ClassLoader loader = SystemClassLoaderAdder.getmCLoader() != null
                    ? SystemClassLoaderAdder.getmCLoader() : application.getClassLoader();
            Object pathList = ShareReflectUtil.findField(loader, "pathList").get(loader);
            Field directoriesField = ShareReflectUtil.findField(pathList, "nativeLibraryDirectories");
            if (directoriesField.getType().isArray()) {
                // up to API 22 the directories are the search path
                ShareReflectUtil.expandFieldArray(pathList, "nativeLibraryDirectories", dirs.toArray(new File[0]));
            } else {
                @SuppressWarnings("unchecked")
                List<File> directories = (List<File>) directoriesField.get(pathList);
                // The list is changed in place before the element array is rebuilt, so both
                // structures list the new directories first.
                directories.addAll(0, dirs);
                // The elements made from dirs go in front of nativeLibraryPathElements, because
                // lookups walk that array and the first match wins.
                ShareReflectUtil.expandFieldArray(pathList, "nativeLibraryPathElements", makeNativeElements(pathList, dirs));
            }
            // This is set only after the search path was changed, so a failed attempt keeps the
            // previous value.
            nativeLibraryDir = abiDir.getAbsolutePath();
            LogUtil.i(TAG, "loadNativeLibrary nativeLibraryDir: " + nativeLibraryDir);
            return true;
        } catch (Throwable t) {
            if (LogUtil.isDebug) {
                t.printStackTrace();
            }
            LogUtil.e(TAG, "loadNativeLibrary failed: " + t);
            return false;
        }
    }

    public static Object[] makeNativeElements(Object pathList, List<File> dirs) throws Exception {
        // From API 26 makePathElements takes only the list. Before that it also takes an
        // optimized-dex directory (null here) and a list that collects IOExceptions, which is then
        // discarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (Object[]) ShareReflectUtil.findMethod(pathList, "makePathElements", List.class).invoke(null, dirs);
        }
        return (Object[]) ShareReflectUtil.findMethod(pathList, "makePathElements", List.class, File.class, List.class)
                .invoke(null, dirs, null, new ArrayList<IOException>());
    }
}
