package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.ThrowableLogger;

/**
 * 崩溃监控（NTCrashHunterKit）配置工具。
 * <p>
 * 负责 NTCrashHunterKit 的初始化、参数设置和启动。
 * 通过 Class.forName 动态检测是否引入了 NTCrashHunterKit。
 */
public class CrashHunterConfig {

    public static final String CRASH_HUNTER_TAG = "LiteCrashHunterConfig";

    /**
     * 配置崩溃监控工具。
     * <p>
     * 通过 Class.forName 动态检查是否引入 NTCrashHunterKit 依赖，
     * 若已引入则初始化并设置 project/appkey 参数后启动崩溃监控；出错时只记录日志。
     *
     * @param context 上下文
     * @param project 项目标识
     * @param appKey  项目 key
     */
    public static void configCrashHunter(Context context, String project, String appKey) {
        try {
            // Without both project and appKey the kit is neither initialised nor started.
            if (TextUtils.isEmpty(project) || TextUtils.isEmpty(appKey)) {
                return;
            }

            // This throws when the kit is not on the classpath. The Throwable catch turns that
            // into a log entry, and nothing is initialised or started.
            Class.forName("com.netease.androidcrashhandler.NTCrashHunterKit");

            NTCrashHunterKit.sharedKit().init(context);

            NTCrashHunterKit.sharedKit().setParam("project", project);
            NTCrashHunterKit.sharedKit().setParam("appkey", appKey);

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // use read apk version name and version code
            String verStr = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode) + "_" + info.versionName;
            // The string is versionCode_versionName, using the long code on Android P and above.
            // For example, 120 and "1.2.0" give "120_1.2.0". The same value goes into both params.
            NTCrashHunterKit.sharedKit().setParam("engine_version", verStr);
            NTCrashHunterKit.sharedKit().setParam("res_version",    verStr);

            // Hunting starts only after all params are set.
            NTCrashHunterKit.sharedKit().startHuntingCrash();
        } catch (Throwable throwable) {

            // 记录异常
            ThrowableLogger.logThrowable(throwable, new StringBuilder("configCrashHunter throwable: "), CRASH_HUNTER_TAG);

        }
    }
}
