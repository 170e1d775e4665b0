/*
 * Reads the H5 cashier switches from the host props, steers the payment SDK between test and live
 * servers and between H5 and native pages, and signs JF GAS requests.
 */
package com.netease.ntunisdk.h5payment;

import android.content.Context;

import com.netease.epay.sdk.core.EpayHelper;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.modules.canary.utils.SignatureUtils;

import java.util.HashMap;

public class Utils {

    /** Host props: "1" turns on the H5 cashier, and the H5 cashier of signed payments. */
    public static final String PROP_H5_CHECK_STAND = "H5_CHECK_STAND";
    public static final String PROP_H5_SIGN_CHECK_STAND = "H5_SIGN_CHECK_STAND";
    /** Host prop: "0" once the game has chosen the payment SDK's servers itself. */
    private static final String PROP_AUTO_SWITCH_EPAY_URL = "H5_CASHIER_AUTO_SWITCH_EPAY_URL";
    /** Request header: lowercase hex HMAC-SHA256 of method + path and query + body, keyed with JF_LOG_KEY. */
    public static final String HEADER_SIGN = "X-Client-Sign";

    public static boolean isConfigH5CheckStand() {
        // getPropInt defaults to 0, so a missing prop means off, and only exactly 1 turns the
        // cashier on.
        return SdkMgr.getInst().getPropInt(PROP_H5_CHECK_STAND, 0) == 1;
    }

    public static boolean isConfigH5SignCheckStand() {
        return SdkMgr.getInst().getPropInt(PROP_H5_SIGN_CHECK_STAND, 0) == 1;
    }

    /** Points the payment SDK at its test servers or at its live ones. */
    public static void switchEpaySdkUrl(Context context, boolean isTest) {
        EpayHelper.switchTestEnv(isTest);
    }

    /**
     * While the H5 cashier pays, the payment SDK uses its H5 cashier address, else its own pages;
     * unless the game has chosen the SDK's servers itself.
     */
    public static void checkEpaySdkUrl(Context context, boolean isH5Cashier) {
        // Only the exact string "0" opts out. A missing prop keeps the auto switch, since
        // "0".equals(null) is false.
        if ("0".equals(SdkMgr.getInst().getPropStr(PROP_AUTO_SWITCH_EPAY_URL))) {
            return;
        }
        EpayHelper.switchH5Cashier(isH5Cashier);
    }

    /** Signs a JF GAS request; an empty key cannot sign and throws. */
    public static void addJFGasSign(HTTPQueue.QueueItem item, String body, HashMap<String, String> head, String key)
            throws Exception {
        // Mutates the caller's header map in place. Content-Type is set before signing, so it
        // stays in the map even when signing throws.
        head.put("Content-Type", "application/json");
        // The signature covers the url, method and body under the given key; any exception from
        // signing reaches the caller, and the sign header is then left unset.
        head.put(HEADER_SIGN, SignatureUtils.hmacSHA256Signature(item.url, item.method, body, key));
    }
}
