/*
 * Acts as the process-wide bridge from the plug-in to the payment library. preInit runs once at
 * plug-in creation; startPreload and startPayment both build H5PayParams from baseParams and hand
 * them to the same lazily built H5PayStrategy. startPreload only logs its result, while
 * startPayment turns the library's success or failure into the check codes of
 * SdkH5Payment.CheckCallback or into a rollback to native pay. The strategy is created once under
 * this object's lock and is then shared by every request.
 */
package com.netease.ntunisdk.h5payment.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.SdkH5Payment;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.paylib.api.ErrorResult;
import com.netease.ntunisdk.paylib.api.H5PayParams;
import com.netease.ntunisdk.paylib.api.PaymentCallback;
import com.netease.ntunisdk.paylib.api.PaymentConfig;
import com.netease.ntunisdk.paylib.api.PaymentRequest;
import com.netease.ntunisdk.paylib.api.PaymentResult;
import com.netease.ntunisdk.paylib.net.PaymentHttpClient;
import com.netease.ntunisdk.paylib.strategy.H5PayStrategy;
import com.netease.ntunisdk.paylib.strategy.PreInitRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * The plug-in's way into the payment library (H5PayStrategy).
 */
public class PayHandler {

    private static final String TAG = "UniSDK NeteaseH5Payment";

    /**
     * Built eagerly when the class loads, so getInst never returns null.
     */
    private static final PayHandler INST = new PayHandler();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only by strategy(), whose synchronized check keeps two first calls from building two
     * strategies.
     */
    private H5PayStrategy mStrategy;

    public static PayHandler getInst() {
        return INST;
    }

    /**
     * At the plug-in's creation: the payment library's pre-init, which registers it with the canary
     * module, then the canary module's start with the game's ids.
     */
    public void preInit(Context ctx) {
        PreInitRegistry.preInitAll(ctx);
        SdkBase host = SdkMgr.getInst();
        Map<String, String> params = new HashMap<>();
        params.put("gameId", host.getPropStr("JF_GAMEID"));
        params.put("udid", host.getUdid());
        params.put("appChannel", host.getAppChannel());
        try {
            CanaryControl.getInstance().initialize(ctx, params);
        } catch (RuntimeException e) {
            UniSdkUtils.e(TAG, "canary control not started: " + e.getMessage());
        }
    }

    /** Loads the cashier page in the background so that it opens fast later. */
    public void startPreload(final Context ctx, final String url) {
        // The params are read from the host props on the calling thread, but pay runs later on the
        // main thread through the post.
        final PaymentRequest<H5PayParams> request =
                new PaymentRequest<>(baseParams(url).put(H5PayParams.PRELOAD, true));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Both outcomes are only logged; a failed preload has no effect on later payments.
                strategy().pay(ctx, request, new PaymentCallback() {
                    @Override
                    public void onSuccess(PaymentResult result) {
                        UniSdkUtils.d(TAG, "preload done: " + url);
                    }

                    @Override
                    public void onFailure(ErrorResult error) {
                        UniSdkUtils.d(TAG, "preload failed: " + url + " " + error);
                    }
                });
            }
        });
    }

    /**
     * Opens the H5 cashier. A request that cannot be made, or a page that does not load (unless
     * doLoadFailCb is true, which reports it as an error), rolls back to native pay.
     */
    public void startPayment(Context ctx, String cashierUrl, boolean isH5SignPay, final Boolean doLoadFailCb,
                             final SdkH5Payment.CheckCallback callback) {
        H5PayParams params = baseParams(cashierUrl);
        // Signed pay adds the URL parameter sign_pay=1; unsigned pay adds no custom parameters.
        if (isH5SignPay) {
            Map<String, String> custom = new HashMap<>();
            custom.put("sign_pay", "1");
            params.put(H5PayParams.URL_CUSTOM_PARAMS, custom);
        }
        // Unlike preload, pay is called on the caller's own thread.
        strategy().pay(ctx, new PaymentRequest<>(params), new PaymentCallback() {
            @Override
            public void onSuccess(PaymentResult result) {
                callback.onCheckOrderFinish(SdkH5Payment.CheckCallback.S_SDK_CHECK_OK, result.getMessage());
            }

            @Override
            public void onFailure(ErrorResult error) {
                // Maps the failure code: user cancel gives CANCEL; params null always rolls back;
                // a load failure rolls back when doLoadFailCb is null or false but gives ERR when
                // it is TRUE; any other code gives ERR. The && binds tighter than ||, and
                // Boolean.TRUE.equals treats null as false.
                if (error.getCode() == ErrorResult.CODE_USER_CANCEL) {
                    callback.onCheckOrderFinish(SdkH5Payment.CheckCallback.S_SDK_CHECK_CANCEL, error.getMessage());
                } else if (error.getCode() == ErrorResult.CODE_PARAMS_NULL
                        || error.getCode() == ErrorResult.CODE_H5_LOAD_FAIL && !Boolean.TRUE.equals(doLoadFailCb)) {
                    callback.onRollback();
                } else {
                    callback.onCheckOrderFinish(SdkH5Payment.CheckCallback.S_SDK_CHECK_ERR, error.getMessage());
                }
            }
        });
    }

    private H5PayParams baseParams(String url) {
        SdkBase host = SdkMgr.getInst();
        // Each request carries the cashier URL, the JF_GAMEID prop, the host channel and the udid.
        return new H5PayParams().put(H5PayParams.URL, url).put(H5PayParams.GAMEID, host.getPropStr("JF_GAMEID"))
                .put(H5PayParams.CHANNEL, host.getChannel()).put(H5PayParams.UDID, host.getUdid());
    }

    private synchronized H5PayStrategy strategy() {
        if (mStrategy == null) {
            // Only a DEBUG_MODE of exactly 1 turns on debug; the value is read once, so later prop
            // changes do not reach the built strategy.
            boolean debug = SdkMgr.getInst().getPropInt("DEBUG_MODE", 0) == 1;
            mStrategy = new H5PayStrategy(new PaymentConfig(null, new PaymentHttpClient(), null, debug));
        }
        return mStrategy;
    }
}
