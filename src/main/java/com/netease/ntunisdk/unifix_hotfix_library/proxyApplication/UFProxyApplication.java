/*
 * A proxy Application that runs first, loads the hotfix, and then builds and starts the real
 * application named in the manifest meta-data. attachBaseContext cleans the cache in the main
 * process and triggers time recording. It then runs UniFixLoader.tryLoad and sets
 * restrictedBackupMode to true on the ActivityThread bind data. onCreate, which the framework
 * calls later, resolves the real class name and creates that Application, either through
 * makeApplicationBriefly or through LoadedApk.makeApplication. It swaps the new app into the
 * ActivityThread and LoadedApk fields, reinstalls content providers against it unless the real
 * class is the protection stub, and finally calls its onCreate. mTimeInit, set in
 * attachBaseContext, times both phases.
 */
package com.netease.ntunisdk.unifix_hotfix_library.proxyApplication;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.unifix_hotfix_library.ProcessUtil;
import com.netease.ntunisdk.unifix_hotfix_library.UniFixLoader;
import com.netease.ntunisdk.unifix_hotfix_library.util.CacheCleaner;
import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.ReflectUtil2;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 说明：代理的Application，加载热修复后再创建并启动原始的 Application
 */
public final class UFProxyApplication extends Application {
    private static final String TAG = "UFProxyApplication";

    private static final String CLASS_NAME_LOADED_APK = "android.app.LoadedApk";
    private static final String CLASS_NAME_ACTIVITY_THREAD = "android.app.ActivityThread";

    /**
     * Used as the declaring class for reflective access to the object stored in
     * ActivityThread.mBoundApplication.
     */
    private static final String APP_BIND_DATA = "android.app.ActivityThread$AppBindData";
    /**
     * 安全加固壳的 application 类名
     */
    private static final String UNI_SEC_APP_STUB = "com.netease.android.protect.StubApp";

    /**
     * 用于 UFProxyApplication 初始化计时
     */
    private long mTimeInit;

    /**
     * 用于 UFProxyApplication appClassName从 对应包名的manifest中 metaData 获取
     *
     * @return String 默认值为 Application 全路径
     */
    private String getOriApplicationName() {
        // Falls back to android.app.Application when there is no meta-data, when the key is
        // absent, or when the package lookup throws NameNotFoundException.
        try {
            PackageManager pm = this.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                if (metaData.containsKey("UNIFIX_APPLICATION_CLASS_NAME")) {
                    return metaData.getString("UNIFIX_APPLICATION_CLASS_NAME");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "android.app.Application";
    }

    /**
     * 将 provider 的 applicationInfo 替换为当前 app 的，再重新安装一次 provider
     *
     * @param at             activity thread
     * @param abd            app bind data
     * @param app            当前的app
     */
    private void installContentProvider(
            Object at,
            Object abd,
            Application app) {
        // A null providers list means there is nothing to reinstall, so the method returns before
        // touching the ActivityThread.
        Object contentProviders = ReflectUtil2.getFieldValue(APP_BIND_DATA, abd, "providers");
        LogUtil.i(TAG, "in installContentProvider " + contentProviders);
        if (contentProviders == null) {
            LogUtil.i(TAG, "installContentProvider skip because providers is null");
            return;
        }
        if (contentProviders instanceof List) {
            List<ProviderInfo> infos = (List) contentProviders;
            LogUtil.i(TAG, "in installContentProvider infos " + infos);
            for (ProviderInfo pi : infos) {
                // Each ProviderInfo is edited in place, so the same list handed to
                // installContentProviders carries the real app's ApplicationInfo.
                pi.applicationInfo = app.getApplicationInfo();
            }
            // The real app is passed as the Context, so the providers installed here are created
            // against it rather than against the proxy.
            ReflectUtil2.invokeMethod(at.getClass().getName(),
                    "installContentProviders", at,
                    new Class[]{
                            Context.class,
                            List.class
                    }, new Object[]{
                            app,
                            contentProviders
                    }
            );

            Object mH = ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD, at, "mH");
            LogUtil.i(TAG, "in installContentProvider mH " + mH);
            if (mH instanceof Handler) {
                LogUtil.i(TAG, "in _installContentProvider handler");
                // The message code defaults to 132. On SDK O and below it is instead read from the
                // handler's ENABLE_JIT field, and it is sent after 10 * 1000 = 10000 ms.
                Integer code = 132;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    code = (Integer) ReflectUtil2.getFieldValue(mH.getClass().getName(), mH, "ENABLE_JIT");
                }
                ((Handler) mH).sendEmptyMessageDelayed(code, 10 * 1000);
                LogUtil.i(TAG, "in installContentProvider after send");
            }
        } else {
            LogUtil.i(TAG, "installContentProvider providers is %s not a list" + contentProviders.toString());
        }
        LogUtil.i(TAG, "out installContentProvider");
    }

