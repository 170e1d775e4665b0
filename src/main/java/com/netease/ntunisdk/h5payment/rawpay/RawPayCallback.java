/*
 * Receives a raw pay's outcome: the methodId echoed back, a result object or null, and the check
 * code with its message.
 */
package com.netease.ntunisdk.h5payment.rawpay;

import org.json.JSONObject;

public interface RawPayCallback {

    void onFinish(String methodId, JSONObject result, int errorCode, String errorMsg);
}
