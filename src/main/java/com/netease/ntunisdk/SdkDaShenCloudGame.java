/*
 * Relays messages between a game and a cloud-game host. The game calls extendFunc with JSON naming
 * this channel and the send method, and the message goes out through LightBridge. Send failures
 * and incoming replies return to the game through extendFuncCall as "dashenReceiveMessage" results
 * with a respCode. init must run first: it initializes LightBridge, registers a wrapped
 * LightBridge executor with MPayBridge, and builds the pipe that extendFunc sends through and that
 * routes incoming messages. A static map keyed by a random message id keeps the game's request
 * while a reply is awaited. Login, logout, order checks and similar calls do nothing here.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.cloudgame.lpmessage.LPSendListener;
import com.netease.mpay.bridge.MPayBridge;
import com.netease.mpay.plugin.Action;
import com.netease.mpay.plugin.Callback;
import com.netease.mpay.plugin.MPayPluginExecutor;
import com.netease.mpay.ximpl.LightBridge;
import com.netease.mpay.ximpl.MessageListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DaShen 云游戏渠道 SDK
 */
public class SdkDaShenCloudGame extends SdkBase {
    private static final String TAG = "UniSDK DaShenCloud";
    /**
     * Used twice: extendFunc only accepts calls carrying this channel, and handleReceiveMessage
     * stamps it on every result sent back to the game.
     */
    private static final String CHANNEL = "dashen_cloudgame"; //发布时，请向网运确认好渠道号
    private static final String SDK_VERSION = "1.3.0";

    //接口统一由methodId做作为关键字
    //methodId用于发送消息
    private static final String KEY_METHOD_ID = "methodId";
    private static final String METHOD_ID_DASHEN_SEND_MESSAGE = "dashenSendMessage";
    //msgKey 消息key，用于区分调用来源和去向，需要游戏和云游戏厂商协商确定值
    private static final String KEY_MSG_KEY = "msgKey";
    //hasResult是否需要返回结果， true:需要返回 false或缺省:不需要返回
    private static final String KEY_HAS_RESULT = "hasResult";
    //msgRequestContent消息内容
    private static final String KEY_MSG_REQUEST_CONTENT = "msgRequestContent";
    //msgResponseContent消息响应内容
    private static final String KEY_MSG_RESPONSE_CONTENT = "msgResponseContent";
    //respCode 响应码，0 成功，其他失败
    private static final String KEY_RESP_CODE = "respCode";
    //respMsg 响应信息
    private static final String KEY_RESP_MSG = "respMsg";
    //msgid 消息id用于区分消息
    private static final String KEY_MSG_ID = "msgid";
    //channel 渠道标识
    private static final String KEY_CHANNEL = "channel";


    //<msgId, 透传内容>
    private static final Map<String, String> msgMap = new ConcurrentHashMap<>();

    /**
     * Stays null until init runs, and sendMessage uses it without a check.
     */
    private MessagePipeProxy messagePipeProxy = null;

    /**
     * The features tell the host that messages travel through this SDK, while the game keeps its
     * own payment component.
     */
    public SdkDaShenCloudGame(Context context) {
        super(context);
        //该字段为true时将关闭游戏侧的支付标准化组件，由SDK来实现支付
        setFeature("INNER_MODE_NO_PAY", false);
        // 该字段为true时，告知云游戏通过SDK和云游戏进行消息传输
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
    }

    /**
     * Compares thread ids to tell whether the caller is already on the UI thread, so onInitFinish
     * can skip posting.
     */
    private boolean isMainThread() {
        return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
    }

