/*
 * Connects a host SDK framework to an anti-addiction library. It reads configuration from the
 * SdkMgr singleton, starts the library in init(), and turns the library's callbacks into JSON
 * messages for the host. It also turns host extendFunc messages into library calls. A real-name
 * check runs in three steps: checkRealnameWithSn stores the request in mCurrentCheckJson, the
 * library answers through onCheckResult or through host dialog replies, and
 * checkRealnameWithSnCallback clears the stored request and reports a code. The
 * mHasShowRealnameDialog flag ensures that each real-name dialog the host opens is resolved once,
 * either by the host's reply or by a fallback after resume.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.netease.ntunisdk.aas.AASCallback;
import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.JFGasSignHandler;
import com.netease.ntunisdk.aas.RealNameDialog;
import com.netease.ntunisdk.aas.hw.GetPlayerDurationCallback;
import com.netease.ntunisdk.aas.wigdet.Alerter;
import com.netease.ntunisdk.aas.wigdet.NtSdkTagParser;
import com.netease.ntunisdk.aas.wigdet.Tracker;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.ResUtils;
import com.netease.ntunisdk.utils.ChannelAASUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link com.netease.ntunisdk.aas.AntiAddiction 防沉迷插件} 的Uni封装
 */
public class SdkChannelAAS extends SdkBase {

    public static final String TAG = "UniSDK SdkChannelAAS";
    public static final String CHANNEL = "channel_aas";
    public static final String CHANNEL_VERSION = "1.12.0";

    private static final String MODE_HAS_REALNAME_NOTIFY_TO_AAS = "MODE_HAS_REALNAME_NOTIFY_TO_AAS";

    private static final String MODE_HAS_REFILL_REALNAME_DIALOG = "MODE_HAS_REFILL_REALNAME_DIALOG";

    private static final String PLATFORM_AD = "ad";

    private static final String CHECK_REALNAME = "checkRealname";

    /**
     * The pending real-name check request. It is non-null only between checkRealnameWithSn and
     * checkRealnameWithSnCallback. onCheckResult and checkRealnameStatus ignore results while it
     * is null, and sdkOnResume reads it to decide the isChecking flag.
     */
    private JSONObject mCurrentCheckJson;

    /**
     * The main host last pushed to the library. updateAasMainHost() compares against it, so the
     * library is only told when the prop actually changes.
     */
    private String mGas3Url = "";

    /**
     * Read by unisdkChannelAASGetPlayerExtraInfo. When it is null, player-duration replies are
     * only logged.
     */
    private GetPlayerDurationCallback mGetPlayerDurationCallback;

    /**
     * These two cached feature flags are refreshed by updateRealNameDialogStatus. They gate
     * showRealNameDialog, refillRealName and the resume fallback.
     */
    private boolean mHasFeatureRealnameDialog = false;
    private boolean mHasFeatureRefillRealname = false;

    /**
     * Before init, sets two integer props and turns on the checkRealname feature on this channel
     * instance.
     */
    public SdkChannelAAS(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setFeature(CHECK_REALNAME, true);
    }

    /**
     * Reports init success with code 0 right after initAas returns. The library's own setup result
     * does not change this code.
     */
    @Override
    public void init(OnFinishInitListener listener) {
        initAas();
        listener.finishInit(0);
    }

    /**
     * Gathers game id, log key, main host, udid, login channel, app channel and SDK version from
     * the manager. It forwards them to initAAS even when the API key is empty; an empty key is
     * only logged.
     */
    private void initAas() {
        UniSdkUtils.d(TAG, "initAas");
        String gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
        String apiKey = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        mGas3Url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        String udid = SdkMgr.getInst().getUdid();
        String loginChannel = SdkMgr.getInst().getChannel();
        String sdkVer = SdkMgr.getInst().getSDKVersion(loginChannel);
        String appChannel = SdkMgr.getInst().getAppChannel();
        UniSdkUtils.d(TAG, "initAas gameId=" + gameId + " mainHost=" + mGas3Url
                + " loginChannel=" + loginChannel
                + " appChannel=" + appChannel
                + " sdkVersion=" + sdkVer);
        if (TextUtils.isEmpty(apiKey)) {
            UniSdkUtils.e(TAG, "initAas apiKey empty");
        }
        initAAS(gameId, apiKey, loginChannel, appChannel, udid, mGas3Url, sdkVer);
    }

