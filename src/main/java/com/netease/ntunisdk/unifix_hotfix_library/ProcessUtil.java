/*
 * Finds the name of the running process and tells whether it is the app's main process.
 * getCurrentProcessName matches the current pid against ActivityManager's list of running
 * processes. isMainProcess uses Application.getProcessName on Android 9 and later and that pid
 * lookup otherwise. It then compares the name with the package name, which is the default name of
 * an app's main process. isMainProcess returns a Boolean with three outcomes: true, false, or null
 * when any Throwable is thrown.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import java.util.List;

public class ProcessUtil {
    public static final String TAG = "ProcessUtil";
    /**
     * 获取当前进程名称
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String process = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessInfoList = activityManager.getRunningAppProcesses();
        // A null list gives null, as does a pid that is not in it; a null name then makes
        // isMainProcess return false.
        if (appProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo process_info : appProcessInfoList) {
                if (process_info.pid == pid) {
                    process = process_info.processName;
                    break;
                }
            }
        }
        return process;
    }

    /**
     * 判断是否为主进程
     */
    public static Boolean isMainProcess(Context context) {

        try {
            String processName;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                processName = getCurrentProcessName(context);
            }
            LogUtil.d(TAG, "isMainProcess -> processName: "+processName);
            return context.getPackageName().equals(processName);
        } catch (Throwable e) {
            if (LogUtil.isDebug) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