    /**
     * 该方法会在游戏需要和云游戏厂商通讯时被调用
     * 通讯协议依然为extendFunc协议, 只是extData的内容由各渠道自行定义
     * @param extData JSON格式的调用参数
     */
    @Override
    public void extendFunc(String extData) {
        UniSdkUtils.i(TAG, "extendFunc: " + extData);
        try {
            // Malformed JSON is only logged at debug level, and the game gets no callback.
            JSONObject jsonObject = new JSONObject(extData);
            String funcName = jsonObject.optString(KEY_METHOD_ID);
            // 只处理本渠道的特殊函数
            if (CHANNEL.equals(jsonObject.optString(KEY_CHANNEL))) {
                if (funcName.equals(METHOD_ID_DASHEN_SEND_MESSAGE)) {
                    sendMessage(jsonObject);
                }
            }
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "extendFunc: " + e.getMessage());
        }
    }

    /**
     * Builds two JSON objects from the request: an outgoing message with msgKey, content and
     * msgid, and a local copy that is kept so a later callback can echo the request back.
     */
    private void sendMessage(JSONObject jsonObject) {
        try {
            JSONObject msgResult = new JSONObject();
            String msgid = createRandomMsgid();
            //透传参数
            String msgKey = jsonObject.optString(KEY_MSG_KEY);
            // An absent or non-boolean hasResult counts as false, so nothing is remembered for
            // that message.
            boolean hasResult = jsonObject.optBoolean(KEY_HAS_RESULT, false);
            String msgRequestContent = jsonObject.optString(KEY_MSG_REQUEST_CONTENT);
            msgResult.put(KEY_MSG_KEY, msgKey);
            msgResult.put(KEY_MSG_REQUEST_CONTENT, msgRequestContent);
            // The copy is taken before msgid is added, so the stored request never contains the
            // id. The outgoing message never carries hasResult.
            JSONObject localMsgResult = new JSONObject(msgResult.toString());

            msgResult.put(KEY_MSG_ID, msgid);

            // hasResult is echoed back only if the caller supplied it, even when it was false.
            if (jsonObject.has(KEY_HAS_RESULT)) {
                localMsgResult.put(KEY_HAS_RESULT, hasResult);
            }
            // Only requests that expect a reply are stored. For any other request, a send failure
            // finds no entry in handleDashenSendResult and produces no callback.
            if (hasResult) {
                msgMap.put(msgid, localMsgResult.toString());
            }
            String msg = msgResult.toString();
            // The send is asynchronous. Its outcome arrives later in handleDashenSendResult
            // through the pipe's send listener.
            messagePipeProxy.sendMessage(msgid, msg);
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "sendMessage: " + e.getMessage());
        }
    }


    /**
     * 消息发送结果，如果返回false需要移除msgMap中对应的msgid并回调失败
     *
     * @param msgid   消息id
     * @param success 是否发送成功
     */
    public void handleDashenSendResult(String msgid, boolean success) {
        // A successful send leaves the map entry in place until handleDashenMessage receives the
        // matching reply.
        if (!success) {
            try {
                String value = msgMap.get(msgid);
                // The entry is removed before parsing, so a JSONException still leaves no stale id
                // behind.
                msgMap.remove(msgid);
                if (value != null) {
                    JSONObject localMsgResult = new JSONObject(value);
                    // The failure callback carries an empty response, with respCode "-1" and
                    // respMsg "sendMessage failed".
                    localMsgResult.put(KEY_MSG_RESPONSE_CONTENT, "");
                    handleReceiveMessage(localMsgResult, ResultCode.FAILED);
                    extendFuncCall(localMsgResult.toString());
                } else {
                    UniSdkUtils.d(TAG, "handleDashenSendResult sendMessage is null");
                }
            } catch (JSONException e) {
                msgMap.remove(msgid);
                UniSdkUtils.d(TAG, "handleDashenSendResult: " + e.getMessage());
            }
        }

    }

    /**
     * 收到云游戏消息时回调给游戏
     *
     * @param remoteMsgResult 云游戏侧发来的消息
     */
    public void handleDashenMessage(String remoteMsgResult) {
        // Matches a host message to the stored request by msgid and merges the reply into it. A
        // message with an unknown or missing id is still delivered, but built on an empty object.
        try {
            JSONObject jsonObject = new JSONObject(remoteMsgResult);
            String msgid = jsonObject.optString(KEY_MSG_ID);
            String msgKeyTemp = jsonObject.optString(KEY_MSG_KEY);
            String msgResponseContent = jsonObject.optString(KEY_MSG_RESPONSE_CONTENT);

            String sendMessage = null;
            // Reading and then removing the entry means each stored request answers at most one
            // reply.
            if (msgMap.containsKey(msgid)) {
                sendMessage = msgMap.get(msgid);
                msgMap.remove(msgid);
            }
            JSONObject sendMessageJson;

            if (sendMessage != null) {
                sendMessageJson = new JSONObject(sendMessage);
            } else {
                sendMessageJson = new JSONObject();
                UniSdkUtils.d(TAG, "handleDashenMessage msgRequestContent is null");
            }
            // The stored msgKey takes priority. The reply's msgKey is used only when the stored
            // value is empty, as it is for unmatched messages.
            if (TextUtils.isEmpty(sendMessageJson.optString(KEY_MSG_KEY))) {
                sendMessageJson.put(KEY_MSG_KEY, msgKeyTemp);
            }
            sendMessageJson.put(KEY_MSG_RESPONSE_CONTENT, msgResponseContent);
            // Every received message is reported with respCode "0", whatever its content.
            handleReceiveMessage(sendMessageJson, ResultCode.SUCCESS);
            extendFuncCall(sendMessageJson.toString());
        } catch (JSONException e) {
            UniSdkUtils.d(TAG, "handleDashenMessage: " + e.getMessage());
        }
    }

    /**
     * Runs the listener directly when already on the main thread. Otherwise it posts to the UI
     * thread, which requires myCtx to be an Activity.
     */
    private void onInitFinish(final OnFinishInitListener listener, final int code) {
        if (listener == null) return;
        if (isMainThread()) {
            listener.finishInit(code);
        } else {
            final Activity activity = (Activity) myCtx;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.finishInit(code);
                }
            });
        }
    }
    @Override
    public void init(final OnFinishInitListener listener) {
        // Order matters: LightBridge is initialized before it is registered as an executor and
        // before the pipe installs its message listener on it.
        LightBridge.getInstance().init(((Activity) myCtx).getApplicationContext());
        //注册标准化组件
        registerLightExecutor();
        messagePipeProxy = new MessagePipeProxy();
        //注册接收消息
        messagePipeProxy.receiveMessage();
        // Init always reports code 0, because none of the steps above report a failure here.
        onInitFinish(listener, 0);
        UniSdkUtils.d(TAG, "DaShenCloud.onInitFinish: OK");

    }

    private void registerLocalExecutor() {
        UniSdkUtils.d(TAG, "registerLocalExecutor");
        MPayBridge.getInstance().registerExecutor(new LocalTestPayExecutorImpl());
    }

    /**
     * The wrapper only adds logging around each LightBridge executor call.
     */
    private void registerLightExecutor() {
        UniSdkUtils.d(TAG, "registerLightExecutor");
        MPayBridge.getInstance().registerExecutor(new ExecutorWrapper(LightBridge.getInstance(), "LightExecutor"));
    }

    @Override
    public void exit() {
        super.exit();
        // The bridge is released after the base exit logic runs.
        LightBridge.getInstance().release();
    }

    /**
     * 游戏中检查是否可以支付（设备与网络连接正常等）后调用
     *
     * @param oInfo 游戏侧传入的各种支付参数
     */
    @Override
    public void checkOrder(OrderInfo oInfo) {
        // 本服务只负责透传，不支持pay操作
    }

    /**
     * 用户注销
     */
    @Override
    public void logout() {
        // 本服务只负责透传，不需要处理 logout 协议
    }

    /**
     * 游戏中点击SDK管理入口时，调用该方法。
     */
    @Override
    public void openManager() {
        // 本服务只负责透传，不需要处理 openManager 协议
    }

    /**
     * 用户登录
     */
    @Override
    public void login() {
        // 本服务只负责透传，不需要处理 login 协议
    }

    @Override
    public void upLoadUserInfo() {
        // 本服务只负责透传，不需要处理 upLoadUserInfo 协议
    }

    /**
     * Returns null because this channel has no login of its own.
     */
    @Override
    public String getLoginUid() {
        // 本服务只负责透传，不需要处理 getLoginUid 协议
        return null;
    }

    @Override
    public String getLoginSession() {
        // 本服务只负责透传，不需要处理 getLoginSession 协议
        return null;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    private interface MessagePipe {
        void sendMessage(String msgid, String msg);

        void receiveMessage();
    }
    /**
     * Always delegates to an XpayMessagePipe created in the constructor. The null checks only
     * guard that field.
     */
    public class MessagePipeProxy implements MessagePipe {

        private final MessagePipe messagePipe;

        public MessagePipeProxy() {
                messagePipe = new XpayMessagePipe();
            UniSdkUtils.d(TAG, "init XpayMessagePipe");
        }

        @Override
        public void sendMessage(String msgid, String msg) {
            if (messagePipe != null) {
                messagePipe.sendMessage(msgid, msg);
            }
        }

        @Override
        public void receiveMessage() {
            if (messagePipe != null) {
                messagePipe.receiveMessage();
            }
        }
    }
    private class LocalMessagePipe implements MessagePipe {

        @Override
        public void sendMessage(String msgid, String msg) {

        }

        @Override
        public void receiveMessage() {

        }
    }

    /**
     * Sends and receives through LightBridge and feeds the results back into the enclosing SDK's
     * handlers.
     */
    private class XpayMessagePipe implements MessagePipe {

        @Override
        public void sendMessage(final String msgid, String msg) {
            UniSdkUtils.d(TAG, "XpayMessagePipe sendMessage ");
            // The listener passes only the success flag on; the code string it receives is
            // ignored.
            LightBridge.getInstance().sendMessage(msg, new LPSendListener() {
                @Override
                public void onResult(boolean success, String code) {
                    UniSdkUtils.d(TAG, "XpayMessagePipe sendResult ");
                    //成功处理发送成功，如果失败需要处理清除数据
                    handleDashenSendResult(msgid, success);
                }
            });
        }

        @Override
        public void receiveMessage() {
            UniSdkUtils.d(TAG, "XpayMessagePipe receiveMessage");
            // Each incoming message string goes unchanged to handleDashenMessage for parsing and
            // matching.
            LightBridge.getInstance().setMessageListener(new MessageListener() {
                @Override
                public void onMessage(String message) {
                    UniSdkUtils.d(TAG, "XpayMessagePipe onMessage: " + message);
                    handleDashenMessage(message);
                }
            });
        }

    }

    /**
     * Builds a 32-character id, choosing each character from the 62 letters and digits. A new
     * Random is made on every call, and the id is not checked against msgMap for collisions.
     */
    private static String createRandomMsgid() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder();
        String allchar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int i = 0; i < 32; i++) {
            int index = random.nextInt(62);
            stringBuilder.append(allchar.charAt(index));
        }
        return stringBuilder.toString();
    }

    /**
     * Turns a result object into a "dashenReceiveMessage" callback for this channel, adding
     * respCode and respMsg from the given ResultCode.
     */
    private static void handleReceiveMessage(JSONObject jsonObject, ResultCode resultCode) throws JSONException {
        jsonObject.put(KEY_CHANNEL, CHANNEL);
        jsonObject.put(KEY_METHOD_ID, "dashenReceiveMessage");
        ResultCode.formatResult(jsonObject, resultCode);
    }

    private enum ResultCode {
        SUCCESS("0", "call success"),
        FAILED("-1", "sendMessage failed"),
        FORMAT_ERROR("-2", "message format error");
        public final String code;
        public final String describe;

        ResultCode(String code, String describe) {
            this.code = code;
            this.describe = describe;
        }

        public String getCode() {
            return code;
        }

        public String getDescribe() {
            return describe;
        }

        /**
         * The code is written as a string, for example SUCCESS yields respCode "0" and respMsg
         * "call success".
         */
        public static void formatResult(JSONObject jsonObject, ResultCode resultCode) throws JSONException {
            jsonObject.put(KEY_RESP_CODE, resultCode.getCode());
            jsonObject.put(KEY_RESP_MSG, resultCode.getDescribe());
        }
    }

    /**
     * Forwards every MPayPluginExecutor call to the wrapped executor unchanged and logs each call
     * with the target label.
     */
    private static class ExecutorWrapper implements MPayPluginExecutor {
        private final MPayPluginExecutor executor;
        private final String target;

        public ExecutorWrapper(MPayPluginExecutor executor, String target) {
            this.executor = executor;
            this.target = target;
        }

        @Override
        public boolean isSupport() {
            UniSdkUtils.d(TAG, target + " Call isSupport");
            return executor.isSupport();
        }

        @Override
        public Action getAction() {
            UniSdkUtils.d(TAG, target + " Call getAction");
            return executor.getAction();
        }

        @Override
        public void execute(String s, Callback callback) {
            UniSdkUtils.d(TAG, target + " Call execute s: " + s);
            executor.execute(s, callback);
        }

        @Override
        public String getExtraDataSync(String s) {
            UniSdkUtils.d(TAG, target + " Call getExtraDataSync s: " + s);
            return executor.getExtraDataSync(s);
        }
    }

    // 目前不会使用的调试执行器
    private static final class LocalTestPayExecutorImpl implements MPayPluginExecutor {
        private LocalTestPayExecutorImpl() {
        }

        public boolean isSupport() {
            return true;
        }

        public String getExtraDataSync(String s) {
            return null;
        }

        public Action getAction() {
            return Action.PAY;
        }

        /**
         * Whenever a callback is supplied, reports 11 with "RESULT_PAY_FAIL", whatever the input.
         */
        public void execute(String s, Callback callback) {
            UniSdkUtils.d(TAG, String.format("execute s=%s", s));
            if (callback != null) {
                callback.invoke(11, "RESULT_PAY_FAIL");
            }

        }
    }
    /**
     * Static access to the same version string that getUniSDKVersion returns, available without an
     * instance.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

}
