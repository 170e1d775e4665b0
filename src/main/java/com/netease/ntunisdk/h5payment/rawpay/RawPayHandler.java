/*
 * Handles a single extendFunc method. preInit keeps the application context, and extendFunc passes
 * cashier_url to PayHandler.startPayment with unsigned pay and a doLoadFailCb of null, so a page
 * that fails to load rolls back instead of reporting an error. An inner CheckCallback converts
 * each check outcome into one RawPayCallback.onFinish call that echoes the methodId.
 */
package com.netease.ntunisdk.h5payment.rawpay;

import android.content.Context;

import com.netease.ntunisdk.SdkH5Payment;
import com.netease.ntunisdk.h5payment.handler.PayHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's own H5 payments, by extendFunc: {"methodId":"rawPay","cashier_url":...} opens the H5
 * cashier at that address. The answer's errorCode is that of the check callback (2 paid, 3 error,
 * 11 left unpaid); a cashier that cannot be shown answers 3 with result {"rollback":true}: the game
 * pays natively instead.
 */
public class RawPayHandler {

    public static final String METHOD_RAW_PAY = "rawPay";

    private static final RawPayHandler INST = new RawPayHandler();

    private Context mContext;

    public static RawPayHandler getInst() {
        return INST;
    }

    public void preInit(Context ctx) {
        // Keeps the application context rather than the given one, so the singleton holds no
        // Activity; preInit must run before extendFunc, or a null context goes to startPayment.
        mContext = ctx.getApplicationContext();
    }

    public static boolean isSupportMethodId(String methodId) {
        return METHOD_RAW_PAY.equals(methodId);
    }

    public void extendFunc(final String methodId, JSONObject args, final RawPayCallback callback) {
        // optString gives "" for a missing cashier_url, and that "" goes on to the payment library
        // unchanged.
        PayHandler.getInst().startPayment(mContext, args.optString("cashier_url"), false, null,
                new SdkH5Payment.CheckCallback() {
                    @Override
                    public void onCheckOrderFinish(int errCode, String msg) {
                        // Normal outcomes carry no result object; only a rollback adds one.
                        callback.onFinish(methodId, null, errCode, msg);
                    }

                    @Override
                    public void onRollback() {
                        JSONObject result = new JSONObject();
                        try {
                            result.put("rollback", true);
                        } catch (JSONException ignored) {
                        }
                        // S_SDK_CHECK_ERR is the constant inherited from CheckCallback; the result
                        // {"rollback":true} is what tells this answer apart from an ordinary
                        // error.
                        callback.onFinish(methodId, result, S_SDK_CHECK_ERR, "fallback to native pay");
                    }
                });
    }
}
