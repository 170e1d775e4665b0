/*
 * Connects orders and extension calls to an H5 cashier page and to a raw-pay handler. The
 * constructor sets two inner-mode features and pre-initializes both handlers. init caches the
 * login channel, platform, app channel and SDK version, which later become the arguments of the
 * pay-config request. An "h5PaymentPreloadOnce" extension call fetches that config once and passes
 * its preload URL to the pay handler. checkOrderWithCallback reads the cashier URL from the
 * order's data JSON and starts the H5 payment. Raw-pay results are wrapped in a JSON reply and
 * sent back through extendFuncCall.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.h5payment.StubSdkBase;
import com.netease.ntunisdk.h5payment.Utils;
import com.netease.ntunisdk.h5payment.handler.PayHandler;
import com.netease.ntunisdk.h5payment.rawpay.RawPayCallback;
import com.netease.ntunisdk.h5payment.rawpay.RawPayHandler;
import com.netease.ntunisdk.h5payment.task.GetPayConfigTask;
import com.netease.ntunisdk.h5payment.task.ServerApiCallback;
import com.netease.ntunisdk.h5payment.task.resp.PayConfigArgs;
import com.netease.ntunisdk.h5payment.task.resp.PayConfigResp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkH5Payment extends StubSdkBase {

    public static final String TAG = "UniSDK NeteaseH5Payment";
    private static final String CHANNEL = "netease_h5_payment";
    private static final String VER = "1.2.0(1)";


    /**
     * Both handlers are pre-initialized here with the context, before init runs.
     */
    public SdkH5Payment(Context ctx) {
        super(ctx);
        setFeature("INNER_MODE_NO_PAY", true);
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        RawPayHandler.getInst().preInit(ctx);
        PayHandler.getInst().preInit(ctx);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init... " + VER);
        // The arguments are cached before init is reported finished, and getPayConfig passes this
        // field unchanged, so a config fetch relies on init having run first.
        cacheInitPayConfigArgs();
        onInitFinish(listener, 0);
    }

    private PayConfigArgs mInitPayConfigArgs;

    private void cacheInitPayConfigArgs() {
        mInitPayConfigArgs = new PayConfigArgs();
        mInitPayConfigArgs.loginChannel = SdkMgr.getInst().getChannel();
        mInitPayConfigArgs.platform = SdkMgr.getInst().getPlatform();
        mInitPayConfigArgs.appChannel = SdkMgr.getInst().getAppChannel();
        mInitPayConfigArgs.sdkVersion = SdkMgr.getInst().getSDKVersion(mInitPayConfigArgs.loginChannel);
        UniSdkUtils.d(TAG, "cacheInitPayConfigArgs: " + mInitPayConfigArgs);
    }

    /**
     * A null listener is tolerated, so init then finishes without a callback.
     */
    private void onInitFinish(OnFinishInitListener listener, int errorCode) {
        if (listener == null) {
            return;
        }
        listener.finishInit(errorCode);
    }

    @Override
    protected void gameLoginSuccess() {
        super.gameLoginSuccess();
    }

    /**
     * Set only by a successful fetch. Once it is non-null, every later preload request is skipped.
     * A failed fetch leaves it null, so the next preload call tries again.
     */
    private PayConfigResp mPayConfigResp;

    private void getPayConfig() {
        // Nothing is fetched unless at least one of the two H5 checkstand options is configured.
        if (!Utils.isConfigH5CheckStand() && !Utils.isConfigH5SignCheckStand()) {
            UniSdkUtils.d(TAG, "h5 not enabled, ignore");
            return;
        }
        if (mPayConfigResp != null) {
            UniSdkUtils.d(TAG, "pay config has fetched, ignore");
            return;
        }
        UniSdkUtils.d(TAG, "getPayConfig");
        GetPayConfigTask task = new GetPayConfigTask(mInitPayConfigArgs, new ServerApiCallback<PayConfigResp>() {

            @Override
            public void onSuccess(PayConfigResp resp) {
                UniSdkUtils.d(TAG, "getPayConfig onSuccess: " + resp);
                mPayConfigResp = resp;
                onPayConfigFetched(resp);
            }

            @Override
            public void onFailure(int code, String msg) {
                UniSdkUtils.d(TAG, "getPayConfig onFailure: " + code + " " + msg);
            }
        });
        task.execute();
    }

    /**
     * Reads the preload URL from the cached response rather than the parameter; in the success
     * path both refer to the same object.
     */
    private void onPayConfigFetched(PayConfigResp resp) {
        if (mPayConfigResp == null) {
            return;
        }
        String url = mPayConfigResp.mH5CashierPreloadUrl;
        PayHandler.getInst().startPreload(myCtx, url);
    }

    @Override
    public void checkOrder(OrderInfo order) {
        super.checkOrder(order);
    }

    /**
     * Extended orders add a signing flag and an optional load-fail flag. Plain OrderInfo orders go
     * through with isH5SignPay false and doLoadFailCb null. Only the PayHandler result reaches the
     * caller, unchanged, through the wrapping callback.
     */
    public void checkOrderWithCallback(final OrderInfo order, final CheckCallback callback) {
        UniSdkUtils.d(TAG, "checkOrderWithCallback: " + order);
        boolean isH5SignPay = false;
        // Stays null when "do_load_fail_cb" is absent, which keeps "not given" apart from false.
        // Boolean.parseBoolean turns "TRUE" into true, and "yes" or "1" into false.
        Boolean doLoadFailCb = null;
        if (order instanceof ExtOrderInfo) {
            ExtOrderInfo extOrder = (ExtOrderInfo) order;
            isH5SignPay = extOrder.isH5SignPay;
            String cbStr = extOrder.extraInfos.get("do_load_fail_cb");
            if (cbStr != null) {
                doLoadFailCb = Boolean.parseBoolean(cbStr);
            }
        }
        final String cashierUrl = getCashierUrl(order);
        // Called with true before the payment starts and with false on rollback, so the two calls
        // form a pair around a payment that falls back.
        Utils.checkEpaySdkUrl(myCtx, true);
        PayHandler.getInst().startPayment(myCtx, cashierUrl, isH5SignPay, doLoadFailCb, new CheckCallback() {
            @Override
            public void onCheckOrderFinish(int errorCode, String message) {
                callback.onCheckOrderFinish(errorCode, message);
            }

            @Override
            public void onRollback() {
                logH5PayFallbackToNative();
                Utils.checkEpaySdkUrl(myCtx, false);
                callback.onRollback();
            }

            // Writes a client log entry such as
            // {"step":"h5_pay_fallback_to_native","url":"<cashier url>"} against the order being
            // paid.
            private void logH5PayFallbackToNative() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("step", "h5_pay_fallback_to_native");
                params.put("url", cashierUrl);
                JSONObject obj = new JSONObject(params);
                String desc = obj.toString();
                saveClientLog(order, desc);
            }
        });
    }

    /**
     * Returns "" in three cases: empty data JSON, unparsable JSON, or a missing "cashier_url" key,
     * since optString defaults to "". For example, {"cashier_url":"abc"} gives "abc".
     */
    private String getCashierUrl(OrderInfo order) {
        String dataJson = order.getDataJson();
        if (TextUtils.isEmpty(dataJson)) {
            return "";
        }
        try {
            JSONObject json = new JSONObject(dataJson);
            return json.optString("cashier_url");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void extendFunc(String argStr) {
        // Every exception is caught and logged here. For instance, a missing "methodId" makes
        // getString throw, and then no reply is sent.
        try {
            innerExtendFunc(argStr);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, e.getMessage());
        }
    }

    private void innerExtendFunc(String argStr) throws Exception {
        JSONObject args = new JSONObject(argStr);
        String channel = args.optString("channel");
        String methodId = args.getString("methodId");
        UniSdkUtils.d(TAG, "innerExtendFunc: " + methodId + " " + channel + " " + argStr);
        switch (methodId) {
            case "enableEpayTestEnv": {
                enableEpayTestEnv(args);
                break;
            }
            case "h5PaymentPreloadOnce": {
                h5PaymentPreloadOnce();
                break;
            }
            default: {
                // any other method id may be a raw pay request
                checkRawPayMethodId(methodId, channel, args);
                break;
            }
        }
    }

    private void checkRawPayMethodId(String methodId, String channel, JSONObject args) {
        if (RawPayHandler.isSupportMethodId(methodId)) {
            // A call addressed to another channel is ignored. A call with an empty channel is
            // treated as addressed to this one.
            if (!TextUtils.isEmpty(channel) && !CHANNEL.equals(channel)) {
                return;
            }
            RawPayHandler.getInst().extendFunc(methodId, args, new RawPayCallback() {
                @Override
                public void onFinish(String mId, JSONObject result, int errorCode, String errorMsg) {
                    // The method id that RawPayHandler reports is the one echoed in the reply.
                    SdkH5Payment.this.onExtendFuncCall(mId, result, errorCode, errorMsg);
                }
            });
        }
    }

    private void h5PaymentPreloadOnce() {
        getPayConfig();
    }

    /**
     * Order subtype that carries H5-specific options into checkOrderWithCallback, built by copying
     * an existing OrderInfo.
     */
    public static class ExtOrderInfo extends OrderInfo {

        /**
         * 是否H5走签名
         */
        public boolean isH5SignPay;

        /**
         * Free-form string options; checkOrderWithCallback reads only "do_load_fail_cb" from it.
         */
        public final Map<String, String> extraInfos = new HashMap<String, String>();

        public ExtOrderInfo(OrderInfo info) {
            super(info);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ExtOrderInfo{");
            sb.append("super.order=").append(super.toString());
            sb.append("\nisH5SignPay=").append(isH5SignPay);
            sb.append(", extraInfos=").append(extraInfos);
            sb.append('}');
            return sb.toString();
        }
    }

    private void enableEpayTestEnv(JSONObject json) {
        // When "is_test" is absent, the test environment is chosen. The property is set to "0"
        // before the URL is switched.
        boolean isTest = json.optBoolean("is_test", true);
        UniSdkUtils.d(TAG, "enableEpayTestEnv: isTest=" + isTest);
        SdkMgr.getInst().setPropStr("H5_CASHIER_AUTO_SWITCH_EPAY_URL", "0");
        Utils.switchEpaySdkUrl(myCtx, isTest);
    }

    /**
     * respCode and respMsg are always 0 and "success". The real outcome travels in errorCode and
     * errorMsg, and "result" is left out when null. If building the JSON fails, the stack trace is
     * printed and no reply is sent.
     */
    private void onExtendFuncCall(String methodId, JSONObject result, int errCode, String errMsg) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("channel", getChannel());
            reply.put("methodId", methodId);
            if (result != null) {
                reply.put("result", result);
            }
            reply.put("respCode", 0);
            reply.put("respMsg", "success");
            reply.put("errorCode", errCode);
            reply.put("errorMsg", errMsg);
            UniSdkUtils.d(TAG, "onExtendFuncCall: " + reply.toString());
            extendFuncCall(reply.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for H5 order checks. onCheckOrderFinish carries a result code, while onRollback
     * signals that the H5 page handed the payment back, after the fallback has been logged.
     */
    public interface CheckCallback {

        int S_SDK_CHECK_OK = 2;

        int S_SDK_CHECK_ERR = 3;

        int S_SDK_CHECK_CANCEL = 11;

        void onCheckOrderFinish(int errCode, String msg);

        void onRollback();
    }

    @Override
    public String getSDKVersion() {
        // The SDK version and the UniSDK version both report the same constant.
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return VER;
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
