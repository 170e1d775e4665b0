/*
 * Bridges pay requests from the plugin host to the cloud-game message channel and turns the
 * replies into callback invocations. init must run first: it builds a main-looper Handler and
 * registers the receive handler with LPMessageSDK, and execute and sendMessage throw until it has.
 * execute stores the callback, wraps the request under payInfo and sends it with retries, while a
 * 50-second main-thread timer fails the request if no reply arrives. Incoming payInfo results,
 * send failures, the timer and release all share mPayCallback, and each of them clears it after
 * use.
 */
package com.netease.mpay.ximpl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cg.sdk.CgLog;
import com.cloudgame.lpmessage.LPMessageHandler;
import com.cloudgame.lpmessage.LPMessageInfo;
import com.cloudgame.lpmessage.LPMessageSDK;
import com.cloudgame.lpmessage.LPSendListener;
import com.netease.mpay.plugin.Action;
import com.netease.mpay.plugin.Callback;
import com.netease.mpay.plugin.MPayPluginExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class LightBridge implements Handler.Callback, MPayPluginExecutor {

    private static final String TAG = "LightBridge";
    /**
     * Single shared instance, created lazily by the synchronized getInstance.
     */
    private static LightBridge sInstance;
    private static final int MSG_PAY_TIMEOUT = 1;//支付超时
    /**
     * Resends allowed after a failed first attempt; with 2, a request gets at most three sends
     * before the callback gets 11.
     */
    private static final int MAX_RESEND_COUNT = 2;//最大重发次数
    /**
     * In milliseconds, so a pay request fails 50 seconds after the last send or refreshTimer ping.
     */
    private static final int MESSAGE_TIMEOUT = 50000;//消息超时时间

    private static final String REFRESH_TIMER = "refreshTimer";
    private static final String FILED_PAY_INFO = "payInfo";
    private static final String FILED_RESULT = "result";
    private static final String FILED_RESULT_JSON = "resultJson";

    private LPMessageSDK lpMessageSDK;
    private Context appContext;
    /**
     * Callback of the pending pay request; set by execute and cleared by the first of a result, a
     * final send failure, the timeout or release.
     */
    private Callback mPayCallback;
    private Handler mMainHandler;
    private MessageListener mMessageListener;
    /**
     * Resends of the current request so far; reset by init, execute, release and after giving up.
     */
    private int resendCount = 0;

    private LightBridge() {

    }

    public synchronized static LightBridge getInstance() {
        if (sInstance == null) {
            sInstance = new LightBridge();
        }
        return sInstance;
    }

    /**
     * Timer pings restart the timeout, pay replies go to mPayCallback, and any other message goes
     * to mMessageListener.
     */
    private LPMessageHandler mMessageHandler = new LPMessageHandler() {
        @Override
        public void onReceiveMessage(LPMessageInfo lpMessageInfo) {
            if (lpMessageInfo == null) {
                return;
            }
            final String mid = lpMessageInfo.getMid();
            final String payload = lpMessageInfo.getPayload();
            CgLog.log(TAG, "onReceiveMessage: mid=" + mid + ", payload=" + payload);
            //刷新支付超时计时器
            if (REFRESH_TIMER.equalsIgnoreCase(payload)) {
                mMainHandler.removeMessages(MSG_PAY_TIMEOUT);
                mMainHandler.sendEmptyMessageDelayed(MSG_PAY_TIMEOUT, MESSAGE_TIMEOUT);
                return;
            }
            // 支付结果消息不再转发给监听者
            boolean handled = false;
            if (!TextUtils.isEmpty(payload)) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    JSONObject payInfo = jsonObject.optJSONObject(FILED_PAY_INFO);
                    // Only a payInfo object carrying both m and result counts as a pay reply;
                    // other JSON, or a payload whose parse fails, falls through to the listener.
                    if (payInfo != null && payInfo.has("m") && payInfo.has(FILED_RESULT)) {
                        // The timeout is cancelled as soon as the reply shape matches, even if m
                        // names neither action and the message is then forwarded.
                        mMainHandler.removeMessages(MSG_PAY_TIMEOUT);
                        String action = payInfo.optString("m");
                        // For payH5 the result field is not read; the callback gets 10 with an
                        // empty string.
                        if ("payH5".equalsIgnoreCase(action)) {
                            if (mPayCallback != null) {
                                mPayCallback.invoke(10, "");
                                mPayCallback = null;
                            }
                            handled = true;
                        } else if ("payAli".equalsIgnoreCase(action)) {
                            // A missing or non-numeric result becomes -1, and a missing resultJson
                            // becomes an empty string.
                            int result = payInfo.optInt(FILED_RESULT, -1);
                            String resultJson = payInfo.optString(FILED_RESULT_JSON, "");
                            if (mPayCallback != null) {
                                mPayCallback.invoke(result, resultJson);
                                mPayCallback = null;
                            }
                            handled = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!handled && mMessageListener != null) {
                mMessageListener.onMessage(lpMessageInfo.getPayload());
            }
        }
    };

    /**
     * Calls itself again with the same text from the send listener on each failure. Example: fail
     * at count 0 → 1 and resend, fail at 1 → 2 and resend, fail at 2 → reset to 0 and invoke 11.
     */
    private void sendInternal(final String text) {
        CgLog.log(TAG, "sendInternal:" + text);
        lpMessageSDK.lpSendMessage(text, new LPSendListener() {
            @Override
            public void onResult(boolean isSuccess, String message) {
                CgLog.log(TAG, "lpSendMessage, onResult: " + isSuccess + ", " + message);
                if (!isSuccess) {
                    if (resendCount >= MAX_RESEND_COUNT) {
                        resendCount = 0;
                        if (mPayCallback != null) {
                            mPayCallback.invoke(11, "消息发送失败");
                            mPayCallback = null;
                        }
                    } else {
                        resendCount++;
                        sendInternal(text);
                    }
                }
            }
        });
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        // The timeout Handler runs on the main looper and dispatches to handleMessage below.
        mMainHandler = new Handler(Looper.getMainLooper(), this);
        lpMessageSDK = LPMessageSDK.getInstance(appContext, appContext.getPackageName());
        lpMessageSDK.lpSetMessageHandler(mMessageHandler);
        resendCount = 0;
    }


    /**
     * Only payH5 and payAli requests are sent; other actions, empty text and unparsable JSON
     * return without calling the callback.
     */
    public void execute(final String text, final Callback callback) {
        if (lpMessageSDK == null) {
            throw new RuntimeException("未调用init()方法");
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(text);
            final String action = jsonObject.optString("m");
            if ("payH5".equalsIgnoreCase(action) || "payAli".equalsIgnoreCase(action)){
                // A new request replaces any pending callback without invoking it.
                mPayCallback = callback;
                resendCount = 0;
                JSONObject send = new JSONObject();
                send.put(FILED_PAY_INFO, jsonObject);
                sendInternal(send.toString());
                //支付超时
                mMainHandler.removeMessages(MSG_PAY_TIMEOUT);
                mMainHandler.sendEmptyMessageDelayed(MSG_PAY_TIMEOUT, MESSAGE_TIMEOUT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void testCode() {
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();;
                JSONObject payInfo = new JSONObject();;
                try {
                    payInfo.put("m", "payH5");
                    payInfo.put(FILED_RESULT, "10");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    jsonObject.put(FILED_PAY_INFO, payInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LPMessageInfo lpMessageInfo = new LPMessageInfo("1", jsonObject.toString());
                mMessageHandler.onReceiveMessage(lpMessageInfo);
            }
        }, 1000);
    }

    public void setMessageListener(MessageListener messageListener) {
        mMessageListener = messageListener;
    }

    public String getSDKVersion() {
        return "1.1";
    }

    public String getExtraDataSync(String name) {
        return null;
    }

    public Action getAction() {
        return Action.PAY;
    }

    /**
     * Needs init first, since lpMessageSDK is null before it.
     */
    public boolean isSupport() {
        return lpMessageSDK.lpIsRunningCloud();
    }

    public void disconnect() {
        release();
    }


    /**
     * Disconnects the channel, cancels the timer and drops the pending callback without invoking
     * it; mMessageListener stays set.
     */
    public void release() {
        if (lpMessageSDK != null) {
            lpMessageSDK.lpDisconnect();
        }
        if (mMainHandler != null) {
            mMainHandler.removeMessages(MSG_PAY_TIMEOUT);
        }
        mPayCallback = null;
        resendCount = 0;
    }

    /**
     * Raw send for callers: no payInfo wrapping, no retries and no timeout.
     */
    public void sendMessage(String text, LPSendListener listener) {
        if (lpMessageSDK == null) {
            throw new RuntimeException("未调用init()方法");
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        lpMessageSDK.lpSendMessage(text, listener);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PAY_TIMEOUT:
                if (mPayCallback != null) {
                    mPayCallback.invoke(11, "支付超时");
                    mPayCallback = null;
                    mMainHandler.removeMessages(MSG_PAY_TIMEOUT);
                }
                return true;
        }
        return false;
    }
}
