/*
 * Foreground service that DaemonUtil starts and stops. It keeps a notification shown and, when
 * DaemonUtil.isBackgroundAudioOn is set, loops the raw "orbit" sound. onCreate must enter the
 * foreground first. DaemonUtil.onServiceReady then clears the pending-start state and may ask the
 * service to stop at once. Task removal, destroy and timeouts all report back to DaemonUtil;
 * destroy also releases the player and removes the notification.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class DaemonService extends Service {
    private static final String TAG = "DaemonService";

    private MediaPlayer mMediaPlayer = null;
    /**
     * Set only after startForeground succeeds; it gates the foreground retry and the late
     * onServiceReady call in onStartCommand.
     */
    private boolean foregroundStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // On API 26+ a service started with startForegroundService must call startForeground, so
        // this happens before anything else; if it fails, the service stops without reporting
        // ready.
        if (!startMyselfAsForeground(DaemonUtil.NOTICE_ID, DaemonUtil.buildForegroundNotification(this), "onCreate")) {
            Log.e(TAG, "onCreate: startForeground failed, stopping service");
            stopSelf();
            return;
        }

        // A true result means a stop was requested while the start was pending and DaemonUtil has
        // already stopped the service, so audio is not started.
        if (DaemonUtil.onServiceReady(this)) {
            return;
        }
        if (DaemonUtil.isBackgroundAudioOn) {
            // 循环播放 raw/orbit 音频
            try {
                // getIdentifier gives 0 for a missing resource; whether create then throws or
                // returns null, the player stays null and no audio plays.
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("orbit", "raw", getPackageName()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }

        }
    }

    private boolean startMyselfAsForeground(int noticeId, Notification notification, String where) {
        try {
            startForeground(noticeId, notification);
            foregroundStarted = true;
            return true;
        } catch (Throwable throwable) {
            Log.e(TAG, "startForeground failed in " + where, throwable);
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 26+, if the service is not yet in the foreground, the foreground call is tried
        // again here with a fresh notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
            Notification notification = DaemonUtil.buildForegroundNotification(this);
            if (!startMyselfAsForeground(DaemonUtil.NOTICE_ID, notification, "onStartCommand")) {
                Log.e(TAG, "onStartCommand: startForeground retry failed");
            }
        }
        // A start that reached the foreground here, rather than in onCreate, still clears
        // DaemonUtil's pending flag and carries out any queued stop.
        if (foregroundStarted && DaemonUtil.isForegroundStartPending()) {
            DaemonUtil.onServiceReady(this);
        }
        String action = intent.getAction();
        // An action equal to ACTION_STOP_SELF, compared ignoring case, makes the service stop
        // itself.
        if (action != null && action.equalsIgnoreCase(DaemonUtil.ACTION_STOP_SELF)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Dropping the delayed background start before stopping keeps a queued runnable from
        // starting the service again right after.
        DaemonUtil.cancelPendingStart();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing DaemonUtil's ready flag makes the idle timeout callback skip its stop for a
        // service that is gone.
        DaemonUtil.onServiceDestroyed();

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(DaemonUtil.NOTICE_ID);
        }
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Log.e(TAG, "onTimeout:" + startId);
        // Both timeout overloads record the time in the kas_timeout preferences and then stop the
        // service.
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        Log.e(TAG, "onTimeout:" + startId + ", " + fgsType);
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }
}
