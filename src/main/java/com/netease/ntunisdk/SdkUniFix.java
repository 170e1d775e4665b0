/*
 * Connects a hot-fix and update engine (UniFixBase) to the host UniSDK as the "channel_unifix"
 * channel. init configures the engine and registers three listeners, which turn engine events into
 * JSON messages sent through extendFuncCall. Update-finish results are queued in
 * callbackCacheResultList until extendFunc receives sdkInitFinish, which sets canCallback on the
 * UI thread and flushes the queue in order. extendFunc answers JSON requests by methodId, but only
 * when the channel field matches, and most replies echo the request with result fields added.
 * Lifecycle hooks pass activity results and resume to the engine, and the first focus gain applies
 * any new native library directory recorded by the hot-fix library.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.unifix.Share.ShareCallbackCode;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.listener.UFPatchEventListener;
import com.netease.ntunisdk.unifix.listener.UFVersionChangeListener;
import com.netease.ntunisdk.unifix.listener.UniFixUpdateStateListener;
import com.netease.ntunisdk.unifix.thread.BackgroundTask;
import com.netease.ntunisdk.unifix.thread.TaskExecutor;
import com.netease.ntunisdk.unifix.util.StepProgressReporter;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.ResetFlagController;
import com.netease.ntunisdk.unifix.util.HotfixRunner;
import com.netease.ntunisdk.unifix.ControlLocalState;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;
import com.netease.ntunisdk.unifix_hotfix_library.util.ShareReflectUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.ConfigCache;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUniFix extends SdkBase {

    private final static String CHANNEL = "channel_unifix";
    private final static String VERSION = "1.6.2";
    private final static String UNI_VERSION = "1.6.2";
    private static final String LAST_UPDATE_TIME = "20261013";

    /**
     * Starts false and is set true only by the sdkInitFinish runnable in extendFunc. The
     * update-finish runnable reads it to choose between posting a result now and queueing it.
     */
    private volatile boolean canCallback;
    /**
     * Stays null until init runs, so every extendFunc and lifecycle path that uses it checks for
     * null first.
     */
    private UniFixBase uniFixBase = null;
    /**
     * A LinkedList is not synchronized, but it is only touched inside runOnUiThread runnables
     * (addCode and updateCallbackCache), so all access happens on one thread; keep it that way.
     */
    private final List<CallbackCacheEntry> callbackCacheResultList = new LinkedList<>();

    /**
     * One deferred unifix_state_callback, holding the code, message and tag it will be posted
     * with.
     */
    public static class CallbackCacheEntry {
        public int code;
        public String errMsg;
        public String tag;

        public CallbackCacheEntry(int code, String errMsg, String tag) {
            this.code = code;
            this.errMsg = errMsg;
            this.tag = tag;
        }
    }

    /**
     * 修复&&更新模式，值为 1 时使用自定义更新模式，否则使用默认更新
     */
    private final static String IS_UNIFIX_CUSTOM_UPDATE = "IS_UNIFIX_CUSTOM_UPDATE";
    /**
     * Property that holds the engine's version change code, written in init before the engine is
     * initialized.
     */
    private final static String UNIFIX_VERSION_CHANGE = "UNIFIX_VERSION_CHANGE";

    /**
     * Request fields that carry the property name and value for unifixSetProp and unifixGetProp; a
     * get reply writes its answer back into the value field.
     */
    private final static String UNIFIX_KEY = "unifix_key";
    private final static String UNIFIX_VAL = "unifix_val";

    /**
     * The 0xffff mask keeps the request code between 0 and 65535. REQUEST_CODE is the next value
     * up.
     */
    private final static int REQUEST_CODE_ASK_PERMISSIONS = Math.abs((int) 1504386495) & 0xffff;
    private final static int REQUEST_CODE = REQUEST_CODE_ASK_PERMISSIONS + 1;

    private static final String META_DATA_FUNC_NAME = "android.app.func_name";
    private static final String META_DATA_LIB_NAME = "android.app.lib_name";

    /**
     * extendFunc matches these against methodId. sdkInitFinish is checked before the channel
     * filter, so it works from any channel; the others need the channel to be channel_unifix.
     */
    private static final String METHOD_UNIFIX_GET_PROP = "unifixGetProp";
    private static final String METHOD_UNIFIX_RESET_FOR_TEST = "unifixReset4Test";
    private static final String METHOD_UNIFIX_SDK_INIT_FINISHED = "sdkInitFinish";
    private static final String METHOD_UNIFIX_CHECK_UPDATE = "unifixCheckUpdate";
    private static final String METHOD_UNIFIX_SET_PROP = "unifixSetProp";
    private static final String METHOD_UNIFIX_RESET = "unifixReset";
    private static final String METHOD_UNIFIX_CUSTOM_UPDATE = "unifixCustomUpdate";
    private static final String METHOD_UNIFIX_VERSION_INFO = "unifixVersionInfo";
    private static final String METHOD_UNIFIX_LAUNCH_CRASH_INFO = "unifixLaunchCrashInfo";
    private static final String METHOD_SET_LCR_CUSTOM_CONFIG = "setLaunchCrashRollbackConfig";
    private static final String METHOD_CLEANUP_DATA = "cleanupData";

    /**
     * Set both as a feature in the constructor and as an int property (1) in init.
     */
    private static final String FEATURE_HAS_CHANNEL_UNIFIX = "FEATURE_HAS_CHANNEL_UNIFIX";

    private static final String TAG = "SdkUniFix";
    /**
     * Sends each patch result from the engine to etFuncCall with a success flag, which becomes the
     * unifixPatchEvent message.
     */
    private final UFPatchEventListener eventListener = new UFPatchEventListener(){

        @Override
        public void patchFail(String info) {
            etFuncCall(info, false);
        }

        @Override
        public void patchSuccess(String info) {
            etFuncCall(info, true);
        }
    };

    /**
     * 版本变更时使用
     */
    private final UFVersionChangeListener versionChangeListener = new UFVersionChangeListener() {

        // Sends a unifixVersionChangeEvent carrying the change code and both version codes. If
        // building the JSON fails, the error is only printed and nothing is sent.
        @Override
        public void result(int changeCode, int lastTimeVerCode, int presentVerCode) {
            try {
                JSONObject json = new JSONObject();

                json.putOpt("channel", CHANNEL);
                json.putOpt("methodId", "unifixVersionChangeEvent");

                json.putOpt("changeCode", changeCode); // 改变的code
                json.putOpt("lastTimeVerCode", lastTimeVerCode); // 上一个记录的版本号
                json.putOpt("presentVerCode", presentVerCode); // 当前版本

                UniSdkUtils.i(TAG, "unifixVersionChangeEvent json = " + json.toString());
                extendFuncCall(json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Sets three features to true at construction time, before setCtx or init run.
     */
    public SdkUniFix(Context context) {
        super(context);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature(FEATURE_HAS_CHANNEL_UNIFIX, true);
    }

    /**
     * Called only from the UI-thread runnable in UpdateFinishListener while canCallback is still
     * false.
     */
    private void addCode(int code, String errMsg, String tag) {
        callbackCacheResultList.add(new CallbackCacheEntry(code, errMsg, tag));
    }

    /**
     * The engine's info string must be JSON object text. channel, methodId and result are then
     * added, and putOpt replaces any keys already present with those names. If parsing fails, the
     * event is logged and dropped.
     */
    private void etFuncCall(String json, boolean isSuc) {
        UniSdkUtils.i(TAG, "info = " + json + " , isSuc = " + isSuc);
        try {
            JSONObject j = new JSONObject(json);
            j.putOpt("channel", CHANNEL);
            j.putOpt("methodId", "unifixPatchEvent");
            j.putOpt("result", isSuc);

            extendFuncCall(j.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "etFuncCall JSONException : " + e.getMessage());
        }
    }

    /**
     * Returns null for a null file instead of throwing.
     */
    private static String getAbsolutePath(File file) {
        if (file != null) {
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Example: a JF_GAMEID of "demo" becomes "g0". Any other value is returned unchanged.
     */
    private String getDlPjId() { // 获取项目 id，demo 工程时返回 g0
        String projectId = getPropStr("JF_GAMEID");
        if (TextUtils.equals("demo", projectId)) {
            projectId = "g0";
        }
        return projectId;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return VERSION;
    }

    @Override
    public String getUniSDKVersion() {
        return UNI_VERSION;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        try {
            UniSdkUtils.i(TAG, "init...");

            setPropInt(FEATURE_HAS_CHANNEL_UNIFIX, 1);

            // Failures while binding crash-reporter conditions are swallowed separately so they
            // cannot stop engine setup.
            try {
                NTCrashHunterKit.sharedKit().safelyBindCondition("unifix_v", getSDKVersion());
                NTCrashHunterKit.sharedKit().safelyBindCondition("unifix_lut", LAST_UPDATE_TIME);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Only DEBUG_MODE equal to 1 turns on engine debug; 0, 2 or a missing value leaves it
            // off.
            final int debugMode = getPropInt("DEBUG_MODE", 0);
            final boolean isDebug = debugMode == 1;

            // The project id is stored in ConfigCache under "projectid" before the engine is
            // created and initialized.
            ConfigCache.put("projectid", getDlPjId());

            // setSdkInst and setIsDebug run before getVersionChangeCode and init are called on the
            // engine. myCtx must be an Activity; if the cast below fails, uniFixBase is already
            // set but the engine's init never runs.
            uniFixBase = UniFixBase.getInstance();
            uniFixBase.setSdkInst(this);
            uniFixBase.setIsDebug(isDebug);

            final int verChangeCode = uniFixBase.getVersionChangeCode((Activity) myCtx);
            setPropInt(UNIFIX_VERSION_CHANGE, verChangeCode);

            UniSdkUtils.i(TAG, "change code : " + verChangeCode);

            // Custom update mode only when IS_UNIFIX_CUSTOM_UPDATE is 1 (as extendFunc serves it);
            // any other value, or none, is the default update.
            uniFixBase.init((Activity) myCtx, getPropInt(IS_UNIFIX_CUSTOM_UPDATE, 0) != 1, eventListener, versionChangeListener, new UpdateFinishListener());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // finishInit(0) is reported even when engine setup threw, because the block above swallows
        // every Throwable.
        if (listener != null) {
            listener.finishInit(0);
        }
    }

    /**
     * Posts queued results in the order they arrived, then empties the queue. It runs only inside
     * a UI-thread runnable, the same thread that appends to the queue.
     */
    private void updateCallbackCache() {
        for (CallbackCacheEntry entry : callbackCacheResultList) {
            updateFinishCallback(entry.code, entry.errMsg, entry.tag);
        }
        callbackCacheResultList.clear();
    }

    /**
     * Builds the unifix_state_callback message. org.json's put removes a key whose value is null,
     * so a null tag or errMsg is left out of the message rather than sent as null.
     */
    private void updateFinishCallback(int code, String errMsg, String tag) {
        UniFixLog.info(TAG, "updateFinishCallback");
        JSONObject json = new JSONObject();
        try {
            json.put("channel", CHANNEL);
            json.put("methodId", "unifix_state_callback");
            json.put("code", code);
            json.put("tag", tag);
            json.put("errMsg", errMsg);
            extendFuncCall(json.toString());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The engine may call this from any thread. Every result is moved onto the UI thread before it
     * touches canCallback or the queue.
     */
    public class UpdateFinishListener implements UniFixUpdateStateListener {
        @Override
        public void onUniFixUpdateFinish(final int code, final String errMsg) {
            try {
                // A finished update sends a final "over" progress step before the state callback
                // goes out.
                if (code == ShareCallbackCode.UPDATE_FINISHED) {
                    StepProgressReporter.dispatchProgress(null, "over", 0.0F, null, true);
                }
                UniFixLog.info(TAG, "uniFixUpdateFinishListener callback;  code: " + code + " errMsg: " + errMsg);
                final String errMsgCopy;
                final String tagCopy;
                // For CUSTOM_UPDATE_ERROR, the tag is expected after the last ';' in the message.
                // For example, "net error;tag_1" gives errMsg "net error" and tag "tag_1".
                if (code == ShareCallbackCode.CUSTOM_UPDATE_ERROR && !TextUtils.isEmpty(errMsg)) {
                    int index = errMsg.lastIndexOf(";");
                    tagCopy = errMsg.substring(index + 1);
                    errMsgCopy = errMsg.substring(0, index);
                } else {
                    errMsgCopy = errMsg;
                    // All other codes take the tag the engine currently holds.
                    tagCopy = uniFixBase.getUniFixUpdateStateTag();
                }
                // The tag is cleared only after tagCopy has read it, so the finishing callback
                // still carries the tag while later callbacks do not.
                if (code == ShareCallbackCode.UPDATE_FINISHED) {
                    uniFixBase.setUniFixUpdateStateTag(null);
                }
                // Without an activity, the result is logged as an error and is neither posted nor
                // queued.
                if (myCtx != null) {
                    ((Activity) myCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Whether a result is posted or queued is decided on the UI thread, so
                            // queued results keep their order relative to results posted later.
                            if (canCallback) {
                                updateFinishCallback(code, errMsgCopy, tagCopy);
                            } else {
                                addCode(code, errMsgCopy, tagCopy);
                            }
                        }
                    });
                } else {
                    UniFixLog.error(TAG, "activity has been destroyed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts true. handleUnityRelative clears it before trying anything, so that work happens at
     * most once, even if the reflection below fails.
     */
    public boolean nativeLibraryDirChangedFlag = true;

    private void handleUnityRelative() {
        // 处理unity相关
        UniFixLog.debug(TAG, "handleUnityRelative");

        nativeLibraryDirChangedFlag = false;
        try {
            if (myCtx != null) {
                // Reads static fields of the hot-fix library's SoUpdateFlag through the context
                // class loader without running its static initializer; get(null) works because the
                // fields are static.
                Class<?> cls = Class.forName("com.netease.ntunisdk.unifix_hotfix_library.util.SoUpdateFlag", false, myCtx.getClassLoader());
                Field fNewSoPath = ShareReflectUtil.findField(cls, "newSoPath");
                Field funityPrjRunningVersion = ShareReflectUtil.findField(cls, "unityProjectRunningVer");
                final String newSoPath = (String) fNewSoPath.get(null);
                final String unityPrjRunningVersion = (String) funityPrjRunningVersion.get(null);

                UniFixLog.debug(TAG, "handleUnityRelative -> soPathDir: " + newSoPath + " ; unityProjectRunningVer: " + unityPrjRunningVersion);

                // The app's nativeLibraryDir is replaced only when a new path was recorded. The
                // running version is recorded either way, even when it is null.
                if (newSoPath != null) {
                    myCtx.getApplicationContext().getApplicationInfo().nativeLibraryDir = newSoPath;
                }
                UnityTools.recordUnityRunningVersion(myCtx, unityPrjRunningVersion);
            }
        } catch (Exception t) {
            UniFixLog.errorThrowable(TAG, t);
        }
    }

    /**
     * Makes the logging setup in sdkOnWindowFocusChanged run only on the first focus event.
     */
    private boolean initLogUtil = false;

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "sdkOnActivityResult...");
        super.sdkOnActivityResult(requestCode, resultCode, data);
        try {
            if (myCtx != null && uniFixBase != null) {
                uniFixBase.unifixOnActivityResult((Activity) myCtx, requestCode, resultCode, data);
            } else {
                UniSdkUtils.i(TAG, "context instent is null");
            }
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "sdkOnActivityResult e: " + e.getMessage());
        }
    }

    @Override
    public void sdkOnCreate(Bundle savedInstanceState) {
        UniSdkUtils.i(TAG, "sdkOnCreate...");
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        UniSdkUtils.i(TAG, "sdkOnNewIntent...");
        super.sdkOnNewIntent(intent);
    }

    @Override
    public void sdkOnPause() {
        UniSdkUtils.i(TAG, "sdkOnPause...");
        super.sdkOnPause();
    }

    @Override
    public void sdkOnRestart() {
        UniSdkUtils.i(TAG, "sdkOnRestart...");
        super.sdkOnRestart();
    }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.i(TAG, "sdkOnResume...");
        if (myCtx != null && uniFixBase != null) {
            uniFixBase.unifixOnResume((Activity) myCtx);
        } else {
            UniSdkUtils.i(TAG, "context instent is null");
        }
    }

    @Override
    public void sdkOnStart() {
        UniSdkUtils.i(TAG, "sdkOnStart...");
        super.sdkOnStart();
    }

    @Override
    public void sdkOnStop() {
        UniSdkUtils.i(TAG, "sdkOnStop...");
    }

    @Override
    public void sdkOnWindowFocusChanged(boolean b) {
        if (!initLogUtil) {
            initLogUtil = true;
            // 初始化UniFixLog
            UniFixLog.setEnabled(false);
        }
        UniFixLog.debug(TAG, "sdkOnWindowFocusChanged -> nativeLibraryDirChangedFlag: " + nativeLibraryDirChangedFlag + " ,b: " + b);

        // Only the first gain of focus triggers the Unity handling; losing focus (b false) never
        // does.
        if (nativeLibraryDirChangedFlag && b) {
            handleUnityRelative();
        }
    }

    @Override
    public void setCtx(Context ctx) {
        super.setCtx(ctx);
        try {
            ShareFunc.setPropStr("UNIFIX_LITE_WEB_URL", getPropStr("UNIFIX_LITE_WEB_URL"));
            ShareFunc.setPropStr("UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID", getPropStr("UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID"));
            ShareFunc.setPropStr("UNIFIX_LITE_CRASH_HUNTER_APP_KEY", getPropStr("UNIFIX_LITE_CRASH_HUNTER_APP_KEY"));
        } catch (Throwable t) {
            UniFixLog.errorThrowable(TAG, t);
        }
    }

    @Override
    public void doSepcialConfigVal(JSONObject jsonConfig) {
        super.doSepcialConfigVal(jsonConfig);
        doConfigVal(jsonConfig, IS_UNIFIX_CUSTOM_UPDATE);
        doConfigVal(jsonConfig, "UNIFIX_LITE_WEB_URL");
        doConfigVal(jsonConfig, "UNIFIX_LITE_CRASH_HUNTER_PROJECT_ID");
        doConfigVal(jsonConfig, "UNIFIX_LITE_CRASH_HUNTER_APP_KEY");
    }

    @Override
    public void checkOrder(OrderInfo info) {

    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void exit() {
        if(uniFixBase != null) {
            uniFixBase.quit();
        }

        super.exit();
    }

    @Override
    public void extendFunc(String info) {
        UniSdkUtils.i(TAG, "extendFunc json : " + info);
        try {
            JSONObject json = new JSONObject(info);
            // 处理UniSDK核心框架发来的 sdkInitFinish，判断SDK初始化是否已完成
            if (METHOD_UNIFIX_SDK_INIT_FINISHED.equals(json.optString("methodId"))) {
                // The flush is posted to the UI thread, where the queue lives. The method then
                // goes on to the channel check, so an sdkInitFinish sent on another channel is
                // consumed only here.
                if (myCtx != null) {
                    ((Activity) myCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            canCallback = true;
                            if (callbackCacheResultList.size() > 0) {
                                updateCallbackCache();
                            }
                        }
                    });
                } else {
                    UniFixLog.error(TAG, "activity has been destroyed");
                }
            }

            // Requests for other channels are ignored once sdkInitFinish has been handled.
            if (!CHANNEL.equals(json.optString("channel"))) {
                return;
            }
            final String methodId = json.optString("methodId");
            // The final alias lets the background reset callbacks capture the request. Replies
            // send back this same object with fields added.
            final JSONObject j = json;
            switch (methodId) {
                // 处理修复时的状态回调
                case METHOD_UNIFIX_CUSTOM_UPDATE:
                case METHOD_UNIFIX_CHECK_UPDATE:
                    // Both ids act only in custom mode. isCheckByNow is true only for
                    // unifixCheckUpdate, and a missing tag becomes "unifix_state_tag_" plus the
                    // current time in milliseconds.
                    if (null != uniFixBase && getPropInt(IS_UNIFIX_CUSTOM_UPDATE, 0) == 1) {
                        boolean isCheckByNow = METHOD_UNIFIX_CHECK_UPDATE.equals(methodId);

                        String tag = j.optString("tag");
                        if (TextUtils.isEmpty(tag)) {
                            tag = "unifix_state_tag_" + System.currentTimeMillis();
                        }
                        uniFixBase.unifixCustomUpdate(tag, isCheckByNow);
                        break;
                    }
                    // In default mode, unifixCustomUpdate gets no reply, while unifixCheckUpdate
                    // gets its request echoed back with errMsg.
                    if (METHOD_UNIFIX_CHECK_UPDATE.equals(methodId)) { // 如果是默认更新，不支持checkUpdate这种方式，给个回调返回
                        j.put("errMsg", "cannot use CheckUpdate in the default update");
                        extendFuncCall(j.toString());
                    }
                    break;
                case METHOD_UNIFIX_SET_PROP:
                    // A missing key, a missing value or a missing engine ends the request with no
                    // reply at all.
                    if (!j.has(UNIFIX_KEY) || !j.has(UNIFIX_VAL) || uniFixBase == null) {
                        break;
                    }

                    String key = j.optString(UNIFIX_KEY);
                    Object val = j.opt(UNIFIX_VAL);

                    uniFixBase.unifixSetProp(key, val);

                    // Only Integer 0 for is_unifix_default_update switches to custom mode, and no
                    // value switches back. The mode passed to the engine's init is not changed;
                    // only later extendFunc checks see the new setting.
                    if (key.equals("is_unifix_default_update")) {
                        if (val instanceof Integer) {
                            int updateType = (Integer) val;
                            if (updateType == 0) {
                                setPropInt(IS_UNIFIX_CUSTOM_UPDATE, 1);
                            }
                        }
                    } else if (key.equals("enable_step_progress_callback")) {
                        // Step progress is on only for a JSON boolean true; any other value turns
                        // it off.
                        StepProgressReporter.enabled = val instanceof Boolean && (boolean) val;
                    }
                    break;
                case METHOD_UNIFIX_GET_PROP:
                    // If a value is supplied, it acts as a default for a typed lookup; otherwise a
                    // string lookup is used. A reply is always sent, with errMsg when the engine
                    // or key is missing.
                    if (j.has(UNIFIX_KEY) && uniFixBase != null) {
                        if (j.has(UNIFIX_VAL)) {
                            Object defObj = j.opt(UNIFIX_VAL);
                            Object jVal = uniFixBase.unifixGetProp(j.optString(UNIFIX_KEY), defObj);
                            j.putOpt(UNIFIX_VAL, jVal);
                        } else {
                            String jVal = uniFixBase.unifixGetProp(j.optString(UNIFIX_KEY));
                            j.putOpt(UNIFIX_VAL, jVal);
                        }
                    } else if (uniFixBase == null) {
                        j.put("errMsg", "unifix base instance is null");
                    } else {
                        j.put("errMsg", "unifix_key is null");
                    }
                    extendFuncCall(j.toString());
                    break;
                case METHOD_UNIFIX_VERSION_INFO:
                    // The version string is sent as is and also parsed with new JSONObject, so it
                    // must be JSON object text; a parse failure ends in the outer catch with no
                    // reply.
                    if (null != uniFixBase) {
                        String versionInfoStr = uniFixBase.unifixVersionInfo();
                        j.put("unifix_version_info", versionInfoStr);
                        if (versionInfoStr != null) {
                            JSONObject versionInfoJson = new JSONObject(versionInfoStr);
                            j.put("unifix_version_info_json", versionInfoJson);
                        }
                    } else {
                        j.put("errMsg", "unifix base instance is null");
                    }
                    extendFuncCall(j.toString());
                    break;
                case METHOD_UNIFIX_LAUNCH_CRASH_INFO:
                    // Both crash summaries are read from the context and added to the reply.
                    JSONObject appSoLaunchCrashStr = LaunchCrashInfo.getSoLaunchCrashInfo(myCtx);
                    j.put("soCrashInfo", appSoLaunchCrashStr);

                    JSONObject appApkLaunchCrashStr = LaunchCrashInfo.getApkLaunchCrashInfo(myCtx);
                    j.put("apkCrashInfo", appApkLaunchCrashStr);
                    extendFuncCall(j.toString());
                    break;
                case METHOD_UNIFIX_RESET:
                    // The reset runs on the task executor. The reply is sent from onSuccess with
                    // the returned flag, or from onError with result false.
                    TaskExecutor.getInstance().execute(new BackgroundTask<Boolean>() {
                        @Override
                        public Boolean doInBackground() {
                            return ControlLocalState.reset(myCtx);
                        }

                        @Override
                        public void onSuccess(Boolean result) {
                            try {
                                j.put("result", result);
                                extendFuncCall(j.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            try {
                                j.put("result", false);
                                extendFuncCall(j.toString());
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        }
                    });
                    break;
                case METHOD_UNIFIX_RESET_FOR_TEST:
                    // Sets the reset flag synchronously and replies with whether setting it
                    // succeeded.
                    boolean r = ResetFlagController.setResetFlag(myCtx, true);
                    j.put("result", r);
                    extendFuncCall(j.toString());
                    break;
                case METHOD_SET_LCR_CUSTOM_CONFIG:
                    // optInt returns 0 for a missing field, and 0 means that value is left
                    // unchanged.
                    int crashMaxTimes = j.optInt("launch_repeated_crash_max_times"); // 崩溃的最大累计次数(int)
                    int surviveTime = j.optInt("survive_time"); // 崩溃的检测时间(int)

                    // The request is accepted if either value is in range. For example, max 3 and
                    // survive 0 sets only maxRepeatedCrashTimes, while 0 and 0 is answered with
                    // "invalid param".
                    if ((crashMaxTimes > 0 && crashMaxTimes <= 10) || (surviveTime > 0 && surviveTime <= 1000 * 60)) {
                        // 自定义回滚策略的最大次数[1,10] , 崩溃检测的时间[1min以内]
                        LaunchCrashInfo.RollbackConfig config = new LaunchCrashInfo.RollbackConfig();
                        if (crashMaxTimes > 0) {
                            config.maxRepeatedCrashTimes = crashMaxTimes;
                        }
                        if (surviveTime > 0) {
                            config.surviveTime = surviveTime;
                        }

                        boolean r1 = LaunchCrashInfo.setLaunchCrashRollbackConfig(myCtx, config);
                        j.put("result", r1);
                        extendFuncCall(j.toString());
                    } else {
                        j.put("result", false);
                        j.put("errMsg", "invalid param");
                        extendFuncCall(j.toString());
                    }
                    break;
                case METHOD_CLEANUP_DATA:
                    // Both flags default to false when absent. The cleanup and any reply are left
                    // to HotfixRunner, which gets the request and this instance.
                    boolean exitAfterCleanup = j.optBoolean("exitAfterCleanup");
                    boolean restartAfterCleanup = j.optBoolean("restartAfterCleanup");
                    HotfixRunner.runInBackground(myCtx, j, this, exitAfterCleanup, restartAfterCleanup);
                    break;
                default:
                    UniSdkUtils.i(TAG, "Invalid parameter");
                    break;
            }
        } catch(Throwable t) {
            // Catches everything, including errors from extendFuncCall, so a bad request never
            // reaches the caller.
            t.printStackTrace();
        }
    }
}
