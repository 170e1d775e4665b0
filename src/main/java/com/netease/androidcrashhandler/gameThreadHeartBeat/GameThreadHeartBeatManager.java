/*
 * Switches a native game-thread heartbeat watchdog on and off and ships the snapshots it produces.
 * enablePlugin checks the device, creates an action directory and passes the settings to
 * AndroidCrashHandler. startPlugin then starts the native heartbeat, and a start requested before
 * enabling is replayed by enablePlugin. Each sendBackTrace uploads one snapshot directory, then
 * either gives the native side a fresh action directory or disables the plugin after
 * mDetectionCount uploads. State is guarded by synchronized(this), except in sendBackTrace and
 * updateActionDir.
 */
package com.netease.androidcrashhandler.gameThreadHeartBeat;

import android.os.Build;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.CrashHunterCore;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CEmulatorDetector;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;

public class GameThreadHeartBeatManager {
    private static GameThreadHeartBeatManager INSTANCE = new GameThreadHeartBeatManager();
    private String mActionDir = "";
    private int mDetectionCount = 0;
    private int mSendCount = 0;
    private boolean mIsEnable = false;
    private boolean mStart = false;
    /**
     * Time of the last disable; startPlugin ignores calls within 6 seconds of it, and 0 means no
     * disable yet.
     */
    private long mCoolTime = 0;
    /**
     * Records that startPlugin was requested, so a later enablePlugin can start the heartbeat;
     * cleared on disable.
     */
    private boolean mCallStart = false;

    public static GameThreadHeartBeatManager getInstance() {
        return INSTANCE;
    }

    private GameThreadHeartBeatManager() {

    }

    public void disablePlugin() {
        synchronized (this) {
            // Does nothing unless started, so the cooldown is only set after a real run.
            if (mStart) {
                mStart = false;
                mCallStart = false;
                mCoolTime = System.currentTimeMillis();
                AndroidCrashHandler.getInstance().enableGameThreadHeartBeat(false, false, 0, mActionDir, CUtil.getOriginalSoPath());
            }
        }
    }

    public void enablePlugin(int detectionInterval, boolean detectionIgnore, int detectionCount) {
        synchronized (this) {
            LogUtils.i("trace", "GameThreadHeartBeatManager [enablePlugin] start");
            // Returns without enabling on an emulator, below API 26, on hardened builds, when the
            // loaded so type is not arm64-v8a, or when the HarmonyOS check holds; mIsEnable then
            // stays false, so startPlugin only records the request.
            if (CEmulatorDetector.detectLocal(NTCrashHunterKit.sharedKit().getContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || InitProxy.getInstance().isIsHardened()
                    || !"arm64-v8a".equals(AndroidCrashHandler.getSoLoadingType())
                    || CUtil.isHarmonyOSJoyRun())
            {
                return;
            }
            mDetectionCount = detectionCount;
            updateActionDir();
            mIsEnable = true;
            LogUtils.i("trace", "GameThreadHeartBeatManager [enablePlugin] actionDir=" + mActionDir);
            AndroidCrashHandler.getInstance().enableGameThreadHeartBeat(true, detectionIgnore, detectionInterval, mActionDir, CUtil.getOriginalSoPath());
            if (mCallStart) {
                startPlugin();
            }
        }
    }

    public void sendBackTrace(String path) {
        LogUtils.i("trace", "CrashHunterProxy [sendBackTrace] start");
        File dir = new File(path);
        if (!dir.exists()) {
            LogUtils.w("trace", "CrashHunterProxy [sendBackTrace] dir not exist");
            return;
        }
        CrashHunterCore.getInstance().handleEvent("SNAPSHOT", path);
        // 复制crashhunter.di到SNAPSHOT
        CUtil.copyFile(InitProxy.sUploadFilePath + "/crashhunter.di",
                dir.getAbsolutePath() + "/crashhunter.di");
        CUtil.copyParamFile(dir.getAbsolutePath());
        ZipProxy.getInstance().zipAndUploadTypeFile("SNAPSHOT", dir.getAbsolutePath(), InitProxy.sUploadFilePath);
        // With detectionCount 3, the first two uploads each get a new directory and the third
        // disables; a count of 0 or less disables on the first upload.
        mSendCount++;
        if (mSendCount >= mDetectionCount) {
            disablePlugin();
        } else {
            String actionDir = updateActionDir();
            AndroidCrashHandler.getInstance().updateGameThreadActionDir(actionDir);
        }
    }

    public void startPlugin() {
        synchronized (this) {
            // Disabled at time t: a call at t+5000 ms returns before setting mCallStart, while one
            // at t+6000 ms proceeds.
            if (mCoolTime > 0 && System.currentTimeMillis() - mCoolTime < 6 * 1000) {
                return;
            }
            mCallStart = true;
            // mCallStart is set before this check so that a start requested while not enabled can
            // be replayed later.
            if (mStart || !mIsEnable) {
                return;
            }
            mStart = true;
            LogUtils.i("trace", "GameThreadHeartBeatManager [startPlugin] start");
            AndroidCrashHandler.getInstance().startGameThreadHeartBeat();
        }
    }

    public void suspendOrResumeGameThreadHeartBeat(boolean suspend) {
        synchronized (this) {
            LogUtils.i("trace", "CrashHunterProxy [suspendOrResumeGameThreadHeartBeat] suspend=" + suspend);
            if (mIsEnable) {
                AndroidCrashHandler.getInstance().suspendOrResumeGameFrozeDetect(suspend);
            }
        }
    }

    public String updateActionDir() {
        // Each call makes a new directory under the upload path and stores it in mActionDir, which
        // disablePlugin passes on.
        File dir = new File(InitProxy.sUploadFilePath, CUtil.createDirName("GAME_THREAD_HEART_BEAT_"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mActionDir = dir.getAbsolutePath();
        return mActionDir;
    }
}
