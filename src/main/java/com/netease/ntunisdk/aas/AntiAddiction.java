/*
 * Coordinates the game's anti-addiction (play-time limit) flow around one shared instance. init
 * stores the configuration, wraps the game callback, starts the RoleSession and requests the
 * remote config. roleEnter, checkRealnameWithSn and updateRealnameStatus turn game calls into
 * GameEvents on the session's event queue. Server results come back through the AASListener
 * methods, which schedule countdown and timing tasks on countdownTimer and post dialogs to the
 * game activity's UI thread. Flags such as forbidAAS, hasError, timeoutPending and detailShown are
 * shared across these paths and are cleared by resetCountDown. onGameQuit tears everything down
 * and drops the instance, so the next getInstance builds a new object that needs init again.
 */
package com.netease.ntunisdk.aas;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.ClientQueryResponse;
import com.netease.ntunisdk.aas.net.GameStateResponse;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.aas.wigdet.CountdownInfo;
import com.netease.ntunisdk.aas.wigdet.DismissRunnable;
import com.netease.ntunisdk.aas.wigdet.FloatCountdown;
import com.netease.ntunisdk.aas.wigdet.MeasureDialog;
import com.netease.ntunisdk.aas.wigdet.NtSdkTagParser;
import com.netease.ntunisdk.core.httpdns.HttpDnsAgent;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.others.Utils;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 防沉迷入口
 */
public class AntiAddiction implements ForegroundListener, AASListener {
    /**
     * Shared singleton, created lazily by getInstance and set back to null by onGameQuit.
     */
    public static AntiAddiction instance;

    // 防沉迷页面
    public volatile MeasureDialog detailDialog;

    /**
     * Returns the activity given to init, which hosts every dialog this class posts.
     */
    public Activity getGameActivity() {
        return gameActivity;
    }

    /**
     * Every UI task is posted with runOnUiThread on this activity, and most paths first check
     * AasUtils.isActivityGone so nothing is shown on a finished activity.
     */
    public Activity gameActivity;
    /**
     * Only pause and resume events from this activity toggle focusTracker and roleCache; init sets
     * it to the same activity as gameActivity.
     */
    public Activity foregroundActivity;
    public RealNameDialog realNameDialog;
    /**
     * At most one guide dialog is tracked: showRealnameGuide only posts a new one while this is
     * null, and dismissRealnameGuideDialog dismisses it and clears it.
     */
    public volatile Dialog realnameGuideDialog;
    public FloatCountdown floatWindow;

    public String getApiKey() {
        return config.getApiKey();
    }

    public String getGameId() {
        return config.getGameId();
    }

    /**
     * 实名认证签名回调
     **/
    public JFGasSignHandler jfGasSignHandler;
    public OnAASHandleExtraDataListener extraDataListener;
    /**
     * Makes init run once; onGameQuit sets it back to false.
     */
    public volatile boolean initialized = false;
    /**
     * Starts true, so background handling, countdown scheduling and the no-time-left dialogs stay
     * off until roleEnter sets it from the role's isNeedAAS. It is set true again for a known
     * adult role key, query status 1 and game quit.
     */
    public volatile boolean forbidAAS = true;

    /**
     * Writes the three flags straight into the shared config, so they apply to any later reads of
     * those config fields.
     */
    public void setRealNameDialogStatus(boolean countdown, boolean simple, boolean showMobile) {
        AASConfig config = this.config;
        config.countDownEnabled = countdown;
        config.restrictedMode = simple;
        config.debugMode = showMobile;
    }

    /**
     * Loads the "aas.pkg" plugin through the "Anti-Addiction" PluginManagerProxy with the
     * configured skin path; AntiAddictionInitCallback receives the outcome for this activity.
     */
    public void updatePlugin(Activity act) {
        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
        PluginManagerProxy proxy = PluginManagerProxy.getInstance("Anti-Addiction");
        proxy.initPlugin(act, act.getResources(), "aas.pkg", getSkinPath(), PluginSkinInfo.skinCheckInfo,
                new AntiAddictionInitCallback(this, act));
    }

    public void setRealNameDialog(RealNameDialog realNameDialog) {
        this.realNameDialog = realNameDialog;
    }

    /**
     * When true, an out-of-time error (cases 3 and 4 in onAASError) shows the no-time-left dialog
     * at once instead of only notifying the game.
     */
    public void setAutoTimeoutAlert(boolean autoTimeoutAlert) {
        this.config.floatEnabled = autoTimeoutAlert;
    }

    public void setJFGasSignHandler(JFGasSignHandler jfGasSignHandler) {
        this.jfGasSignHandler = jfGasSignHandler;
    }

    public JFGasSignHandler getJFGasSignHandler() {
        return jfGasSignHandler;
    }

    /**
     * Registers activity tracking and sets EventStore.context to the application context, falling
     * back to the Application itself when that is null. It then opens the store's shared
     * preferences file in private mode.
     */
    public static void onApplicationCreate(Application app) {
        ActivityTracker.register(app);
        if ((EventStore.context = app.getApplicationContext()) == null) {
            EventStore.context = app;
        }
        EventStore.context.getSharedPreferences("com.netease.ntunisdk.anti_addiction_store", 0);
    }

