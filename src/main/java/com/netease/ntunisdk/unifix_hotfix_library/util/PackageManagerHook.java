/*
 * Replaces the static sPackageManager field of android.app.ActivityThread, through ReflectUtil2,
 * with a dynamic proxy that implements IPackageManager and forwards every call to the object that
 * was there before. Only getActivityInfo results are changed: when the returned ActivityInfo's
 * applicationInfo.nativeLibraryDir contains packageName, it is set to soPath in place, so code in
 * this process that looks up activity info sees the given native library directory. Calling it
 * again wraps the current proxy in another one, and both rewrites then apply. Any exception during
 * setup is logged and ends the method.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.pm.ActivityInfo;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

public class PackageManagerHook {

    public static final String LOG_TAG = "HookPackageManager";

    /**
     * 代理 ActivityThread 的 sPackageManager，
     * getActivityInfo 返回的 nativeLibraryDir 含有 packageName 时替换为 soPath
     *
     * @param soPath      替换后的 so 目录
     * @param packageName 用于匹配 nativeLibraryDir 的包名
     */
    public static void hookPackageManager(
            String soPath, String packageName) {
        LogUtil.i(LOG_TAG, "hookPackageManager soPath | packageName : " + soPath + " | " + packageName);
        // The current value is read before the proxy exists and captured by the handler; if
        // reading or class lookup fails, the field is never replaced.
        try {
            //获取ActivityThread里面原始的 sPackageManager对象
            final Object originalPackageManager = ReflectUtil2.getFieldValue("android.app" +
                    ".ActivityThread",
                    null, "sPackageManager");
            //IPackageManager 接口
            Class<?> iPackageManagerClass = Class.forName("android.content.pm" +
                    ".IPackageManager");

            // java.lang.reflect.Proxy also routes equals, hashCode and toString through the
            // handler, so they too are forwarded to the original object.
            Object newPackageManager = Proxy.newProxyInstance(
                    iPackageManagerClass.getClassLoader(),
                    new Class[]{iPackageManagerClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object o, Method method, Object[] args) throws Throwable {
                            // Each call's name and arguments are logged with android.util.Log
                            // directly, not through LogUtil.
                            if (args != null) {
                                Log.d(LOG_TAG, "objects: " + Arrays.toString(args));
                            }
                            Log.d(LOG_TAG, "method: " + method.getName());
                            Object obj;

                            try {
                                // Method.invoke wraps exceptions from the target in
                                // InvocationTargetException; rethrowing the cause gives the caller
                                // the original exception, such as a RemoteException, instead of
                                // the wrapper.
                                obj = method.invoke(originalPackageManager, args);
                            } catch (Exception e) {
                                if (e.getCause() != null) {
                                    throw e.getCause();
                                } else {
                                    throw e;
                                }
                            }

                            // Only getActivityInfo is inspected; every other method's result is
                            // returned exactly as the original produced it.
                            if ("getActivityInfo".equals(method.getName())
                                    && obj != null) {
                                ActivityInfo activityInfo = (ActivityInfo) obj;
                                String nativeLibraryDir = activityInfo.applicationInfo.nativeLibraryDir;
                                LogUtil.i(LOG_TAG, "hookPackageManager nativeLibraryDir = " + nativeLibraryDir);
                                // A substring test: with packageName "com.example.game", a
                                // nativeLibraryDir of "/data/app/com.example.game-1/lib/arm"
                                // contains it and is replaced by soPath.
                                if (nativeLibraryDir.contains(packageName)) {
                                    activityInfo.applicationInfo.nativeLibraryDir = soPath;
                                }
                            }
                            return obj;
                        }
                    }
            );
            // 替换掉ActivityThread里面的 sPackageManager 字段
            ReflectUtil2.setFieldValue(
                    "android.app.ActivityThread",
                    "sPackageManager",
                    null,
                    newPackageManager);
        } catch (Exception e) {
            // Setup errors are logged rather than thrown, so callers cannot tell whether the field
            // was replaced.
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "hookPackageManager: " + e.toString());
        }
    }
}
