/*
 * Holds the kit's single state (app context, params, bound conditions, hunting flag) behind
 * synchronized methods, and writes params and conditions to the param file whenever either
 * changes. init must come first: it sets up the crash hunter's folder through InitProxy, and
 * saveParams and startHuntingCrash do nothing until then. Once hunting is on, an uncaught
 * exception goes through reportJavaCrash, which writes the trace file and the event, copies the
 * device and param files, and then zips the folder; the earlier handler runs after that.
 */
package com.netease.androidcrashhandler;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import org.json.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The crash hunter's entry: init with the app, params (project, appkey, versions, ...) and bound
 * conditions that go into every report, and startHuntingCrash, which turns each uncaught Java
 * exception into a report folder zipped for upload in the crash hunter's folder.
 */
public class NTCrashHunterKit {
    private static final String TAG = "trace";
    private static final NTCrashHunterKit INSTANCE = new NTCrashHunterKit();

    private Context mContext;
    /**
     * Params set before init stay only here until init calls saveParams, which writes them
     * together with the conditions.
     */
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, String> mConditions = new LinkedHashMap<>();
    private boolean mHunting;

    public static NTCrashHunterKit sharedKit() {
        return INSTANCE;
    }

    public Context getContext() {
        return mContext;
    }

    public synchronized void init(Context context) {
        // The application context is kept when there is one, so the kit does not hold on to an
        // activity that was passed in.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        InitProxy.getInstance().init(mContext);
        saveParams();
    }

    public synchronized void setParam(String key, String value) {
        mParams.put(key, value);
        saveParams();
    }

    public synchronized String getParam(String key) {
        return mParams.get(key);
    }

    /** Binds a condition to the reports; never throws, also before init. */
    public synchronized void safelyBindCondition(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            mConditions.put(key, value);
            // Before init this still stores the condition; saveParams just returns until the
            // folder is known.
            saveParams();
        } catch (Throwable t) {
            LogUtils.e(TAG, "safelyBindCondition " + key + ": " + t);
        }
    }

    /** Catches uncaught Java exceptions from now on; the previous handler still gets each one. */
    public synchronized void startHuntingCrash() {
        if (mContext == null) {
            LogUtils.w(TAG, "NTCrashHunterKit [startHuntingCrash] call init first");
            return;
        }
        // A second call returns here, so the handler is installed once and never wraps itself.
        if (mHunting) {
            return;
        }
        mHunting = true;
        // Captured before it is replaced, so the earlier handler still sees every exception.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Any failure while reporting is swallowed, so it can never stop the earlier
                // handler from running.
                try {
                    reportJavaCrash(thread, throwable);
                } catch (Throwable t) {
                    LogUtils.e(TAG, "NTCrashHunterKit report failed: " + t);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
        LogUtils.i(TAG, "NTCrashHunterKit [startHuntingCrash] params=" + mParams);
    }

    /**
     * Writes <pid>_<time>.aci (the stack trace), or for an OutOfMemoryError <pid>_<time>.javaOOM (a
     * json), with the device info and params, then zips the folder as ANDROID_JAVA_EXCEPTION.
     */
    private void reportJavaCrash(Thread thread, Throwable throwable) throws Exception {
        // The crash hunter's folder, set by init, which startHuntingCrash requires.
        String root = InitProxy.sUploadFilePath;
        File dir = new File(root, CUtil.createDirName("JAVA_CRASH_"));
        dir.mkdirs();
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        // Example: pid 1234 at 5000 ms gives 1234_5000, so the file is 1234_5000.aci or
        // 1234_5000.javaOOM.
        String name = Process.myPid() + "_" + System.currentTimeMillis();
        if (throwable instanceof OutOfMemoryError) {
            JSONObject oom = new JSONObject();
            oom.put("type", throwable.getClass().getName());
            oom.put("message", String.valueOf(throwable.getMessage()));
            oom.put("thread", thread.getName());
            oom.put("stack", stack.toString());
            CUtil.str2File(oom.toString(), dir.getPath(), name + ".javaOOM", true);
        } else {
            CUtil.str2File("thread: " + thread.getName() + "\n" + stack, dir.getPath(), name + ".aci", true);
        }
        CrashHunterCore.getInstance().handleEvent("ANDROID_JAVA_EXCEPTION", dir.getPath());
        CUtil.copyFile(root + "/" + InitProxy.DEVICE_FILE, dir.getPath() + "/" + InitProxy.DEVICE_FILE);
        // If there is no param file yet, copyFile just logs and this report goes without params.
        CUtil.copyParamFile(dir.getPath());
        // Runs last because the zip takes its file list from the folder when it starts, so the
        // trace, event, device and param files must all be written first.
        ZipProxy.getInstance().zipAndUploadTypeFile("ANDROID_JAVA_EXCEPTION", dir.getPath(), root);
    }

    /** Keeps params and conditions in crashhunter.param once the folder is known. */
    private void saveParams() {
        // Before init there is no folder; init calls this again, so nothing set earlier is lost.
        if (InitProxy.sUploadFilePath == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("params", new JSONObject(mParams));
            json.put("conditions", new JSONObject(mConditions));
            // Overwrites the whole file each time, so it holds the current maps and not a history.
            CUtil.str2File(json.toString(), InitProxy.sUploadFilePath, InitProxy.PARAM_FILE, true);
        } catch (Exception e) {
            LogUtils.e(TAG, "NTCrashHunterKit params: " + e);
        }
    }
}
