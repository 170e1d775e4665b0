/*
 * Decides when DaemonService runs. On its first successful call, init stores the context and
 * builds the main-thread handler, the activity lifecycle callbacks and the idle timer. enable then
 * either starts the service at once (MODE_IMMEDIATE) or registers the callbacks. The callbacks
 * count started activities: a drop to zero posts a delayed start, and a later activity start stops
 * the service. Lock-guarded flags cover the gap between startForegroundService and
 * DaemonService.onCreate, so a stop arriving in that gap waits for onServiceReady. An optional
 * IdleTimer stops a ready service after a set number of seconds. All state is static.
 */
package com.netease.ntunisdk.kas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DaemonUtil {
    private static final String TAG = DaemonUtil.class.getSimpleName();

    public static final int MODE_LIFECYCLE = 0;
    public static final int MODE_IMMEDIATE = 1;

    /**
     * Absolute hash of the class's simple name; used as the foreground notification id and as the
     * permission request code.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());

    private static WeakReference<Context> ctxRef;
    private static Handler mainHandler;
    private static KasLc lc;
    private static IdleTimer idleTimer;

    /**
     * Started-activity count, beginning at 1; onActivityStarted adds one and onActivityStopped
     * subtracts one. Example: stopping one activity from the initial 1 gives 0 and schedules a
     * start.
     */
    private static int layerCnt = 1;
    /**
     * Set when a delayed runnable has started the service, so that the next activity start stops
     * it.
     */
    private static boolean didCallService = false;
    /**
     * Set once the activity held in ctxRef is destroyed and never cleared; after that, delayed
     * runnables no longer start the service.
     */
    private static boolean destroyed = false;
    /**
     * Keeps enable and disable from acting twice in a row.
     */
    private static boolean enable = false;

    static String FG_MSG = null;
    static boolean isBackgroundAudioOn = false;

    // 生命周期模式的延迟
    private static final int DELAY_FIRST_LIFECYCLE_MS = 200;  // 首次进入后台等待 200ms
    private static final int DELAY_NORMAL_MS = 1000;          // 正常 1 秒

    // 第一次进入后台的标志
    private static boolean isFirstLifecycle = true;

    /**
     * 标记 DaemonService 是否已就绪
     */
    static volatile boolean serviceReady = false;

    private static final Object serviceStateLock = new Object();
    /**
     * True from startForegroundService until DaemonService reports ready; while it is true, stop
     * only sets stopAfterForeground.
     */
    private static boolean foregroundStartPending = false;
    /**
     * A stop that arrived during the pending window; onServiceReady carries it out.
     */
    private static boolean stopAfterForeground = false;

    // 检测服务状态的额外延迟（ms）
    private static final int DELAY_SERVICE_NOT_READY_EXTRA_MS = 500;

    /**
     * 采用manifest注册标签来控制保活模块是否启动
     */
    public static boolean init(Context context) {
        // MODE_LIFECYCLE: the service starts only after the started-activity count reaches zero.
        return init(context, MODE_LIFECYCLE);
    }


    /**
     * Setup runs only while ctxRef is null; later calls go straight to enable, which ignores them
     * while already enabled. On API 23+ a non-Activity context returns false with nothing stored,
     * so a later call can try again.
     */
    public static boolean init(Context context, int mode) {
        if(ctxRef == null) {
            Log.i(TAG, "init: " + context + ", mode: " + mode);
            if (isKasSyncDisabled(context)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }

            if (isKasSyncDisabled(context)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!(context instanceof Activity)) {
                    Log.e(TAG, "your context [" + context + "] is not an Activity instance! backgroundalive will not work");
                    return false;
                }
                ((Activity) context).requestPermissions(new String[]{
                        Manifest.permission.POST_NOTIFICATIONS
                }, NOTICE_ID);
            }
            // Held weakly; once the context is collected, enable and disable return without
            // acting.
            ctxRef = new WeakReference<>(context);
            mainHandler = new Handler(Looper.getMainLooper());
            lc = new KasLc();

            // 初始化 IdleTimer（默认 0 秒，不会启动）
            ensureIdleTimerInitialized();

            createNotificationChannel(context);
        }
        enable(mode);
        return true;
    }

    private static boolean isKasSyncDisabled(Context context) {
        // Reads the kas_data_sync meta-data integer, defaulting to 1, and any value of 0 or below
        // disables the module. If meta-data is absent or the lookup throws, sync stays 1.
        int sync = 1;
        try {
            sync = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("kas_data_sync", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sync <= 0;
    }
    static void enable(int mode) {
        // Returns without acting before init, while already enabled, or once the context has been
        // collected.
        if (!inited() || enable || ctxRef.get() == null) {
            return;
        }
        Log.i(TAG, "enable, mode: " + mode);
        if (mode == MODE_IMMEDIATE) {
            start(ctxRef.get());
        } else {
            registerLc(ctxRef.get());
        }
        enable = true;
    }
    public static void disable() {
        if (!inited() || !enable || ctxRef.get() == null) {
            return;
        }
        Log.i(TAG, "disable");
        unregisterLc(ctxRef.get());
        // The callbacks are removed and the pending start is dropped before stop, so no runnable
        // can start the service again afterwards.
        cancelPendingStart();
        stop(ctxRef.get());
        enable = false;
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    static Notification buildForegroundNotification(Context context) {
        // Below API 26 an empty Notification is returned. Text comes from string resources looked
        // up by name: unikas_title formatted with app_name, then FG_MSG if set, else
        // unikas_message. A missing resource gives empty text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, createNotificationChannel(context));

            Intent intent = new Intent(context, ComebackActivity.class);
            PendingIntent activity = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            builder.setOngoing(true)
                    .setContentIntent(activity)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getTextWithAppName(context, "unikas_title"))
                    .setContentText(TextUtils.isEmpty(FG_MSG) ? getText(context, "unikas_message") : FG_MSG);

            // Falls back to the app icon when no notificationkit drawable exists (id 0).
            int smallIcon = getResId(context, "notificationkit", "drawable");
            if (smallIcon != 0) {
                builder.setSmallIcon(smallIcon);
            } else {
                builder.setSmallIcon(context.getApplicationInfo().icon);  // app的小图标
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
            return builder.build();
        } else {
            return new Notification();
        }
    }

    static String createNotificationChannel(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel object is created once and cached; registering the same id again on each
            // call is accepted by NotificationManager.
            if (channel == null) {
                channel = new NotificationChannel("orbit-kas", "orbit-kas", NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            }

            NotificationManager manager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        // Returns the channel id even below API 26, where no channel is made.
        return "orbit-kas";
    }

    static int getResId(Context ctx, String field, String type) {
        return ctx.getResources().getIdentifier(field, type, ctx.getPackageName());
    }

    static String getTextWithAppName(Context context, String id) {
        int resId = getResId(context, "app_name", "string");
        // A missing name gives id 0 and therefore empty text; the found string is formatted with
        // the app name as its argument.
        String app_name = resId <= 0 ? "" : context.getString(resId);
        resId = getResId(context, id, "string");
        return resId <= 0 ? "" : context.getString(resId, app_name);
    }

    static String getText(Context ctx, String id) {
        int resId = getResId(ctx, id, "string");
        return resId <= 0 ? "" : ctx.getString(resId);
    }

    private static NotificationChannel channel;

    static final String ACTION_STOP_SELF = "STOP_SELF";

    private static final String CHANNEL_ID = "orbit-kas";

    public static void start(Context context) {
        // On API 26+ the start is marked pending and any earlier deferred stop is cleared before
        // startForegroundService. If the call throws, both flags are restored, so stop does not
        // wait for an onServiceReady that never comes.
        synchronized (serviceStateLock) {
            boolean prevForegroundStartPending = foregroundStartPending;
            boolean prevStopAfterForeground = stopAfterForeground;
            try {
                Intent intent = new Intent(context, DaemonService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    foregroundStartPending = true;
                    stopAfterForeground = false;
                    context.startForegroundService(intent);
                    // serviceReady 在 DaemonService.onCreate 完成后设置
                } else {
                    context.startService(intent);
                }
            } catch (Throwable e) {
                foregroundStartPending = prevForegroundStartPending;
                stopAfterForeground = prevStopAfterForeground;
                e.printStackTrace();
            }
        }
    }

    public static void stop(Context context) {
        synchronized (serviceStateLock) {
            // While a foreground start is pending, the service must still reach startForeground in
            // onCreate; stop only records the request, and onServiceReady performs it.
            if (foregroundStartPending) {
                Log.i(TAG, "stop: waiting for foreground start");
                stopAfterForeground = true;
                return;
            }
            try {
                Intent intent = new Intent(context, DaemonService.class);
                context.stopService(intent);
                // 同步清理标记，避免误判旧服务仍在运行
                serviceReady = false;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private static void registerLc(Context context) {
        // An Application or an Activity both lead to the Application; any other context registers
        // nothing.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(lc);
        } else if(context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(lc);
        }
    }

    private static void unregisterLc(Context context) {
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lc);
        } else if(context instanceof Activity) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lc);
        }
    }

    public static void setForegroundMessage(String msg) {
        FG_MSG = msg;
    }

    public static void setBackgroundAudioOn(boolean isOn) {
        DaemonUtil.isBackgroundAudioOn = isOn;
    }

    private static Runnable startRunnable;

    public static void cancelPendingStart() {
        // Removes the start posted by onActivityStopped; does nothing before init or when no start
        // is scheduled.
        if (mainHandler != null && startRunnable != null) {
            Log.i(TAG, "cancelPendingStart");
            mainHandler.removeCallbacks(startRunnable);
            startRunnable = null;
        }
    }

    static void writeOnTimeout(Context context) {
        // Stores the current time under last_timestamp in private-mode (0) preferences, written
        // asynchronously by apply.
        context.getSharedPreferences("kas_timeout", 0)
                .edit().putLong("last_timestamp", System.currentTimeMillis())
                .apply();
    }

    /**
     * DaemonService.onCreate 完成后调用，设置就绪标记
     *
     * @return true 表示服务应立即停止，false 表示可以正常继续
     */
    static boolean onServiceReady(Context context) {
        // The pending flag must be cleared before calling stop, or stop would only defer again.
        // Calling stop while holding the lock works because Java monitors are reentrant.
        synchronized (serviceStateLock) {
            foregroundStartPending = false;
            serviceReady = true;
            Log.i(TAG, "onServiceReady: DaemonService is ready");
            if (stopAfterForeground) {
                stopAfterForeground = false;
                stop(context);
                return true;
            }
            return false;
        }
    }

    static boolean isForegroundStartPending() {
        synchronized (serviceStateLock) {
            return foregroundStartPending;
        }
    }

    /**
     * DaemonService.onDestroy 时调用，清除就绪标记
     */
    static void onServiceDestroyed() {
        synchronized (serviceStateLock) {
            serviceReady = false;
        }
        Log.i(TAG, "onServiceDestroyed: DaemonService destroyed");
    }

    /**
     * Turns the started-activity count into service starts and stops. Lifecycle callbacks arrive
     * on the main thread, the same thread that runs mainHandler's runnables.
     */
    private final static class KasLc implements Application.ActivityLifecycleCallbacks {

        private boolean first = true;

        @Override
        public void onActivityStarted(Activity activity) {
            ++layerCnt;
            Log.i(TAG, "onActivityStarted(" + layerCnt + "), " + activity);
            // Returning to the foreground stops the service only if a delayed runnable started it.
            if (didCallService) {
                Log.i(TAG, "to stop service");
                stop(activity);
                didCallService = false;
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
        @Override
        public void onActivityPaused(Activity activity) {
        }
        @Override
        public void onActivityResumed(Activity activity) {
        }
        @Override
        public void onActivityStopped(Activity activity) {
            --layerCnt;
            Log.i(TAG, "onActivityStopped(" + layerCnt + "), " + activity + ", (" + layerCnt + ", " + destroyed + ")");
            // Any earlier pending runnable is removed, so only the latest drop to zero schedules a
            // start.
            if (layerCnt <= 0) {
                if (startRunnable != null) {
                    mainHandler.removeCallbacks(startRunnable);
                }

                // 第一次进入后台使用 200ms，之后使用 1 秒
                int DELAY_MS = isFirstLifecycle ? DELAY_FIRST_LIFECYCLE_MS : DELAY_NORMAL_MS;
                // The runnable checks the count again when it fires: an activity started during
                // the delay lifts layerCnt above zero, and the start is skipped. The first trip to
                // the background waits 200 ms; later ones wait 1000 ms.
                startRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Runnable(" + layerCnt + ", " + destroyed + ")");
                        if (!destroyed && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            start(activity);
                            didCallService = true;
                            // 成功启动后标记已不是第一次
                            isFirstLifecycle = false;
                        }
                        // Cleared whether or not the service was started, so cancelPendingStart
                        // then has nothing to remove.
                        startRunnable = null;
                    }
                };
                mainHandler.postDelayed(startRunnable, DELAY_MS);
            }
        }
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(TAG, "onActivitySaveInstanceState, " + activity + ", " + outState);
        }
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            // Only the activity kept in ctxRef counts; its destruction stops the service and
            // blocks all later delayed starts.
            if (ctxRef != null && ctxRef.get() == activity) {
                stop(activity);
                destroyed = true;
            }
        }
    }

    private static void ensureIdleTimerInitialized() {
        // A timeout of 0, which startIdleTimer treats as off.
        ensureIdleTimerInitialized(0);
    }
    /**
     * 初始化 IdleTimer
     */
    private static void ensureIdleTimerInitialized(int timeoutSeconds) {
        // Creates the timer only once; later calls keep the first timer and its timeout.
        if (idleTimer == null) {
            Log.i(TAG, "ensureIdleTimerInitialized: creating IdleTimer with timeout=" + timeoutSeconds + "s");
            //直接把 mainHandler 传给 IdleTimer
            idleTimer = new IdleTimer(mainHandler);
            idleTimer.setTimeout(timeoutSeconds);
            // The timeout stops the service only if it has reported ready; otherwise it is dropped
            // and nothing happens.
            idleTimer.setOnTimeoutCallback(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "Idle timeout reached");
                    // 检测 DaemonService 是否启动成功
                    if (!serviceReady) {
                        Log.w(TAG, "Idle timeout: service not ready, skip stop");
                        return;
                    }
                    Log.w(TAG, "Idle timeout: stopping DaemonService");
                    Context context = ctxRef != null ? ctxRef.get() : null;
                    if (context != null) {
                        stop(context);
                    }
                }
            });
        }
    }

    /**
     * 设置 IdleTimer 超时时间
     * 定时器未创建时创建定时器，否则更新时间
     */
    public static void setIdleTimeout(int seconds) {
        Log.i(TAG, "setIdleTimeout: " + seconds + "s");
        // Before any timer exists, the given seconds become the new timer's first timeout;
        // afterwards the value is passed to setTimeout.
        if (idleTimer == null) {
            // 定时器未创建，创建定时器
            ensureIdleTimerInitialized(seconds);
            return;
        }
        idleTimer.setTimeout(seconds);
    }

    /**
     * 启动 IdleTimer
     * 超时后会结束 DaemonService
     */
    public static void startIdleTimer() {
        if (idleTimer == null) {
            Log.w(TAG, "startIdleTimer: idleTimer not initialized, call init() first");
            return;
        }
        // A zero timeout means none was set, so the timer is not started.
        if (idleTimer.timeoutMs == 0L) {
            Log.w(TAG, "startIdleTimer: ignored, timeout=0");
            return;
        }
        if (serviceReady) {
            Log.i(TAG, "startIdleTimer: service ready, starting immediately. Timeout:" + idleTimer.timeoutMs / 1000L + "s");
            idleTimer.start();
        } else {
            // 服务未就绪，延迟后重试
            int delay = (isFirstLifecycle ? DELAY_FIRST_LIFECYCLE_MS : DELAY_NORMAL_MS) + DELAY_SERVICE_NOT_READY_EXTRA_MS;
            // The delay is the background-start delay plus 500 ms: 700 ms before the first start
            // has happened, 1500 ms after it. The retry runs once and gives up if the service is
            // still not ready.
            Log.i(TAG, "startIdleTimer: service not ready, retry after " + delay + "ms");
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (serviceReady) {
                        Log.i(TAG, "startIdleTimer retry: service now ready, starting. Timeout:" + idleTimer.timeoutMs / 1000L + "s");
                        idleTimer.start();
                    } else {
                        Log.w(TAG, "startIdleTimer retry: service still not ready, giving up");
                    }
                }
            }, delay);
        }
    }

    public static void endIdleTimer() {
        if (idleTimer == null) {
            Log.i(TAG, "endIdleTimer: idleTimer not initialized");
            return;
        }
        // end is called only in the RUNNING state; any other state leaves the timer untouched.
        if (idleTimer.getState() == IdleTimer.State.RUNNING) {
            Log.i(TAG, "endIdleTimer: idleTimer running, terminate immediately");
            idleTimer.end();
        } else {
            Log.i(TAG, "endIdleTimer: idleTimer not running, nothing to do");
        }
    }
}
