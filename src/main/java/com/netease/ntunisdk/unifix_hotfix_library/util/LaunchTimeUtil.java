/*
 * Writes the current time as the launch time to launch_time.info under the UniFix data directory
 * and reads it back into a static cache, once per process.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;

import com.netease.ntunisdk.unifix_hotfix_library.ExceptionLogger;

import java.io.File;

public class LaunchTimeUtil {
    public static final String TAG = "LaunchTimeUtil";
    public static final String LAUNCH_TIME_FILE_NAME = "launch_time.info";
    public static long lastLaunchTime = 0L;

    public static long getLastLaunchTime(Context context){
        long ret = 0L;
        try{
            // Zero doubles as "not loaded": a missing file caches 0, so the file is checked again
            // on the next call, while a parse failure returns 0 and leaves the cache untouched.
            if (lastLaunchTime != 0L){
                ret = lastLaunchTime;
            }else{
                File file = new File(UniFixDataFiles.getUfDataDir(context), LAUNCH_TIME_FILE_NAME);
                if (file.exists()){
                    ret = Long.parseLong(UniFixDataFiles.readFileString(file.getAbsolutePath()));
                }
                lastLaunchTime = ret;
            }
        }catch(Exception e){
            ExceptionLogger.logException("getLastLaunchTime -> e: ", e, TAG);
        }
        return ret;
    }

    public static void writeLaunchTime(Context context){
        try{
            File file = new File(UniFixDataFiles.getUfDataDir(context), LAUNCH_TIME_FILE_NAME);
            // Does not update lastLaunchTime, so a value already cached in this process keeps
            // being returned.
            boolean writeRet = UniFixDataFiles.writeFileString(file.getAbsolutePath(), "" + System.currentTimeMillis());
            LogUtil.d(TAG, "writeLaunchTime -> write: " + writeRet);
        }catch(Exception e){
            ExceptionLogger.logException("writeLaunchTime -> e: ", e, TAG);
        }
    }
}
