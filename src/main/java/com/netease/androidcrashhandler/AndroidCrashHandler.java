/*
 * enableGameThreadHeartBeat only stores the settings, or stops a running watchdog.
 * startGameThreadHeartBeat, called on the thread to watch, then starts one Watchdog thread with
 * the interval and debugger setting of that moment. The watchdog keeps one beat in flight: it
 * posts a Runnable that sets a flag, sleeps one interval and treats a flag still unset as a stall.
 * The action dir and the suspend switch are volatile and read on every check, so changes to them
 * reach a running watchdog; changes to the interval and debugger setting do not.
 */
package com.netease.androidcrashhandler;

import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.netease.androidcrashhandler.gameThreadHeartBeat.GameThreadHeartBeatManager;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

/**
 * The game-thread heartbeat: a watchdog posts a beat to the game thread's looper every interval;
 * when the beat has not run by the next check, the game thread is stalled: its stack goes into
 * heart_beat_<time>.tombstone in the action folder, and GameThreadHeartBeatManager sends the
 * snapshot. One report per stall; a suspended detection reports none.
 */
public class AndroidCrashHandler {
    private static final String TAG = "trace";
    private static final AndroidCrashHandler INSTANCE = new AndroidCrashHandler();

    private boolean mEnabled;
    private boolean mIgnoreWhenDebugging;
    private long mIntervalMs;
    private volatile String mActionDir;
    private volatile boolean mSuspended;
    private Watchdog mWatchdog;

    public static AndroidCrashHandler getInstance() {
        return INSTANCE;
    }

    /** The ABI that the app's native code loads as. */
    public static String getSoLoadingType() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; the result is "" when
        // the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * @param detectionIgnore   true: a stall while a debugger is attached is not reported
     * @param detectionInterval seconds between beats
     * @param soPath            the folder of the native libraries (unused by this Java heartbeat)
     */
    public synchronized void enableGameThreadHeartBeat(boolean enable, boolean detectionIgnore, int detectionInterval,
                                                       String actionDir, String soPath) {
        LogUtils.i(TAG, "AndroidCrashHandler [enableGameThreadHeartBeat] " + enable + ", interval=" + detectionInterval);
        mEnabled = enable;
        if (!enable) {
            if (mWatchdog != null) {
                mWatchdog.running = false;
                // The interrupt cuts the watchdog's sleep short, so it ends at once instead of
                // after up to one interval.
                mWatchdog.interrupt();
                mWatchdog = null;
            }
            return;
        }
        mIgnoreWhenDebugging = detectionIgnore;
        // Intervals below 1 s become 1 s: 0 or -5 gives 1000 ms.
        mIntervalMs = Math.max(1, detectionInterval) * 1000L;
        mActionDir = actionDir;
    }

    /** Watches the calling thread's looper (the game thread), or the main looper if it has none. */
    public synchronized void startGameThreadHeartBeat() {
        // At most one watchdog runs, and nothing starts before enable has been called with true.
        if (!mEnabled || mWatchdog != null) {
            return;
        }
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        mWatchdog = new Watchdog(new Handler(looper), mIntervalMs, mIgnoreWhenDebugging);
        mWatchdog.start();
    }

    public void updateGameThreadActionDir(String actionDir) {
        mActionDir = actionDir;
    }

    public void suspendOrResumeGameFrozeDetect(boolean suspend) {
        mSuspended = suspend;
    }

    private final class Watchdog extends Thread {
        private final Handler mGame;
        private final long mInterval;
        private final boolean mIgnoreWhenDebugging;
        volatile boolean running = true;
        /**
         * Starts true so that the first pass of the loop posts a beat.
         */
        private volatile boolean mAnswered = true;
        private final Runnable mBeat = new Runnable() {
            @Override
            public void run() {
                mAnswered = true;
            }
        };

        Watchdog(Handler game, long interval, boolean ignoreWhenDebugging) {
            super("GameThreadHeartBeat");
            setDaemon(true);
            mGame = game;
            mInterval = interval;
            mIgnoreWhenDebugging = ignoreWhenDebugging;
        }

        @Override
        public void run() {
            boolean reported = false;
            while (running) {
                if (mAnswered) {
                    mAnswered = false;
                    reported = false;
                    // No new beat is posted until the last one has run, so a stalled looper never
                    // collects a queue of beats.
                    mGame.post(mBeat);
                }
                try {
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    return;
                }
                // A stall seen while suspended or under a debugger leaves reported false, so it is
                // reported at the first check after that if the thread is still stuck.
                if (!running || mAnswered || reported || mSuspended
                        || (mIgnoreWhenDebugging && Debug.isDebuggerConnected())) {
                    continue;
                }
                // Set before writing and cleared only when a later beat runs, so one stall gives
                // one tombstone however long it lasts.
                reported = true;
                String dir = mActionDir;
                // The looper's thread is the watched game thread; its stack is read from this
                // watchdog thread while the game thread is stalled.
                Thread game = mGame.getLooper().getThread();
                StringBuilder sb = new StringBuilder("game thread stalled over ").append(mInterval).append(" ms\n")
                        .append("thread: ").append(game.getName()).append(" (").append(game.getState()).append(")\n");
                for (StackTraceElement e : game.getStackTrace()) {
                    sb.append("    at ").append(e).append('\n');
                }
                CUtil.str2File(sb.toString(), dir, "heart_beat_" + System.currentTimeMillis() + ".tombstone", true);
                LogUtils.w(TAG, "AndroidCrashHandler [heartbeat] " + sb);
                GameThreadHeartBeatManager.getInstance().sendBackTrace(dir);
            }
        }
    }
}