    /**
     * The parameter named hostGameId receives the login channel, and mAasHost receives the main
     * host. Registers the library callbacks, the custom real-name dialog and the signing handler.
     * myCtx must be an Activity or the cast throws ClassCastException.
     */
    private void initAAS(
        String gameId, String apiKey, String hostGameId, String appChannel,
        String hostUdid, String mAasHost, String hostGameVer) {
        UniSdkUtils.d(TAG, "initAAS "
                + "gameId=" + gameId
                + " loginChannel=" + hostGameId
                + " udid=" + hostUdid
                + " mainHost=" + mAasHost);
        // This channel's own SKIN_TYPE prop takes priority. The manager's prop is used only when
        // the local one is empty.
        String skinType = getPropStr("SKIN_TYPE");
        if (TextUtils.isEmpty(skinType)) {
            skinType = SdkMgr.getInst().getPropStr("SKIN_TYPE");
        }
        UniSdkUtils.d(TAG, "initAas skinType=" + skinType);
        AntiAddiction.getInstance().setSkinPath(skinType);
        AntiAddiction.getInstance().init((Activity) myCtx, gameId, apiKey, hostGameId, appChannel,
            hostUdid, mAasHost, hostGameVer, new AASCallback() {
                // Tells the host the time limit was reached. If the put fails, "{}" is still sent,
                // because extendFuncCall runs outside the try.
                @Override
                public void onTimeOut() {
                    UniSdkUtils.d(TAG, "onReachAASTimeout");
                    JSONObject json = new JSONObject();
                    try {
                        json.put("methodId", "didReachAasTimeout");
                    } catch (JSONException e) {
                        UniSdkUtils.e(TAG, "onReachAASTimeout failed msg=" + e.getMessage());
                    }
                    extendFuncCall(json.toString());
                }

                // Logs the user out first, then notifies the game through onAasExitGame.
                @Override
                public void onLogout() {
                    UniSdkUtils.d(TAG, "onLogout");
                    callbackLogoutDone();
                    callbackOnAasExitGame();
                }

                @Override
                public void onError(int errorcode, String errorMsg) {
                    UniSdkUtils.e(TAG, "onError type=" + errorcode + " data=" + errorMsg);
                }

                // Maps the library's check result to a RealnameCheckResult code. For example,
                // success=false with realname_status "2" gives STATUS_FAIL_REALNAME_SET (-2); a
                // missing extra map or an unlisted status gives -3.
                @Override
                public void onCheckResult(boolean success, boolean needReCheck, HashMap<String, String> extra) {
                    UniSdkUtils.d(TAG, "onCheckResult success=" + success
                        + " needReCheck=" + needReCheck
                        + " extraInfo=" + extra);
                    // Without a pending request there is no caller to answer, so late or duplicate
                    // results are dropped.
                    if (mCurrentCheckJson == null) {
                        UniSdkUtils.d(TAG, "onCheckResult ignore mCurrentCheckJson=null");
                        return;
                    }
                    // Re-runs the same stored request. mCurrentCheckJson stays set, so the next
                    // onCheckResult is still accepted.
                    if (needReCheck) {// 需要再次重试
                        checkRealnameWithSn(mCurrentCheckJson);
                        return ;
                    }
                    int code;
                    if (success) {
                        // 成功
                        code = RealnameCheckResult.STATUS_SUCCESS;
                    } else {
                        if (extra != null) {
                            String status = extra.get("realname_status");
                            if ("0".equals(status)) {
                                // 未实名
                                code = RealnameCheckResult.STATUS_FAIL_REALNAME_NOT_SET;
                            } else if ("1".equals(status)
                                    || "2".equals(status)
                                    || "3".equals(status)) {
                                // 已实名
                                code = RealnameCheckResult.STATUS_FAIL_REALNAME_SET;
                            } else {
                                code = RealnameCheckResult.STATUS_FAIL_REALNAME_UNKNOWN;
                            }
                        } else {
                            code = RealnameCheckResult.STATUS_FAIL_REALNAME_UNKNOWN;
                        }
                    }
                    // Also clears mCurrentCheckJson, so the check is finished after this call.
                    checkRealnameWithSnCallback(code);
                }

                @Override
                public void onAASLeftTime(boolean needAAS, long leftTimeSeconds) {
                    UniSdkUtils.d(TAG, "onAASLeftTime needAAS=" + needAAS + " leftTimeSeconds=" + leftTimeSeconds);
                    if (needAAS && leftTimeSeconds <= 0) {
                        boolean isAutoGuestBind = SdkMgr.getInst().hasFeature("INNER_MODE_AAS_AUTO_GUESTBIND");
                        boolean hasGuestLogined = SdkMgr.getInst().hasFeature("UNISDK_GUEST_LOGIN_STATE");
                        UniSdkUtils.d(TAG, "onAASLeftTime autoGuestBind=" + isAutoGuestBind + " hasGuestLogined=" + hasGuestLogined);
                        if (isAutoGuestBind && hasGuestLogined) {
                            String tips = myCtx.getResources().getString(ResUtils.getResId(myCtx, "unisdk_alert_dialog_tips", "string"));
                            String positive = myCtx.getResources().getString(ResUtils.getResId(myCtx, "unisdk_alert_dialog_positive", "string"));
                            // The dialog has only a positive button. No negative label or listener
                            // is passed.
                            Alerter.showDialog(
                                    myCtx, tips,
                                    "亲爱的玩家，非常抱歉，当前帐号已经到达时间限制，为了正常的游戏体验，请完成帐号绑定！",
                                    positive,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // 游客绑定后登出
                                            UniSdkUtils.d(TAG, "ntGuestBind logout");
                                            // Starts the host's guest binding and then logs out
                                            // through callbackLogoutDone.
                                            SdkMgr.getInst().ntGuestBind();
                                            callbackLogoutDone();
                                        }
                                    },
                                    null,
                                    null
                            );
                        }
                    }
                    // NEED_AAS is stored as 1 or 0 on this channel, whatever the remaining time.
                    setPropInt("NEED_AAS", needAAS ? 1 : 0);
                    callbackAASLeftTime(needAAS, leftTimeSeconds);
                }

                @Override
                public void onRefillRealname(boolean isChecking, boolean isForceRealName) {
                    refillRealName(isChecking, isForceRealName);
                }

                @Override
                public void onRefreshRealname() {
                }
            });

        // 使用uni定制的实名信息弹窗
        AntiAddiction.getInstance().setRealNameDialog(new RealNameDialog() {
            @Override
            public boolean showRealName(boolean isChecking,
                                        boolean isForceRealName,
                                        String realNameInfo) {
                return showRealNameDialog(isChecking, isForceRealName);
            }
        });
        // 设置Uni签名方式
        AntiAddiction.getInstance().setJFGasSignHandler(new JFGasSignHandler() {
            @Override
            public boolean addJFGasSign(Map<String, String> paramsMap, String streamId, String subStreamId, String jgwSwText) {
                try {
                    ChannelAASUtils.addJFGasSign(paramsMap, SdkMgr.getInst().getPropStr("JF_LOG_KEY"),
                            streamId, subStreamId, jgwSwText);
                    return true;
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "addJFGasSign failed msg=" + e.getMessage() + "\n" + Log.getStackTraceString(e));
                }
                return false;
            }
        });
    }

    /**
     * Fills four placeholders with the same sentence and shows the result through showAASDialog
     * with empty click handlers. The doubled percent signs in the template keep String.format from
     * treating them as format specifiers.
     */
    private boolean testShowAASDialog() {
        // 测试AAS弹窗
        String tips = myCtx.getResources().getString(ResUtils.getResId(myCtx, "unisdk_alert_dialog_tips", "string"));
        String positive = myCtx.getResources().getString(ResUtils.getResId(myCtx, "unisdk_alert_dialog_positive", "string"));
        String htmlFormat = "%s\n%s\n%s\n"
                + "关于<ntsdk action=\"outlink\" href=\"https://www.baidu.com\" color=\"0x0000FF\" underline=\"true\">点击跳转百度</ntsdk>\n"
                + "关于<ntsdk action=\"openlink\" href=\"https://www.baidu.com\" color=\"0x28B2C7\" underline=\"true\" open_type=\"webview\">测试OpenLink Action</ntsdk>\n"
                + "%s\n"
                + "\n关于<ntsdk action=\"outlink\" href=\"https://unisdk.nie.netease.com/doc/page/faq/zh/login/faq_anti_addiction_v3#%%E9%%98%%B2%%E6%%B2%%89%%E8%%BF%%B7-v3-%%E7%%89%%88%%E6%%9C%%AC%%E6%%8E%%A5%%E5%%85%%A5\" color=\"0x00FF00\" underline=\"true\">UniSDK防沉迷v3接入文档</ntsdk>";
        String html = String.format(htmlFormat,
            "根据国家相关法规规定，8周岁以下（不含）无法进行游戏充值。",
            "根据国家相关法规规定，8周岁以下（不含）无法进行游戏充值。",
            "根据国家相关法规规定，8周岁以下（不含）无法进行游戏充值。",
            "根据国家相关法规规定，8周岁以下（不含）无法进行游戏充值。"
        );
        return showAASDialog(tips, html,
            new NtSdkTagParser.OnSpanClickListener() {
            },
            positive,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            },
            null, null);
    }

    @Override
    public void openManager() {
    }

    /**
     * Returns the literal "not_login" instead of an empty session when no user is logged in.
     */
    @Override
    public String getLoginSession() {
        return hasLogin() ? getPropStr("SESSION") : "not_login";
    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    /**
     * After game login, refreshes library config and starts the role session. It returns early
     * when ChannelAASUtils.shouldClientEnter() is false.
     */
    @Override
    protected void gameLoginSuccess() {
        UniSdkUtils.d(TAG, "gameLoginSuccess");
        if (!ChannelAASUtils.shouldClientEnter()) {
            return;
        }
        updateAasConfig();
        String clientLoginSn = SdkMgr.getInst().getPropStr("CLIENT_LOGIN_SN");
        // Without CLIENT_LOGIN_SN the library session cannot start, so only a hint is logged.
        if (TextUtils.isEmpty(clientLoginSn)) {
            UniSdkUtils.d(TAG, "gameLoginSuccess clientLoginSn empty，如果需要使用防沉迷，"
                + "必须使用1.4.6或以上版本的母包");
        } else {
            // Missing integer props default to 0. The user id comes from UIN and the role id from
            // USERINFO_UID.
            int hostAid = SdkMgr.getInst().getPropInt("USERINFO_AID", 0);
            String hostUserId = SdkMgr.getInst().getPropStr("UIN");
            String hostUserUid = SdkMgr.getInst().getPropStr("USERINFO_UID");
            int hostHostId = SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0);
            String platform = SdkMgr.getInst().getPlatform();
            String hostUserName = SdkMgr.getInst().getPropStr("FULL_UIN");
            UniSdkUtils.d(TAG, "roleEnter clientLoginSn=" + clientLoginSn
                + " aid=" + hostAid
                + " sdkUid=" + hostUserId
                + " roleId=" + hostUserUid
                + " hostId=" + hostHostId
                + " username=" + hostUserName);
            saveClientLog("step", "client_enter_start", "func", "SdkChannelAAS.gameLoginSuccess");
            AntiAddiction.getInstance()
                    .roleEnter(
                            clientLoginSn,
                            hostAid, hostUserId, hostUserUid, hostHostId,
                            platform, hostUserName);
        }
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return CHANNEL_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public void upLoadUserInfo() {
    }

    /**
     * Pushes UNISDK_JF_GAS3_URL to the library only when it is non-empty and differs from
     * mGas3Url, ignoring case. For example, a stored "a.example" and a prop "A.EXAMPLE" cause no
     * push.
     */
    public void updateAasMainHost() {
        // 更新防沉迷的地址
        String mainHost = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL", "");
        if (TextUtils.isEmpty(mainHost)) {
            UniSdkUtils.d(TAG, "updateAasMainHost propGas3Url empty");
            return;
        }
        if (!mainHost.equalsIgnoreCase(mGas3Url)) {
            mGas3Url = mainHost;
            UniSdkUtils.d(TAG, "updateAasMainHost mainHost=" + mGas3Url);
            updateAasMainHost(mGas3Url);
        }
    }

    /**
     * Sends the host straight to the library, without touching mGas3Url.
     */
    public void updateAasMainHost(String mainHost) {
        UniSdkUtils.d(TAG, "updateAasMainHost mainHost=" + mainHost);
        AntiAddiction.getInstance().updateMainHost(mainHost);
    }

    /**
     * Runs before each library entry call (game login, roleEnter, checkRealnameWithSn). It
     * refreshes, in order, the timeout-alert setting, main host, real-name dialog flags and login
     * channel, so the library sees the current props.
     */
    private void updateAasConfig() {
        disableAutoTimeoutAlert(null);
        updateAasMainHost();
        updateRealNameDialogStatus();
        updateLoginChannel();
    }

    /**
     * 将母包当前的登录渠道、应用渠道和SDK版本同步给防沉迷SDK。
     */
    private void updateLoginChannel() {
        String loginChannel = SdkMgr.getInst().getChannel();
        UniSdkUtils.d(TAG, "updateLoginChannel loginChannel=" + loginChannel);
        // With no login channel, neither the login channel nor the app config is updated.
        if (!TextUtils.isEmpty(loginChannel)) {
            AntiAddiction.getInstance().setLoginChannel(loginChannel);
            String appChannel = SdkMgr.getInst().getAppChannel();
            String sdkVer = SdkMgr.getInst().getSDKVersion(loginChannel);
            AntiAddiction.getInstance().updateAASConfig(
                loginChannel,
                appChannel,
                sdkVer);
        }
    }

    /**
     * Reads three host features and pushes them to the library. It also caches two of them for the
     * local real-name dialog logic.
     */
    private void updateRealNameDialogStatus() {
        mHasFeatureRealnameDialog = SdkMgr.getInst().hasFeature("FEATURE_HAS_REALNAME_DIALOG");
        boolean hasRealnameNotifyToAas = SdkMgr.getInst().hasFeature(MODE_HAS_REALNAME_NOTIFY_TO_AAS);
        mHasFeatureRefillRealname = SdkMgr.getInst().hasFeature(MODE_HAS_REFILL_REALNAME_DIALOG);
        AntiAddiction.getInstance().setRealNameDialogStatus(
            mHasFeatureRealnameDialog,
            hasRealnameNotifyToAas,
            mHasFeatureRefillRealname);
    }

    /**
     * True while a host real-name dialog requested by showRealNameDialog has not been resolved. It
     * is volatile for the unsynchronized read in sdkOnResume, while writes that act on it run
     * under the instance monitor.
     */
    private volatile boolean mHasShowRealnameDialog = false;

    private void setHasShowRealnameDialog(boolean showing) {
        UniSdkUtils.d(TAG, "setHasShowRealnameDialog showing=" + showing);
        mHasShowRealnameDialog = showing;
    }

    /**
     * Routes host messages by methodId. Matching ignores case except for setSkin, which must match
     * exactly. Several branches return early when shouldClientEnter() is false, and a malformed
     * JSON string is only logged.
     */
    @Override
    public void extendFunc(String json) {
        try {
            UniSdkUtils.d(TAG, "extendFunc json=" + json);
            JSONObject jsonObj = new JSONObject(json);
            String methodId = jsonObj.optString("methodId");
            if ("showAasTimeoutAlert".equalsIgnoreCase(methodId)) {
                if (!ChannelAASUtils.shouldClientEnter()) {
                    return;
                }
                showAasTimeoutAlert(jsonObj);
            } else if ("roleEnter".equalsIgnoreCase(methodId)) {
                if (!ChannelAASUtils.shouldClientEnter()) {
                    return;
                }
                roleEnter(jsonObj);
            } else if ("roleQuit".equalsIgnoreCase(methodId)) {
                if (!ChannelAASUtils.shouldClientEnter()) {
                    return;
                }
                roleQuit(jsonObj);
            } else if ("disableAutoTimeoutAlert".equalsIgnoreCase(methodId)) {
                disableAutoTimeoutAlert(jsonObj);
            } else if ("updateAasCountdownPosition".equalsIgnoreCase(methodId)) {
                updateAasCountdownPosition(jsonObj);
            } else if ("queryAASLeftTime".equalsIgnoreCase(methodId)) {
                queryAASLeftTime(jsonObj);
            } else if ("checkRealnameWithSn".equalsIgnoreCase(methodId)) {
                Tracker.getInstance().saveLoginUniTransactionId();
                saveClientLog("step", "check_enter_start", "func", "extendFunc");
                // When the check is disabled, the host is answered with STATUS_SUCCESS at once and
                // mCurrentCheckJson is not set.
                if (ChannelAASUtils.shouldCheckEnter()) {
                    checkRealnameWithSn(jsonObj);
                } else {
                    // 不检测，直接返回成功
                    UniSdkUtils.d(TAG, "checkRealnameWithSn shouldCheckEnter=false");
                    checkRealnameWithSnCallback(RealnameCheckResult.STATUS_SUCCESS);
                }
            } else if ("updateRealnameStatus".equalsIgnoreCase(methodId)) {
                updateRealnameStatus(jsonObj);
            } else if ("unisdkChannelAAS".equalsIgnoreCase(methodId)) {
                // Replies that did not come from the real-name dialog are handled directly. Dialog
                // replies are handled only if the resume fallback has not already consumed them.
                if (!"showRealnameDialog".equals(jsonObj.optString("sourceMethodId"))){
                    unisdkChannelAAS(jsonObj);
                } else {
                    // Uses the same monitor as the synchronized showRealNameDialog and
                    // unisdkChannelAAS, so the check and clear of the flag cannot interleave with
                    // the fallback in sdkOnResume.
                    synchronized (SdkChannelAAS.this) {
                        // 仅在实名弹窗仍标记为显示时处理
                        if (mHasShowRealnameDialog) {
                            setHasShowRealnameDialog(false);
                            UniSdkUtils.d(TAG, "unisdkChannelAAS extendFunc");
                            unisdkChannelAAS(jsonObj);
                        }
                    }
                }
            }else if ("unisdkChannelAASRoleQuit".equalsIgnoreCase(methodId)) {
                if (!ChannelAASUtils.shouldClientEnter()) {
                    return;
                }
                // A missing code defaults to -1. Only codes 12, 0, 3 and 2 end the role session;
                // others are ignored.
                int code = jsonObj.optInt("code", -1);
                UniSdkUtils.d(TAG, "unisdkChannelAASRoleQuit code=" + code);
                if (code == 12 || code == 0 || code == 3 || code == 2) {
                    roleQuit(jsonObj);
                }
            } else if ("unisdkChannelAASGetPlayerExtraInfo".equalsIgnoreCase(methodId)) {
                if (!ChannelAASUtils.shouldClientEnter()) {
                    return;
                }
                unisdkChannelAASGetPlayerExtraInfo(jsonObj);
            } else if ("setSkin".equals(methodId)) {
                setSkin(jsonObj);
            }
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "extendFunc failed msg=" + e.getMessage());
        }
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");
        super.sdkOnResume();
        if (!mHasFeatureRealnameDialog) {
            return;
        }
        // 实名弹窗仍标记为显示时，延迟分发实名结果
        if (mHasShowRealnameDialog) {
            UniSdkUtils.d(TAG, "sdkOnResume postDelayed unisdkChannelAAS");
            // A new main-thread Handler is created per resume. The runnable is not removed if the
            // host reply arrives first; in that case it just finds the flag cleared.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable fallback = new Runnable() {
                @Override
                public void run() {
                    synchronized (SdkChannelAAS.this) {
                        if (mHasShowRealnameDialog) {
                            setHasShowRealnameDialog(false);
                            UniSdkUtils.d(TAG, "sdkOnResume handleOnResume unisdkChannelAAS");
                            JSONObject params = new JSONObject();
                            try {
                                // isChecking mirrors whether a check is pending. unisdkChannelAAS
                                // then routes to checkRealnameStatus or updateRealnameStatus, and
                                // with no hasRealNameSet or result keys both treat the user as not
                                // real-named.
                                params.put("isChecking", mCurrentCheckJson != null);
                            } catch (JSONException e) {
                                // ignore
                            }
                            unisdkChannelAAS(params);
                        }
                    }
                }
            };
            // The delay gives a host reply, dispatched around resume, time to claim the flag
            // first.
            mainHandler.postDelayed(fallback, 500);
        }
    }

    /**
     * Stores the request as pending before calling the library, so that onCheckResult and
     * checkRealnameStatus accept results for it. Missing integer fields become 0, missing strings
     * become "", and username falls back to FULL_UIN.
     */
    private void checkRealnameWithSn(JSONObject json) {
        mCurrentCheckJson = json;
        int aid = json.optInt("aid");
        int hostId = json.optInt("hostId");
        String clientLoginSn = json.optString("clientLoginSn");
        String platform = json.optString("platform");
        String uin = json.optString("sdkUid");
        String uid = json.optString("roleId");
        String username = json.optString("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
        updateAasConfig();
        AntiAddiction.getInstance().checkRealnameWithSn(clientLoginSn, aid, uin, uid, hostId, platform, username);
    }

    /**
     * Clears the pending request before reporting. It sends
     * {"methodId":"checkRealnameWithSnCallback","result":{"code":code}} through ntExtendFunc, and
     * failures are only logged.
     */
    private void checkRealnameWithSnCallback(int code) {
        mCurrentCheckJson = null;
        try {
            saveCheckEnterDoneClientLog(code);
            JSONObject json = new JSONObject();
            json.put("methodId", "checkRealnameWithSnCallback");
            JSONObject result = new JSONObject();
            result.put("code", code);
            json.put("result", result);
            UniSdkUtils.d(TAG, "checkRealnameWithSnCallback json=" + json.toString());
            SdkMgr.getInst().ntExtendFunc(json.toString());
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "checkRealnameWithSnCallback failed msg=" + e.getMessage());
        }
    }

    /**
     * The double-brace initializer builds an anonymous HashMap subclass. raw_code holds the full
     * status, while raw_info.code collapses it to "0" for success and "1" for any failure. For
     * example, status -2 gives raw_code "-2" and code "1".
     */
    private void saveCheckEnterDoneClientLog(int status) {
        saveClientLog(new HashMap<String, Object>() {
            {
                put("step", "check_enter_done");
                put("func", "checkRealnameWithSnCallback");
                put("raw_code", String.valueOf(status));
                HashMap<String, Object> rawInfo = new HashMap<>();
                rawInfo.put("code", status == RealnameCheckResult.STATUS_SUCCESS ? "0" : "1");
                put("raw_info", rawInfo);
            }
        });
    }

    private void callbackOnAasExitGame() {
        UniSdkUtils.d(TAG, "onAasExitGame");
        JSONObject json = new JSONObject();
        try {
            json.put("methodId", "onAasExitGame");
            extendFuncCall(json.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "onAasExitGame failed msg=" + e.getMessage());
        }
    }

    /**
     * Logs out locally when the host cannot log out itself. That means either no
     * FEATURE_HAS_LOGOUT, or the "netease" channel with no login. Otherwise it delegates to
     * ntLogout.
     */
    private void callbackLogoutDone() {
        saveClientLog("step", "aas_logout_start", "func", "SdkChannelAAS.callbackLogoutDone");
        if ((!SdkMgr.getInst().hasLogin() && "netease".equals(SdkMgr.getInst().getChannel()))
                || !SdkMgr.getInst().hasFeature("FEATURE_HAS_LOGOUT")) {
            // 直接本地登出
            UniSdkUtils.d(TAG, "callbackLogoutDone directLogout");
            // Ends the library role session before the props are reset. roleQuit ignores the null
            // argument.
            roleQuit(null);
            // Resets props on both this channel and the manager, then reports logout success with
            // code 0.
            resetCommonProp();
            ((SdkBase) SdkMgr.getInst()).resetCommonProp();
            ((SdkBase) SdkMgr.getInst()).logoutDone(0);
        } else {
            UniSdkUtils.d(TAG, "callbackLogoutDone ntLogout");
            SdkMgr.getInst().ntLogout();
        }
    }

    /**
     * Sends needAAS as 1 or 0 and always sets status to 0.
     */
    private void callbackAASLeftTime(boolean needAAS, long leftTimeSeconds) {
        JSONObject json = new JSONObject();
        try {
            json.put("methodId", "aasLeftTime");
            json.put("needAAS", needAAS ? 1 : 0);
            json.put("status", 0);
            json.put("leftTimeSeconds", leftTimeSeconds);
            extendFuncCall(json.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "callbackAASLeftTime failed msg=" + e.getMessage() + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * 有补填实名特性时，通知母包弹出补填实名界面并返回true，否则返回false。
     */
    private boolean refillRealName(boolean isChecking, boolean isForceRealName) {
        if (!mHasFeatureRefillRealname) {
            return false;
        }
        try {
            // The unisdkChannelAAS and isFromAAS flags mark the request as coming from this
            // channel. isChecking and isForceRealName are echoed back by the host in later
            // replies.
            JSONObject extraParams = new JSONObject();
            extraParams.put("methodId", "refillRealName");
            extraParams.put("unisdkChannelAAS", true);
            extraParams.put("isFromAAS", true);
            extraParams.put("isChecking", isChecking);
            extraParams.put("isForceRealName", isForceRealName);
            SdkMgr.getInst().ntExtendFunc(extraParams.toString());
            return true;
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "refillRealName failed msg=" + e.getMessage());
        }
        return false;
    }

    /**
     * 有实名弹窗特性且弹窗未显示时，通知母包弹出实名界面并返回true，否则返回false。
     */
    private synchronized boolean showRealNameDialog(boolean isChecking, boolean isForceRealName) {
        // Only one host dialog is requested at a time. A second request while the flag is set
        // returns false without notifying the host.
        if (!mHasFeatureRealnameDialog) {
            return false;
        }
        try {
            if (!mHasShowRealnameDialog) {
                // The flag is set before the host is notified, so a reply delivered during
                // ntExtendFunc already sees it as set.
                setHasShowRealnameDialog(true);
                JSONObject extraParams = new JSONObject();
                extraParams.put("methodId", "showRealnameDialog");
                extraParams.put("unisdkChannelAAS", true);
                extraParams.put("isFromAAS", true);
                extraParams.put("isChecking", isChecking);
                extraParams.put("isForceRealName", isForceRealName);
                SdkMgr.getInst().ntExtendFunc(extraParams.toString());
                return true;
            }
            UniSdkUtils.d(TAG, "showRealnameDialog exist");
            return false;
        } catch (Exception e) {
            // Clears the flag on failure, so that later requests are not blocked by a dialog that
            // never opened.
            setHasShowRealnameDialog(false);
            UniSdkUtils.e(TAG, "showRealnameDialog failed msg=" + e.getMessage());
        }
        return false;
    }

    /**
     * Missing gravity or offset keys default to 0 and are passed on as 0.
     */
    private void updateAasCountdownPosition(JSONObject json) {
        UniSdkUtils.d(TAG, "updateAasCountdownPosition");
        int xGravity = json.optInt("xGravity");
        int yGravity = json.optInt("yGravity");
        int xOffset = json.optInt("xOffset");
        int yOffset = json.optInt("yOffset");
        UniSdkUtils.d(TAG, "updateAasCountdownPosition xGravity=" + xGravity
                + " yGravity=" + yGravity
                + " xOffset=" + xOffset
                + " yOffset=" + yOffset);
        AntiAddiction.getInstance().updateAasCountdownPosition(xGravity, yGravity, xOffset, yOffset);
    }

    /**
     * 根据DISABLE_AUTO_TIMEOUT_ALERT属性设置是否自动弹出超时提示。
     */
    private void disableAutoTimeoutAlert(JSONObject json) {
        UniSdkUtils.d(TAG, "disableAutoTimeoutAlert");
        boolean autoPop = 1 == SdkMgr.getInst().getPropInt("DISABLE_AUTO_TIMEOUT_ALERT", 0);
        UniSdkUtils.d(TAG, "disableAutoTimeoutAlert enable=" + autoPop);
        AntiAddiction.getInstance().setAutoTimeoutAlert(!autoPop);
    }

    private void showAasTimeoutAlert(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "showAasTimeoutAlert");
        AntiAddiction.getInstance().showNoTimeLeftDialog();
    }

    /**
     * Replies by adding "result" to the request object itself and sending it back. A null result
     * from the library becomes "".
     */
    private void queryAASLeftTime(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "queryAASLeftTime");
        String result = AntiAddiction.getInstance().queryAASLeftTime();
        try {
            if (result == null) {
                result = "";
            }
            UniSdkUtils.d(TAG, "queryAASLeftTime result=" + result);
            jsonObj.put("result", result);
            extendFuncCall(jsonObj.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "queryAASLeftTime failed msg=" + e.getMessage());
        }
    }

    /**
     * 显示防沉迷弹框
     *
     * @param title         标题
     * @param htmlContent   html 格式的正文
     * @param listener      html 正文中的超链点击事件回调
     * @param positive      加重按钮名称
     * @param positiveClick 加重按钮点击回调
     * @param negative      另一按钮名称
     * @param negativeClick 另一按钮点击回调
     * @return 返回是否显示成功
     */
    public boolean showAASDialog(String title, String htmlContent, NtSdkTagParser.OnSpanClickListener listener,
                                 String positive, DialogInterface.OnClickListener positiveClick,
                                 String negative, DialogInterface.OnClickListener negativeClick) {
        return AntiAddiction.getInstance()
                .showAASDialog(title, htmlContent, listener, positive, positiveClick, negative, negativeClick);
    }

    /**
     * Decodes the Base64 UNISDK_LOGIN_JSON and copies its non-empty aid, sdkuid and username into
     * the manager props. It then reads them back and starts the library role session. The aid is
     * stored as a string and read back with getPropInt, defaulting to 0.
     */
    public void roleEnter(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "roleEnter enter");
        if (!ChannelAASUtils.shouldClientEnter()) {
            return;
        }
        UniSdkUtils.d(TAG, "roleEnter json=" + jsonObj.toString());
        updateAasConfig();
        String clientLoginSn = SdkMgr.getInst().getPropStr("CLIENT_LOGIN_SN");
        if (TextUtils.isEmpty(clientLoginSn)) {
            UniSdkUtils.d(TAG, "roleEnter clientLoginSn empty，如果需要使用防沉迷，必须使用1.4.6或以上版本的母包");
        } else {
            String loginJson = SdkMgr.getInst().getPropStr("UNISDK_LOGIN_JSON");
            if (TextUtils.isEmpty(loginJson)) {
                UniSdkUtils.d(TAG, "roleEnter loginJson empty");
            } else {
                UniSdkUtils.d(TAG, "roleEnter loginJsonB64=" + loginJson);
                try {
                    // Bad Base64, bad encoding or bad JSON all land in the catch below, so the
                    // role session is simply not started.
                    String loginJsonStr = new String(Base64.decode(loginJson, android.util.Base64.DEFAULT), "UTF-8");
                    if (!TextUtils.isEmpty(loginJsonStr)) {
                        JSONObject loginJsonObj = new JSONObject(loginJsonStr);
                        String aid = loginJsonObj.optString("aid");
                        String sdkuid = loginJsonObj.optString("sdkuid");
                        String username = loginJsonObj.optString("username");
                        if (!TextUtils.isEmpty(aid)) {
                            SdkMgr.getInst().setPropStr("USERINFO_AID", aid);
                        }
                        if (!TextUtils.isEmpty(sdkuid)) {
                            SdkMgr.getInst().setPropStr("UIN", sdkuid);
                        }
                        if (!TextUtils.isEmpty(username)) {
                            SdkMgr.getInst().setPropStr("FULL_UIN", username);
                        }
                        int hostAid = SdkMgr.getInst().getPropInt("USERINFO_AID", 0);
                        String hostUserId = SdkMgr.getInst().getPropStr("UIN");
                        String hostUserUid = SdkMgr.getInst().getPropStr("USERINFO_UID");
                        int hostHostId = SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0);
                        String platform = SdkMgr.getInst().getPlatform();
                        String hostUserName = SdkMgr.getInst().getPropStr("FULL_UIN");
                        UniSdkUtils.d(TAG, "roleEnter clientLoginSn=" + clientLoginSn
                            + " aid=" + hostAid
                            + " sdkUid=" + hostUserId
                            + " roleId=" + hostUserUid
                            + " hostId=" + hostHostId
                            + " username=" + hostUserName);
                        saveClientLog("step", "client_enter_start", "func", "SdkChannelAAS.roleEnter");
                        AntiAddiction.getInstance()
                                .roleEnter(
                                        clientLoginSn,
                                        hostAid, hostUserId, hostUserUid, hostHostId,
                                        platform, hostUserName);
                    } else {
                        UniSdkUtils.d(TAG, "roleEnter loginJsonStr empty");
                    }
                } catch (Exception e) {
                    UniSdkUtils.e(TAG, "roleEnter failed msg=" + e.getMessage());
                }
            }
        }
    }

    /**
     * Ends the library role session. Only a NullPointerException is caught; other exceptions reach
     * the caller.
     */
    public void roleQuit(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "roleQuit enter");
        if (!ChannelAASUtils.shouldClientEnter()) {
            return;
        }
        try {
            saveClientLog("step", "client_quit_start", "func", "SdkChannelAAS.roleQuit");
            AntiAddiction.getInstance().roleQuit(6);
        } catch (NullPointerException e) {
            UniSdkUtils.e(TAG, "roleQuit failed msg=" + e.getMessage());
        }
    }

    /**
     * Routes a host real-name reply. With isChecking true it continues the pending check;
     * otherwise it only updates the library's status.
     */
    private synchronized void unisdkChannelAAS(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "unisdkChannelAAS enter");
        boolean isChecking = jsonObj.optBoolean("isChecking");
        if (isChecking) {
            checkRealnameStatus(jsonObj);
        } else {
            updateRealnameStatus(jsonObj);
        }
    }

    /**
     * Acts only while a check is pending. The user counts as real-named if hasRealNameSet is true
     * or result is non-zero. For example, result 1 re-queries the status, while neither key shows
     * the guide dialog.
     */
    private void checkRealnameStatus(JSONObject jsonObj) {
        if (mCurrentCheckJson == null) {
            UniSdkUtils.d(TAG, "checkRealnameStatus ignore mCurrentCheckJson=null");
            return;
        }
        UniSdkUtils.d(TAG, "checkRealnameStatus json=" + jsonObj.toString());
        String uin = jsonObj.optString("sdkUid", SdkMgr.getInst().getPropStr("UIN"));
        String platform = jsonObj.optString("platform", SdkMgr.getInst().getPlatform());
        if (jsonObj.optBoolean("hasRealNameSet")
                || jsonObj.optInt("result", 0) != 0) {
            // The username comes from the pending request, not from the reply, falling back to
            // FULL_UIN.
            String username = mCurrentCheckJson.optString("username", SdkMgr.getInst().getPropStr("FULL_UIN"));
            AntiAddiction.getInstance().checkRealnameStatus(uin, platform, username);
        } else {
            // 未设置实名信息，弹未实名引导弹窗
            AntiAddiction.getInstance().showCurrentRealnameGuideDialog();
        }
    }

    /**
     * Uses the same real-named rule as checkRealnameStatus. isFromRealnameVerify defaults to true,
     * the fixed gameCode -1 is sent, and the username always comes from FULL_UIN.
     */
    private void updateRealnameStatus(JSONObject jsonObj) {
        if (!ChannelAASUtils.shouldClientEnter()) {
            return;
        }
        UniSdkUtils.d(TAG, "updateRealnameStatus json=" + jsonObj.toString());
        String uin = jsonObj.optString("sdkUid", SdkMgr.getInst().getPropStr("UIN"));
        String platform = jsonObj.optString("platform", SdkMgr.getInst().getPlatform());
        boolean isFromRealnameVerify = jsonObj.optBoolean("isFromRealnameVerify", true);
        boolean isForceRealName = jsonObj.optBoolean("isForceRealName");
        boolean realNameSet = jsonObj.optBoolean("hasRealNameSet")
                || jsonObj.optInt("result", 0) != 0;
        int gameCode = -1;
        AntiAddiction.getInstance().updateRealnameStatus(
            uin, platform,
            SdkMgr.getInst().getPropStr("FULL_UIN"),
            isFromRealnameVerify,
            isForceRealName,
            true,
            realNameSet,
            gameCode
        );
    }

    /**
     * Maps the reply into a type code (0 adult, 1 minor, 2 not real-named) and hands it to the
     * held callback. For example, isRealName=true with isAdult=false gives type 1. It reports
     * failure code 1 only when duration is negative and errorcode positive, such as duration -1
     * with errorcode 5.
     */
    private void unisdkChannelAASGetPlayerExtraInfo(JSONObject jsonObj) {
        UniSdkUtils.d(TAG, "unisdkChannelAASGetPlayerExtraInfo");
        if (mGetPlayerDurationCallback != null) {
            boolean isAdult = jsonObj.optBoolean("isAdult");
            int type;
            // 0：成年，1：未成年，2：未实名
            type = jsonObj.optBoolean("isRealName") ? (isAdult ? 0 : 1) : 2;
            int ltSeconds = jsonObj.optInt("duration");
            int errorcode = jsonObj.optInt("errorcode");
            if (ltSeconds < 0 && errorcode > 0) {
                mGetPlayerDurationCallback.onFailure(1);
            } else {
                mGetPlayerDurationCallback.onSuccess(type, ltSeconds);
            }
        } else {
            UniSdkUtils.d(TAG, "unisdkChannelAASGetPlayerExtraInfo callback=null");
        }
    }

    /**
     * The "path" key wins. Without it, the channel's SKIN_TYPE is used, then the manager's. The
     * library plugin is reloaded only for a non-empty skin, which again requires myCtx to be an
     * Activity.
     */
    private void setSkin(JSONObject jsonObj) {
        String skinType = getPropStr("SKIN_TYPE");
        skinType = jsonObj.optString("path", TextUtils.isEmpty(skinType) ? SdkMgr.getInst().getPropStr("SKIN_TYPE") : skinType);
        UniSdkUtils.d(TAG, "setSkin skinType=" + skinType);
        if (!TextUtils.isEmpty(skinType)) {
            AntiAddiction.getInstance().setSkinPath(skinType);
            // 更新插件
            AntiAddiction.getInstance().updatePlugin((Activity) myCtx);
        }
    }

    /**
     * Callers pass keys and values in pairs, such as "step", "client_enter_start". The log goes to
     * Tracker when it is enabled, otherwise it is serialized to JSON for SdkBase.
     */
    private void saveClientLog(String... stringKV) {
        Map<String, Object> objectMap = ChannelAASUtils.stringArgs2Map(stringKV);
        if (Tracker.getInstance().isEnabled()) {
            Tracker.getInstance().saveClientLog(myCtx, objectMap);
        } else {
            // 通过SdkBase保存埋点信息
            super.saveClientLog(null, new JSONObject(objectMap).toString());
        }
    }

    /**
     * A null map is dropped without logging. Otherwise it is routed like the key-value overload.
     */
    private void saveClientLog(Map<String, Object> objects) {
        if (objects == null) {
            return;
        }
        if (Tracker.getInstance().isEnabled()) {
            Tracker.getInstance().saveClientLog(myCtx, objects);
        } else {
            // 通过SdkBase保存埋点信息
            super.saveClientLog(null, new JSONObject(objects).toString());
        }
    }

    /**
     * SOURCE retention keeps this type out of class files, but its int constants are compile-time
     * values inlined where they are used. 0 means success, and the negative values are distinct
     * failure kinds sent to the host as the check code.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface RealnameCheckResult {
        // 成功
        int STATUS_SUCCESS = 0;
        // 未实名
        int STATUS_FAIL_REALNAME_NOT_SET = -1;
        // 已实名
        int STATUS_FAIL_REALNAME_SET = -2;
        // 未知
        int STATUS_FAIL_REALNAME_UNKNOWN = -3;
    }
}
