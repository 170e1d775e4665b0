/*
 * Shadows Robolectric's ActivityThread so that binding an app behaves as it does on a device.
 * getPackageInfo first runs the real method; the first time, it stores the resulting LoadedApk in
 * the bound application's AppBindData and writes its class loader into the LoadedApk's
 * mClassLoader field. getPackageManager wraps Robolectric's package manager service in a dynamic
 * proxy. The proxy answers getPackageInfo from the system context's PackageManager and passes
 * every other call through. The three reflector interfaces reach the hidden methods and fields
 * involved.
 */
package com.netease.onmyoji;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityThread;
import android.app.LoadedApk;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.CompatibilityInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ActivityThread as a device binds the app: the bound application's data holds the
 * app's LoadedApk (AppBindData.info) and that holds its class loader, which Robolectric leaves
 * empty, and the package manager service answers getPackageInfo, which LoadedApk.makeApplication
 * asks.
 */
@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class ShadowBindingActivityThread extends ShadowActivityThread {

    @Implementation
    protected LoadedApk getPackageInfo(ApplicationInfo ai, CompatibilityInfo compatInfo, int flags) {
        // @Direct calls the real ActivityThread method rather than this shadow, so the override
        // does not recurse.
        LoadedApk loadedApk = reflector(ThreadReflector.class, realActivityThread).getPackageInfo(ai, compatInfo, flags);
        Object bound = reflector(ThreadReflector.class, realActivityThread).getBoundApplication();
        // The info is set only while empty, so later getPackageInfo calls for other packages leave
        // the bound app's LoadedApk alone.
        if (bound != null && reflector(BindDataReflector.class, bound).getInfo() == null) {
            reflector(BindDataReflector.class, bound).setInfo(loadedApk);
            // getClassLoader returns the LoadedApk's loader. Storing it in mClassLoader means code
            // that reads the field directly finds the same loader.
            reflector(LoadedApkReflector.class, loadedApk).setClassLoader(loadedApk.getClassLoader());
        }
        return loadedApk;
    }

    @Implementation
    public static Object getPackageManager() {
        final Object robolectric = ShadowActivityThread.getPackageManager();
        // The first interface that Robolectric's object implements is taken as the service
        // interface, and the proxy implements only that.
        Class<?> service = robolectric.getClass().getInterfaces()[0];
        return Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if ("getPackageInfo".equals(method.getName())) {
                try {
                    return ((Context) ActivityThread.currentActivityThread().getSystemContext()).getPackageManager()
                            .getPackageInfo((String) args[0], ((Number) args[1]).intValue());
                } catch (PackageManager.NameNotFoundException e) {
                    // An unknown package gives null instead of a thrown exception.
                    return null;
                }
            }
            try {
                return method.invoke(robolectric, args);
            } catch (InvocationTargetException e) {
                // Unwrapping gives the caller the service's own exception rather than the
                // reflection wrapper.
                throw e.getCause();
            }
        });
    }

    @ForType(ActivityThread.class)
    interface ThreadReflector {
        @Direct
        LoadedApk getPackageInfo(ApplicationInfo ai, CompatibilityInfo compatInfo, int flags);

        @Accessor("mBoundApplication")
        Object getBoundApplication();
    }

    @ForType(LoadedApk.class)
    interface LoadedApkReflector {
        @Accessor("mClassLoader")
        void setClassLoader(ClassLoader classLoader);
    }

    @ForType(className = "android.app.ActivityThread$AppBindData")
    interface BindDataReflector {
        @Accessor("info")
        Object getInfo();

        @Accessor("info")
        void setInfo(Object info);
    }
}