    /**
     * Posts the login-limit dialog only when the game activity is alive and no guide dialog is
     * already tracked. A current role with authState 4 is passed as a failed real-name
     * verification.
     */
    public static void showRealnameGuide(AntiAddiction addiction, String msg) {
        if (!AasUtils.isActivityGone(addiction.gameActivity)) {
            if (addiction.realnameGuideDialog != null) {
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "mCurrentRealnameGuideDialog is not null"));
            } else {
                GameRole currentRole = addiction.sessionManager.currentRole;
                boolean isRealnameVerifyFail = currentRole != null && currentRole.authState == 4;
                addiction.gameActivity.runOnUiThread(new LoginLimitDialogTask(addiction, msg, isRealnameVerifyFail));
            }
        }
    }

    /**
     * Sets timeoutPending before calling the game's onTimeOut, so a later showNoTimeLeftDialog
     * call can show the dialog once. Nothing happens when init has not created the callback
     * wrapper.
     */
    public void notifyGameTimeout() {
        if (callback != null) {
            timeoutPending = true;
            callback.callback.onTimeOut();
        }
    }

    /**
     * Full teardown: it stops timers and dialogs, resets the event store, clears the session and
     * both caches, and allows init to run again. After instance is cleared, getInstance returns a
     * new object, while holders of this one keep a detached instance.
     */
    public void onGameQuit() {
        resetCountDown();
        RoleSession sessionManager = this.sessionManager;
        sessionManager.eventQueue.resetStore();
        sessionManager.eventQueue = null;
        sessionManager.currentRole = null;
        sessionManager.currentEvent = null;
        sessionManager.listener = null;
        sessionManager.started = false;
        initialized = false;
        forbidAAS = true;
        roleCache.reset();
        focusTracker.clear();
        // 清空实例
        instance = null;
    }

    public AASConfig getConfig() {
        return config;
    }

    /**
     * Lazy creation inside a class-level lock, so concurrent first calls share one instance.
     */
    public static AntiAddiction getInstance() {
        synchronized (AntiAddiction.class) {
            if (instance == null) {
                instance = new AntiAddiction();
            }
            return instance;
        }
    }

    /**
     * Holds keys, channel, host, switches and float-position settings that most methods read.
     */
    public final AASConfig config = new AASConfig();
    /**
     * Owns the current role, current event, login SN and the event queue that every server request
     * goes through.
     */
    public final RoleSession sessionManager = new RoleSession();
    /**
     * Set by every onAASError, even one that is otherwise ignored, and cleared by init, roleEnter
     * and query statuses 0 and 2. While it is true, onForeground and onBackground do nothing.
     */
    public volatile boolean hasError;
    /**
     * While true, scheduleNextTiming skips the countdown task; resetCountDown clears it.
     */
    public volatile boolean timingPaused = false;
    /**
     * showAasDetail only shows the rules dialog while this is false; resetCountDown and roleQuit
     * set it back to false.
     */
    public volatile boolean detailShown = false;

    /**
     * Tasks are keyed by string tags: "1" background quit, "2" next timing request, "4"
     * end-of-time check and "5" countdown. The tag "1" is what onForeground cancels.
     */
    public final AntiAddictionScheduler countdownTimer = new AntiAddictionScheduler();

    /**
     * 缓存被阻塞的进入请求
     */
    public final AntiBlockQueue roleCache = new AntiBlockQueue();

    /**
     * focus管理控制
     */
    public final PendingActionCache focusTracker = new PendingActionCache();

    /**
     * 登录回调的一些信息, 检查实名状态时校验
     */
    public volatile LoginInfo loginInfo;

    /**
     * Needs the loginInfo saved by checkRealnameWithSn for the same sdkUid and platform. Empty
     * arguments or a mismatch report onCheckResult(false, false, null) without any request. A
     * non-empty username replaces the stored one before the query is sent.
     */
    public void checkRealnameStatus(String sdkUid, String platform, String username) {
        if (TextUtils.isEmpty(sdkUid) || TextUtils.isEmpty(platform)) {
            callback.onCheckResult(false, false, null);
            return;
        }
        dismissRealnameGuideDialog();
        LoginInfo info = this.loginInfo;
        if (info != null && TextUtils.equals(info.sdkUid, sdkUid) && TextUtils.equals(info.platform, platform)) {
            if (!TextUtils.isEmpty(username)) {
                this.loginInfo.username = username;
            }
            String udid = config.getUdid();
            String loginChannel = config.getLoginChannel();
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "checkRealnameStatus call"), udid, sdkUid, loginChannel);
            // Sends a CHECK_QUERY with the stored username, so an earlier non-empty name is reused
            // when this call passed none.
            sessionManager.eventQueue.execute(new GameEvent(GameEventType.CHECK_QUERY, udid, sdkUid, loginChannel,
                    sessionManager.loginSN, platform, this.loginInfo.username), new RealnameStatusCallback(this));
            return;
        }
        callback.onCheckResult(false, false, null);
    }

    /**
     * Saves the login info that later checkRealnameStatus calls must match, then sends a
     * CHECK_ENTER for the built role. The answer goes through RealnameCheckCallback, which keeps
     * the uid, platform, area and name.
     */
    public void checkRealnameWithSn(String sn, int areaId, String sdkUid, String roleId, int hostId, String platform,
                                    String userName) {
        String log = "checkRealnameWithSn sn=" + sn + " aid=" + areaId + " sdkUid=" + sdkUid + " roleId=" + roleId
                + " hostId=" + hostId;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));
        updateAasClientLoginSn(sn);
        loginInfo = new LoginInfo(sdkUid, userName, platform);
        GameRole role = GameRole.createAASGameRole(sn, areaId, sdkUid, roleId, hostId, platform, userName);
        RealnameCheckCallback checkCallback = new RealnameCheckCallback(this, sdkUid, platform, areaId, userName);
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "check call"), role);
        GameEvent event = new GameEvent(GameEventType.CHECK_ENTER, role);
        sessionManager.eventQueue.execute(event, new CheckResultCallback(checkCallback));
    }

    /**
     * Disables focusTracker under the class-wide lock so actions are held while paused, then
     * pauses roleCache. Events from other activities are ignored.
     */
    public void onActivityPaused(Activity activity) {
        if (activity == foregroundActivity) {
            PendingActionCache cache = focusTracker;
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "onPause enter"));
            synchronized (PendingActionCache.class) {
                cache.enabled = false;
            }
            roleCache.onPause();
        }
    }

    /**
     * Re-enables focusTracker and runs its held actions inside the same class-wide lock used by
     * onActivityPaused, so a pause cannot interleave. It then resumes roleCache.
     */
    public void onActivityResume(Activity activity) {
        if (activity == foregroundActivity) {
            PendingActionCache cache = focusTracker;
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "onResume enter"));
            synchronized (PendingActionCache.class) {
                cache.enabled = true;
                cache.exec();
            }
            roleCache.onResume();
        }
    }

    /**
     * The visible countdown ("5") covers at most the last 899 seconds of play. With 3600 s left,
     * delay = 2701 and the countdown starts at 899. With 600 s left, delay = 2 and it counts 598.
     * With 1 or 2 s left, the delay is 0 and the countdown starts at once. The end check ("4") and
     * next timing request ("2") are scheduled outside the guard, so they run even when the
     * countdown is skipped.
     */
    public final void scheduleNextTiming(GameEvent event, GameStateResponse response) {
        String log = "scheduleNextTiming nextTiming=" + (response.nextTimingTime - response.serverNow);
        AasLog.logger.d(AasLog.formatLog("AAS-Core", log), event);

        if (!forbidAAS && !timingPaused && !AasUtils.isActivityGone(gameActivity)) {
            long totalSeconds = response.onlineTimeLeft;
            long delay = 0L;
            if (totalSeconds > 0) {
                long leftTime;
                if (totalSeconds < 900) {
                    if (totalSeconds > 2) {
                        delay = 2;
                    }
                    leftTime = totalSeconds - delay;
                } else {
                    leftTime = 899;
                    delay = totalSeconds - 899;
                }
                countdownTimer.schedule(new CountDownTask(this, leftTime, response.msgTip), delay, "5");
            }
        }

        // 显示剩余时间悬浮窗
        showLeftTimingFloat(response);

        // 检查有没有到结束时间
        countdownTimer.schedule(new TimeCheckTask(this, response), response.onlineTimeLeft, "4");
        // The delay is derived from two server timestamps, so the device clock does not affect
        // when the next timing request fires.
        countdownTimer.schedule(new NextTimingTask(this, event, response), response.nextTimingTime - response.serverNow, "2");
    }

    /**
     * 显示剩余时间悬浮窗
     */
    public final void showLeftTimingFloat(GameStateResponse response) {
        // Shown only when countdown display is on, the login channel is not third-party, the
        // current role exists and is not authenticated, and the activity is alive.
        if (!config.showCountDown())
            return;

        // 第三方登陆不显示
        if (config.is3rdLoginChannel())
            return;

        // 已实名不显示
        if (sessionManager.currentRole == null || sessionManager.currentRole.isAuthenticated())
            return;

        if (AasUtils.isActivityGone(gameActivity))
            return;

        // These three values only feed the log line. Given the returns above, the role here exists
        // and is unauthenticated.
        boolean hasRealnameSet = sessionManager.currentRole == null || sessionManager.currentRole.isAuthenticated();
        boolean isUnAdult = sessionManager.currentRole != null && sessionManager.currentRole.isNeedAAS && sessionManager.currentRole.isAuthenticated();
        boolean isRealnameVerifyFail = sessionManager.currentRole != null && sessionManager.currentRole.authState == 4;
        String log = "showLeftTimingFloat hasRealnameSet=" + hasRealnameSet
                + " isUnAdult=" + isUnAdult
                + " isRealnameVerifyFail=" + isRealnameVerifyFail;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));

        gameActivity.runOnUiThread(new RealnameRefreshTask(this, response));
    }

    @Override
    public void onEnterSuccess(GameEvent event, GameStateResponse response) {
        String log = "aas enter success onlineTimeLeft=" + response.onlineTimeLeft + " seconds";
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));

        int status = response.realNameStatus;
        // 用户防沉迷状态
        if (0 == status || 1 == status) {
            showAasDetail(response.onlineTimeLeft, false);
        } else if (4 == status) {
            // 用户实名认证不成功
            showAasDetail(response.onlineTimeLeft, true);
        }

        lastMessage = response.msg;
        if (response.onlineTimeLeft <= 0) {
            quitProcess(2, false);
            showLeftTimingFloat(response);
        } else {
            if (callback != null) {
                callback.callback.onAASLeftTime(true, response.onlineTimeLeft);
            }
            DotTimerHolder.DOT_TIMER.startTimer(response.onlineTimeLeft);
            scheduleNextTiming(event, response);
        }
    }

    @Override
    public void onTimingSuccess(GameEvent event, GameStateResponse response) {
        String log = "aas timing success onlineTimeLeft=" + response.onlineTimeLeft + " seconds";
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));

        if (!TextUtils.isEmpty(response.msg)) {
            lastMessage = response.msg;
        }
        if (response.onlineTimeLeft <= 0) {
            quitProcess(2, false);
            showLeftTimingFloat(response);
        } else {
            if (callback != null) {
                callback.callback.onAASLeftTime(true, response.onlineTimeLeft);
            }
            scheduleNextTiming(event, response);
        }
    }

    @Override
    public void onAASError(GameEvent event, QuitReason action, String msg) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "onAASError"), event, action, msg);
        hasError = true;
        if (forbidAAS || AasUtils.isActivityGone(gameActivity)) {
            return;
        }
        resetCountDown();
        switch (action.ordinal()) {
            case 0:
                if (!TextUtils.isEmpty(msg)) {
                    lastMessage = msg;
                }
                if (callback != null) {
                    callback.callback.onAASLeftTime(true, 0);
                }
                if (!AasUtils.isActivityGone(gameActivity) && !focusTracker.blockDialog(1003)) {
                    gameActivity.runOnUiThread(new FriendlyTipDialogTask(this));
                }
                break;
            case 1:
                callback.callback.onAASLeftTime(false, Integer.MAX_VALUE);
                break;
            case 2:
                sessionManager.currentRole = null;
                sessionManager.currentEvent = null;
                if (TextUtils.isEmpty(msg)) {
                    SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
                    msg = PluginManagerProxy.getInstance("Anti-Addiction").getString(gameActivity, R.string.noah_game__aas_internal_error);
                }
                lastMessage = msg;
                if (callback != null) {
                    callback.callback.onAASLeftTime(true, 0);
                }
                if (!AasUtils.isActivityGone(gameActivity) && !focusTracker.blockDialog(1001)) {
                    gameActivity.runOnUiThread(new QuitDialogTask(this));
                }
                break;
            case 3:
            case 4:
                if (!TextUtils.isEmpty(msg)) {
                    lastMessage = msg;
                }
                // 游戏时间没了
                GameEvent currentEvent = sessionManager.currentEvent;
                // During an ENTER event, or with the auto timeout alert on, the dialog shows at
                // once. Otherwise notifyGameTimeout leaves the game to call showNoTimeLeftDialog.
                if ((currentEvent != null && currentEvent.type == GameEventType.ENTER) || this.config.floatEnabled) {
                    showNoTimeLeftDialogInner();
                } else {
                    notifyGameTimeout();
                }
                break;
            default:
                break;
        }
    }

    public OnAASHandleExtraDataListener getOnAASHandleExtraDataListener() {
        return extraDataListener;
    }

    public void setOnAASHandleExtraDataListener(OnAASHandleExtraDataListener listener) {
        extraDataListener = listener;
    }

    /**
     * Set by notifyGameTimeout and consumed by showNoTimeLeftDialog; resetCountDown clears it.
     */
    public volatile boolean timeoutPending;

    /**
     * Created in init around the game's AASCallback, which is reached as callback.callback. It
     * also provides onCheckResult and onLogout.
     */
    public CallbackWrapper callback;

    public void updateMainHost(String mainHost) {
        this.config.updateMainHost(mainHost);
    }

    public void setLoginChannel(String channel) {
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "setLoginChannel channel=" + channel));
        this.config.setLoginChannel(channel);
    }

    public void setLoginChannelApi(AasCallback loginChannelApi) {
        this.config.setLoginChannelApi(loginChannelApi);
    }

    /**
     * Runs once until onGameQuit. It fixes both activity references, clears error and timeout
     * flags, and loads config and the two unverified-user texts. It registers the callback
     * wrapper, starts the session with this object as listener, and requests the remote config if
     * not yet fetched. It then wires the dot timer, adds this object as a foreground listener and
     * loads the plugin.
     */
    public synchronized void init(Activity activity, String apiKey, String gameId, String loginChannel,
                                  String appChannel, String udid, String mainHost, String sdkVersion, AASCallback callback) {
        if (initialized)
            return;

        initialized = true;
        Logger.init(activity);
        gameActivity = activity;
        foregroundActivity = activity;
        // 有 sdkbase 时初始化 httpdns
        if (Utils.isClassInstalled("com.netease.ntunisdk.base.SdkBase")) {
            HttpDnsAgent.initHttpDns(activity, mainHost);
        }
        com.netease.ntunisdk.aas.wigdet.ActivityTracker.getInstance().register(activity);
        // 重置防沉迷
        hasError = false;
        timeoutPending = false;
        // 更新基本参数
        config.init(apiKey, gameId, loginChannel, udid, mainHost);
        // 更新未实名时候显示的文案
        config.updateUnRealNameText(activity.getString(R.string.noah_game__aas_realname_verify_optional_msg)
                , activity.getString(R.string.noah_game__aas_realname_verify_force_msg));

        // 注册回调
        NtSdkTagParser.OnSpanClickListener.registerAASCallback(this.callback = new CallbackWrapper(this, callback));
        RoleSession session = this.sessionManager;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "init"));
        // The session is started once per session object; listener = this routes server results
        // back to the AASListener methods here.
        if (!session.started) {
            session.started = true;
            session.listener = this;
            new SessionInitTask(session).run();
        }
        // Fetches the remote config only while none has been fetched. updateAASConfig repeats this
        // for callers that get the channels later.
        if (!getInstance().getConfig().isHasFetchConfig()) {
            GameEvent event = new GameEvent(GameEventType.INIT, new GameRole());
            event.loginChannel = loginChannel;
            event.appChannel = appChannel;
            event.sdkVersion = sdkVersion;
            this.sessionManager.eventQueue.execute(event, new FetchConfigCallback());
        }
        DotTimerHolder.DOT_TIMER.configure(countdownTimer, this.sessionManager);
        // 添加前后台监听
        ActivityTracker tracker = ActivityTrackerHolder.activityTracker;
        // The contains check keeps repeated init calls from adding this object twice to the
        // tracker.
        if (!tracker.listeners.contains(this)) {
            tracker.listeners.add(this);
        }
        updatePlugin(activity);
    }

    @Override
    public void onForeground(Activity act) {
        if (forbidAAS || hasError) {
            return;
        }

        AasLog.logger.i(AasLog.formatLog("AAS-Core", "onForeground"));
        if (config.channelStub.quitsOnBackground()) {
            if (backgroundPending) {
                sessionManager.enter(sessionManager.currentRole);
                backgroundPending = false;
            } else {
                AntiAddictionScheduler scheduler = countdownTimer;
                synchronized (scheduler) {
                    scheduler.cancel("1");
                }
            }
        } else {
            if (backgroundPending) {
                countdownTimer.resume();
                backgroundPending = false;
            }
        }
    }

    @Override
    public void onBackground(Activity act) {
        if (forbidAAS || hasError) {
            return;
        }

        AasLog.logger.i(AasLog.formatLog("AAS-Core", "onBackground no quit"));
        if (config.channelStub.quitsOnBackground()) {
            countdownTimer.schedule(new BackgroundQuitTask(this), 60, "1");
        } else {
            AntiAddictionScheduler scheduler = countdownTimer;
            synchronized (scheduler) {
                if (scheduler.pauseCount <= 0L) {
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "pause scheduled executor"));
                    scheduler.pauseCount = SystemClock.elapsedRealtime();
                    scheduler.queue.pauseAll();
                }
            }
            backgroundPending = true;
        }
    }

    /**
     * Set when the session is held in the background, read and cleared by onForeground.
     */
    public volatile boolean backgroundPending;

    /**
     * Requires a non-empty login SN and sdkUid. When anti-addiction is closed or not ready, or the
     * role matches adultRoleKey, the game is told there is no limit (false, Integer.MAX_VALUE). A
     * role that roleCache blocks is held there. Otherwise forbidAAS follows isNeedAAS before the
     * session enters the role.
     */
    public void roleEnter(String loginSN, int areaId, String sdkUid, String roleId, int roleSeverId, String loginChannel, String userName) {
        StringBuilder sb = new StringBuilder("Enter roleEnter ");
        sb.append("clientLoginSn=").append(loginSN)
                .append(" aid=").append(areaId)
                .append(" sdkUid=").append(sdkUid)
                .append(" roleId=").append(roleId)
                .append(" hostId=").append(roleSeverId)
                .append(" username=").append(userName);

        AasLog.logger.i(AasLog.formatLog("AAS-Core", sb.toString()));

        if (TextUtils.isEmpty(loginSN) || TextUtils.isEmpty(sdkUid)) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "invalid param, roleEnter ignore"));
            return;
        }

        hasError = false;
        GameRole mRole = GameRole.createAASGameRole(loginSN, areaId, sdkUid, roleId, roleSeverId, loginChannel, userName);
        updateAasClientLoginSn(loginSN);
        if (config.isAASClose() || !config.isAASReady()) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "roleEnter ignore isAASClose=" + config.isAASClose() + " isAASReady=" + config.isAASReady()));
            callback.callback.onAASLeftTime(false, Integer.MAX_VALUE);
            return;
        }

        // For example, platform "ch", area 3, uid "u1" and user "bob" give "ch|3|u1|bob".
        String adultRoleKey = buildRoleKey(mRole.sdkUid, mRole.platform, mRole.aid, mRole.username);
        if (!TextUtils.isEmpty(this.adultRoleKey) && TextUtils.equals(this.adultRoleKey, adultRoleKey)) {
            AasLog.logger.i(AasLog.formatLog("AAS-Core", "roleEnter skip client_enter for adult sdkUid=" + sdkUid
                    + " platform=" + loginChannel + " aid=" + areaId + " username=" + userName));
            forbidAAS = true;
            callback.callback.onAASLeftTime(false, Integer.MAX_VALUE);
            return;
        }

        // 检查角色进入是否被阻塞
        if (roleCache.checkBlock(1, mRole))
            return;

        // 检查有没有被强制跳过 aas
        forbidAAS = !mRole.isNeedAAS;
        sessionManager.enter(mRole);
    }


    /**
     * Ignored when anti-addiction is closed or not ready. Otherwise it clears blocked requests and
     * held dialogs, quits with triggerNext = true, and allows the rules dialog to show again.
     */
    public void roleQuit(int reason) {
        String log = "Enter roleQuit reason=" + reason;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));

        if (config.isAASClose()) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "aas is closed"));
            return;
        }

        if (!config.isAASReady()) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "aas is not ready"));
            return;
        }
        roleCache.reset();
        focusTracker.clear();
        quitProcess(reason, true);
        detailShown = false;
    }

    /**
     * The floating countdown view, repositioned by updateAasCountdownPosition and removed by
     * resetCountDown.
     */
    public FloatCountdown countDownView;
    public CountdownInfo countdownInfo;

    /**
     * The position is stored in config even when no view is showing, so the next float uses it.
     * The window layout is updated only when the view, its window manager and layout params exist
     * and it is showing.
     */
    public void updateAasCountdownPosition(int XGravity, int YGravity, int xOffset, int yOffset) {
        if (!config.showCountDown()) {
            return;
        }
        config.floatXGravity = XGravity;
        config.floatYGravity = YGravity;
        config.floatXOffset = xOffset;
        config.floatYOffset = yOffset;
        // 调整位置
        FloatCountdown view = this.countDownView;
        if (view != null && view.windowManager != null && view.floatView != null && view.layoutParams != null
                && view.showing) {
            view.updatePosition();
            view.windowManager.updateViewLayout(view.floatView, view.layoutParams);
        }
    }

    /**
     * Returns JSON with "leftTime" and "isRealname", or null when closed, not ready, without a
     * current role, or with negative time. A role with aasType 0 reports 0. Any other type reads
     * the dot timer's remaining time. Reads happen under the session lock so the role cannot
     * change midway.
     */
    public String queryAASLeftTime() {
        // 防沉迷关闭或未就绪时，不支持 queryAASLeftTime 接口
        if (config.isAASClose() || !config.isAASReady()) {
            return null;
        }

        RoleSession session = this.sessionManager;
        HashMap<String, Object> map = null;
        synchronized (session) {
            GameRole currentRole = session.currentRole;
            if (currentRole != null) {
                int aasType = currentRole.aasType;
                long leftTime;
                if (aasType == 0) {
                    leftTime = aasType;
                } else {
                    leftTime = DotTimerHolder.DOT_TIMER.getRemainingTime();
                }
                if (leftTime >= 0L) {
                    map = new HashMap<>();
                    map.put("leftTime", leftTime);
                    map.put("isRealname", session.currentRole.isAuthenticated());
                }
            }
        }
        if (map == null) {
            return null;
        }

        return new JSONObject(map).toString();
    }

    /**
     * Empty values are ignored, so the last valid SN stays in use.
     */
    public void updateAasClientLoginSn(String loginSN) {
        if (!TextUtils.isEmpty(loginSN)) {
            sessionManager.loginSN = loginSN;
        }
    }

    public void setSkinPath(String path) {
        config.skinPath = path;
    }

    public String getSkinPath() {
        return this.config.getSkinPath();
    }

    /**
     * 更新账号实名状态
     */
    public void updateRealnameStatus(String sdkUid, String loginChannel, String loginUserName,
                                     boolean enforceRealname, boolean showRealNameInputPanel, boolean isNeedAAS, boolean hasRealnameSet, int realNameStatus) {
        String log = "updateRealnameStatus isNeedAAS=" + isNeedAAS
                + " hasRealNameSet=" + hasRealnameSet
                + " realNameStatus=" + realNameStatus;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", log));
        if (config.isAASClose()) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "aas is closed"));
            roleCache.reset();
            focusTracker.clear();
            return;
        }

        if (!enforceRealname && !hasRealnameSet) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "force realname present, ignore the guide realname result"));
            return;
        }

        // True when the current role belongs to this sdkUid; despite the variable name, it means
        // the same account is still active.
        boolean isLoginSwitch = sessionManager.currentRole != null && TextUtils.equals(sessionManager.currentRole.sdkUid, sdkUid);

        boolean isStatusChanged;
        GameRole currentRole = sessionManager.currentRole;
        if (!TextUtils.isEmpty(sdkUid) && currentRole != null && TextUtils.equals(sdkUid, currentRole.sdkUid)) {
            // Changed unless all three match. For example, a current role with isNeedAAS true,
            // authState 4 and unauthenticated, compared with arguments true, 4, false, gives
            // false.
            isStatusChanged = !(isNeedAAS == currentRole.isNeedAAS
                    && realNameStatus == currentRole.authState
                    && currentRole.isAuthenticated() == hasRealnameSet);
        } else {
            isStatusChanged = true;
        }

        // Since the earlier return covers non-enforced cases without real-name info, an input
        // panel reaching here implies enforceRealname is true.
        if (TextUtils.isEmpty(sdkUid) || (showRealNameInputPanel && !hasRealnameSet)) {
            // 当前账号则清空防沉迷状态
            if (isLoginSwitch) {
                resetCountDown();
                roleCache.reset();
                focusTracker.clear();
            }

            if (callback != null) {
                callback.onLogout();
            }
            return;
        }

        if (hasRealnameSet) {
            // 查找该账号被阻塞的进入请求
            GameRole enterRole = null;
            // The first blocked enter request (status 1) for this sdkUid wins; the scan holds
            // roleCache.lock so the list cannot change meanwhile.
            synchronized (roleCache.lock) {
                if (roleCache.pending.size() > 0) {
                    for (PendingBlock blockedAction : roleCache.pending) {
                        if (1 == blockedAction.status) {
                            GameRole blockedRole = blockedAction.role;
                            if (blockedRole != null && TextUtils.equals(sdkUid, blockedRole.sdkUid)) {
                                enterRole = blockedAction.role;
                                break;
                            }
                        }
                    }
                }
            }
            if (enterRole != null) {
                String udid = enterRole.udid;
                String roleSdkUid = enterRole.sdkUid;
                String roleLoginChannel = enterRole.loginChannel;
                String platform = enterRole.platform;
                String username = enterRole.username;
                SyncRealnameCallback syncCallback = new SyncRealnameCallback(this, sdkUid, isNeedAAS);
                AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncRealnameStatus call"), udid, roleSdkUid, roleLoginChannel);
                // Queries using the blocked role's own udid, channel, platform and username;
                // SyncRealnameCallback decides what happens to that request.
                sessionManager.eventQueue.execute(new GameEvent(GameEventType.QUERY, udid, roleSdkUid, roleLoginChannel,
                        sessionManager.loginSN, platform, username), syncCallback);
            } else {
                roleCache.reset();
                focusTracker.clearRealname();
                if (isLoginSwitch && isStatusChanged) {
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "quit the aas process, and query the new status"));
                    // The same account's state changed, so the running session quits with reason 8
                    // and a fresh query runs at once.
                    quitProcess(8, false);
                    AasLog.logger.i(AasLog.formatLog("AAS-Core", "onQuery call"));
                    new QueryTask(sessionManager).run();
                    dismissRealnameGuideDialog();
                } else {
                    String udid = config.getUdid();
                    String loginChannel1 = config.getLoginChannel();
                    EmptyCallback emptyCallback = new EmptyCallback();
                    AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncRealnameStatus call"), udid, sdkUid, loginChannel1);
                    // Only refreshes server state; EmptyCallback handles the response.
                    sessionManager.eventQueue.execute(new GameEvent(GameEventType.QUERY, udid, sdkUid, loginChannel1,
                            sessionManager.loginSN, loginChannel, loginUserName), emptyCallback);
                }
            }
        } else {
            roleCache.stop(isNeedAAS, sdkUid, false);
        }
    }


    /**
     * Null parts become empty strings, so a null uid and an empty uid give the same key.
     */
    public static String buildRoleKey(String sdkUid, String loginChannel, int areaId, String userName) {
        final String channelPart = loginChannel == null ? "" : loginChannel;
        final String sdkPart = sdkUid == null ? "" : sdkUid;
        final String userPart = userName == null ? "" : userName;
        return channelPart + "|" + areaId + "|" + sdkPart + "|" + userPart;
    }

    /**
     * Returns true once the dialog task is posted, not when it is actually shown; false only when
     * the activity is gone.
     */
    public boolean showAASDialog(String title, String content, NtSdkTagParser.OnSpanClickListener spanClickListener, String s1, DialogInterface.OnClickListener spClick, String s2, DialogInterface.OnClickListener listener) {
        // activity gone，报错返回
        if (AasUtils.isActivityGone(gameActivity)) {
            return false;
        }
        gameActivity.runOnUiThread(new DialogTask(this, title, content, spanClickListener, s1, spClick, s2, listener));
        return true;
    }

    /**
     * Synchronized with dismissRealnameGuideDialog so show and dismiss do not race on the shared
     * field.
     */
    public synchronized void showCurrentRealnameGuideDialog() {
        if (realnameGuideDialog != null && !realnameGuideDialog.isShowing()) {
            realnameGuideDialog.show();
        }
    }

    public final synchronized void dismissRealnameGuideDialog() {
        if (realnameGuideDialog != null) {
            realnameGuideDialog.dismiss();
            realnameGuideDialog = null;
        }
    }

    /**
     * Latest server or error message, set by the enter, timing and error paths.
     */
    public String lastMessage;

    /**
     * Does nothing unless a RealNameDialog was set with setRealNameDialog and the game activity is
     * alive.
     */
    public void onRealName(boolean enforceRealname, String noticeMsg, boolean canQuit, boolean hasUicTask) {
        if (realNameDialog != null) {
            if (!AasUtils.isActivityGone(gameActivity)) {
                gameActivity.runOnUiThread(new AntiAddictionCheckTask(this, enforceRealname, hasUicTask, noticeMsg, canQuit));
            }
        }
    }

    public void onRealName(boolean enforceRealname, String noticeMsg, boolean canQuit) {
        onRealName(enforceRealname, noticeMsg, canQuit, false);
    }

    /**
     * 显示防沉迷规则界面
     */
    public void showAasDetail(long leftTime, boolean force) {
        if (AasUtils.isActivityGone(gameActivity)) {
            return;
        }
        String rule = config.aasModeMessage;
        String title = config.aasModeTitle;
        if (TextUtils.isEmpty(rule)) {
            SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
            rule = PluginManagerProxy.getInstance("Anti-Addiction").getString(gameActivity, R.string.noah_game__aas_rules);
        }
        if (TextUtils.isEmpty(title)) {
            SkinCheckInfo skinCheckInfo2 = PluginSkinInfo.skinCheckInfo;
            title = PluginManagerProxy.getInstance("Anti-Addiction").getString(gameActivity, R.string.noah_game__aas_rules_header);
        }
        if (config.enforceAas && !detailShown && detailDialog == null && !TextUtils.isEmpty(rule)) {
            gameActivity.runOnUiThread(new CheckStartTask(this, rule, leftTime, force, title));
        }
    }

    /**
     * Game-facing: it shows the dialog once per pending timeout and logs on later calls. When
     * anti-addiction is disabled, it only clears the pending flag.
     */
    public synchronized void showNoTimeLeftDialog() {
        if (forbidAAS) {
            // 防沉迷被禁用
            timeoutPending = false;
            return;
        }

        if (timeoutPending) {
            timeoutPending = false;
            showNoTimeLeftDialogInner();
        } else {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "showNoTimeLeftDialog is not available"));
        }
    }

    /**
     * Reports zero time left to the game before the activity check, so the game is told even when
     * the dialog cannot be shown.
     */
    public synchronized void showNoTimeLeftDialogInner() {
        if (forbidAAS) {
            return;
        }

        if (callback != null) {
            callback.callback.onAASLeftTime(true, 0);
        }
        if (AasUtils.isActivityGone(gameActivity)) {
            return;
        }

        gameActivity.runOnUiThread(new AasTimeoutTask(this));
    }

    /**
     * Pauses the dot timer, rebases the scheduler clock and clears every queued task under the
     * scheduler lock. It then removes the float view on the UI thread and clears the paused,
     * detail-shown and timeout-pending flags.
     */
    public final void resetCountDown() {
        DotTimerHolder.DOT_TIMER.pauseTimer();
        AntiAddictionScheduler scheduler = countdownTimer;
        synchronized (scheduler) {
            scheduler.baseTime = SystemClock.elapsedRealtime();
            scheduler.queue.clearAll();
        }
        if (gameActivity != null && countDownView != null && config.showCountDown()) {
            gameActivity.runOnUiThread(new ViewRemoveTask(this));
        }
        timingPaused = false;
        detailShown = false;
        timeoutPending = false;
    }

    /**
     * With no activity, the check result is sent straight to the game with "realname_status" set
     * to AasUtils.codeOf(status). Otherwise QuitCheckTask handles it on the UI thread.
     */
    public synchronized void showNoTimeLeftDialogInner2(int status, String errorMsg) {
        if (callback == null) {
            return;
        }

        if (AasUtils.isActivityGone(gameActivity)) {
            String realnameStatus = AasUtils.codeOf(status);
            HashMap map = new HashMap<>();
            map.put("realname_status", realnameStatus);
            callback.onCheckResult(false, false, map);
            return;
        }

        gameActivity.runOnUiThread(new QuitCheckTask(this, status, errorMsg));
    }

    /**
     * A failing session quit is only logged, so the countdown reset and rules-dialog dismissal
     * below still run.
     */
    public final void quitProcess(int reason, boolean triggerNext) {
        try {
            sessionManager.quit(reason, triggerNext);
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Core", "quit failed"));
            logger.logStackTrace(e);
        }
        resetCountDown();
        // 防沉迷页面也要关闭
        synchronized (this) {
            // The field is cleared even when dismissal cannot be posted (no confirm button or the
            // dialog's activity is gone), so a later showAasDetail may post a new dialog.
            if (detailDialog != null) {
                MeasureDialog dialog = detailDialog;
                if (dialog.confirmButton != null && !AasUtils.isActivityGone(dialog.activity)) {
                    dialog.activity.runOnUiThread(new DismissRunnable(dialog));
                }
                detailDialog = null;
            }
        }
    }

    public void setAASStatus(int status) {
        config.setStatus(status);
    }

    /**
     * When non-empty and equal to a role's buildRoleKey result, roleEnter skips anti-addiction for
     * that role.
     */
    public volatile String adultRoleKey = null;

    @Override
    public void onResetData(String msg) {
        if (callback != null) {
            callback.callback.onError(1, msg);
        }
    }

    /**
     * Only acts when all three values are non-empty and the config has not been fetched yet.
     */
    public void updateAASConfig(String loginChannel, String appChannel, String sdkVersion) {
        if (TextUtils.isEmpty(loginChannel)
                || TextUtils.isEmpty(appChannel)
                || TextUtils.isEmpty(sdkVersion)) {
            return;
        }
        if (!getInstance().getConfig().isHasFetchConfig()) {
            GameEvent event = new GameEvent(GameEventType.INIT, new GameRole());
            event.loginChannel = loginChannel;
            event.appChannel = appChannel;
            event.sdkVersion = sdkVersion;
            sessionManager.eventQueue.execute(event, new FetchConfigCallback());
        }
    }

    /**
     * Skipped when closed, not ready or disabled. It clears timers and caches, and pauses the dot
     * timer to get the time played so far. It passes that time with the new status to
     * QuitRoleTask, but only when a current event and role exist.
     */
    public void syncGameRoleStatusOnBind(String sdkUid, boolean needAAS, int status, String platform, String username) {
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "Enter syncGameRoleStatusOnBind"));
        if (config.isAASClose() || !config.isAASReady()) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncGameRoleStatusOnBind ignore"));
            return;
        }
        if (forbidAAS) {
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncGameRoleStatusOnBind isForbidAAS=" + forbidAAS));
            return;
        }
        resetCountDown();
        roleCache.reset();
        focusTracker.clear();
        RoleSession session = this.sessionManager;
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "syncGameRoleStatusOnBind call"), sdkUid);
        long playedTime = DotTimerHolder.DOT_TIMER.pauseTimer();
        if (session.currentEvent != null && session.currentRole != null) {
            new QuitRoleTask(session, sdkUid, playedTime, platform, username, needAAS, status).run();
        }
    }

    @Override
    public void onQuerySuccess(GameEvent mEvent, ApiResponse2 response) {
        ClientQueryResponse clientQueryResponse = (ClientQueryResponse) response;
        int realnameStatus;
        if (clientQueryResponse.subcode == 4) {
            realnameStatus = 1;
        } else {
            realnameStatus = clientQueryResponse.aasGuide;
        }
        switch (realnameStatus) {
            case 0:
                hasError = false;
                sessionManager.enter(sessionManager.currentRole);
                break;
            case 2:
                hasError = false;
                sessionManager.enter(sessionManager.currentRole);
                break;
            case 1:
                forbidAAS = true;
                resetCountDown();
                callback.callback.onAASLeftTime(false, Integer.MAX_VALUE);
                break;

            case 3:
                // 回调登出
                callback.onLogout();
                break;
            default:
                break;
        }
    }

}