    /**
     * 是否为 Samsung 且 Android 13 及以上的机型
     */
    private boolean isSpecialDevice() {
        // Both the brand string and SDK >= TIRAMISU must hold; either check failing alone sends
        // onCreate down the makeApplication path.
        boolean isSamsumg = "samsung".equals(Build.BRAND);
        boolean isAndroid13 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ;

        return isSamsumg && isAndroid13;
    }
    /**
     * {@inheritDoc}
     *
     * @param paramContext
     */
    @Override
    public void attachBaseContext(Context paramContext) {
        // super runs first so the base context exists before anything below needs it.
        super.attachBaseContext(paramContext);
        // Start time shared with the log lines in onCreate, so the later timings include the
        // hotfix load.
        mTimeInit = System.currentTimeMillis();

        try {
            LogUtil.setIsDebug(false);

            // 判断是否主进程
            Boolean isMain = ProcessUtil.isMainProcess(paramContext);

            // 主进程情况，按标记清理缓存
            // 并调用 AppTimeRecorder的triggerRecord
            if (null != isMain && isMain) {
                // The marker file is deleted only after clearAll, so each marker causes exactly
                // one cleanup, and it runs before tryLoad in the same call.
                if (CacheCleaner.hasCleanupMarker(paramContext)) {
                    CacheCleaner.clearAll(paramContext);
                    CacheCleaner.getCleanupMarkerFile(paramContext).delete();
                }
                AppTimeRecorder.getInstance(paramContext).triggerRecord();
            }

            UniFixLoader loader = new UniFixLoader();
            // Any Throwable from loading is caught below, so a failed hotfix still lets the app
            // start without the patch.
            loader.tryLoad(this, paramContext, isMain);

            LogUtil.i(TAG, "unifix spend time : " + String.valueOf(System.currentTimeMillis() - mTimeInit));
        } catch (Throwable t) {
            if (LogUtil.isDebug) {
                t.printStackTrace();
            }
            LogUtil.e(TAG, "attachBaseContext -> tryLoad -> t: " + t);
        }
        // A separate try block ensures the flag is still set when loading failed. In AOSP, a true
        // restrictedBackupMode makes bind skip installing providers, so they are not created
        // against the proxy; onCreate resets the flag and installs them itself.
        try {
            // 在这里先把 restrictedBackupMode 设置为true
            Object abd = ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD,
                    ReflectUtil2.invokeStaticMethod(CLASS_NAME_ACTIVITY_THREAD,
                            "currentActivityThread", new Class[0], new Object[0]),
                    "mBoundApplication");
            // Only the stub case leaves this true; every other case turns it back to false in
            // onCreate.
            ReflectUtil2.setFieldValue(APP_BIND_DATA, "restrictedBackupMode", abd, true);
        } catch (Throwable t) {
            if (LogUtil.isDebug) {
                t.printStackTrace();
            }
            LogUtil.e(TAG, "attachBaseContext -> restrictedBackupMode -> t: " + t);
        }
    }

    // 通过 ContextImpl.createAppContext 与 Instrumentation 直接创建原始 application
    public Application makeApplicationBriefly(
            Object at,
            Object loadedApk,
            Instrumentation instr,
            ClassLoader cl,
            String appClassName) throws Exception {

        // Builds a ContextImpl for the LoadedApk, lets Instrumentation.newApplication load
        // appClassName through cl and attach that context, then points the context's outer context
        // at the new app. The app is not registered anywhere, so onCreate adds it to
        // mAllApplications and LoadedApk.mApplication. Reflection failures propagate to the
        // caller.
        Class<?> contextImplClass = Class.forName("android.app.ContextImpl");
        Method createAppContextMethod = contextImplClass.getDeclaredMethod("createAppContext", at.getClass(), loadedApk.getClass());
        createAppContextMethod.setAccessible(true);
        Context appContext = (Context) createAppContextMethod.invoke(null, at, loadedApk);

        Application app = instr.newApplication(cl, appClassName, appContext);

        Class<?> contextClass = appContext.getClass();
        Method setOuterContextMethod = contextClass.getDeclaredMethod("setOuterContext", Context.class);
        setOuterContextMethod.setAccessible(true);
        setOuterContextMethod.invoke(appContext, app);
        return app;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String orAppClassName = getOriApplicationName();
        LogUtil.i(TAG, "onCreate appClassName : " + orAppClassName);

        // When the real class is the protection stub, restrictedBackupMode stays true and the
        // provider reinstall below is skipped.
        boolean isStubApp = UNI_SEC_APP_STUB.equals(orAppClassName);

        //1.反射得到app在AMS启动期封装的对象，里面有app的基本信息
        Object activityThread = ReflectUtil2.invokeStaticMethod(CLASS_NAME_ACTIVITY_THREAD,
                "currentActivityThread", new Class[0], new Object[0]);
        Object appBindData = ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD,
                activityThread, "mBoundApplication");
        if (!isStubApp) {
            // 把 restrictedBackupMode 改回 false
            ReflectUtil2.setFieldValue(APP_BIND_DATA,
                    "restrictedBackupMode", appBindData, false);
        }
        //2.得到loadedapk对象
        Object loadedApk = ReflectUtil2.getFieldValue(APP_BIND_DATA, appBindData, "info");
        // Stays null unless the special-device path succeeds, and a null value selects the
        // makeApplication fallback below.
        Application app = null;

        // Samsung Android13+ 机型额外处理
        if (isSpecialDevice()) {
            LogUtil.d(TAG, "makeApplicationBriefly");
            try {
                // 尝试以这种方法初始化
                app = makeApplicationBriefly(activityThread,
                        loadedApk,
                        (Instrumentation) ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD, activityThread, "mInstrumentation"),
                        this.getClassLoader(),
                        orAppClassName);
            } catch (Exception e) {
                if (LogUtil.isDebug) {
                    e.printStackTrace();
                }
                LogUtil.e(TAG, "makeApplicationBriefly -> e: " + e.getMessage());
            }
        }

        // 当前的 mInitialApplication，即代理 app
        Object mInitialApplication = ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD,
                activityThread, "mInitialApplication");
        // 从进程的 application 列表中移除代理 app
        ArrayList<Application> exampleApps = (ArrayList) ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD,
                activityThread, "mAllApplications");
        // Removes the proxy so the real app can take its place as the process's registered
        // application.
        exampleApps.remove(mInitialApplication);
        ApplicationInfo appInfoInLoadedApk = (ApplicationInfo) ReflectUtil2.getFieldValue(CLASS_NAME_LOADED_APK,
                loadedApk, "mApplicationInfo");
        ApplicationInfo appInfoInAppBindData = (ApplicationInfo) ReflectUtil2.getFieldValue(APP_BIND_DATA,
                appBindData, "appInfo");
        // Both copies of ApplicationInfo now name the real class, which is what
        // LoadedApk.makeApplication reads when it picks the class to instantiate.
        appInfoInLoadedApk.className = orAppClassName;
        appInfoInAppBindData.className = orAppClassName;

        // 若已经特殊处理，直接使用
        if (null != app) {
            // make 非 null 情况
            LogUtil.d(TAG, "special situation, make protectApp success");
            // makeApplicationBriefly registered nothing, so the list and LoadedApk.mApplication
            // are filled in here.
            exampleApps.add(app);
            ReflectUtil2.setFieldValue(CLASS_NAME_LOADED_APK, "mApplication", loadedApk, app);
        } else {
            // make null 情况
            LogUtil.d(TAG, "non special situation");
            // LoadedApk.makeApplication returns any existing mApplication, which here is the
            // proxy, so the field is cleared to force a new instance. A null Instrumentation keeps
            // it from calling onCreate, which runs at the end instead.
            ReflectUtil2.setFieldValue(CLASS_NAME_LOADED_APK, "mApplication", loadedApk, null);
            app = (Application) ReflectUtil2.invokeMethod(CLASS_NAME_LOADED_APK, "makeApplication", loadedApk,
                    new Class[]{boolean.class, Instrumentation.class}, new Object[]{false, null});
        }

        // Without an app, provider reinstall and onCreate are both skipped.
        if (app == null) {
            LogUtil.e(TAG, "onCreate: app is null");
            return;
        }

        // From here on, ActivityThread reports the real app as the process's initial application.
        ReflectUtil2.setFieldValue(CLASS_NAME_ACTIVITY_THREAD, "mInitialApplication",
                activityThread, app);

        if (!isStubApp) {
            installContentProvider(activityThread, appBindData, app);
            // provider 里的 mContext 都设置成原始 app
            Object providerMap = ReflectUtil2.getFieldValue(CLASS_NAME_ACTIVITY_THREAD,
                    activityThread, "mProviderMap");
            LogUtil.i(TAG, "provider map " + providerMap);
            // Only records with a local provider are updated; records whose mLocalProvider is null
            // are left as they are.
            for (Object pro : ((Map) providerMap).values()) {
                Object localProvider = ReflectUtil2.getFieldValue("android.app.ActivityThread$ProviderClientRecord",
                        pro, "mLocalProvider");
                if (localProvider != null) {
                    ReflectUtil2.setFieldValue("android.content.ContentProvider", "mContext",
                            localProvider, app);
                }
            }
        }
        LogUtil.i(TAG, "proxy Application init ok time used:" + String.valueOf(System.currentTimeMillis() - mTimeInit));

        // onCreate runs last, so the real app starts with providers already bound to it and itself
        // recorded as the initial application.
        app.onCreate();
        LogUtil.d(TAG, "proxy Application call onCreate ok time used:" + String.valueOf(System.currentTimeMillis() - mTimeInit));
    }
}
