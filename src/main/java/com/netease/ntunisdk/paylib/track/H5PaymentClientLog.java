/*
 * Keeps one shared set of base fields for H5 payment log lines. init replaces the set wholesale,
 * so a new payment's fields do not mix with the last one's.
 */
package com.netease.ntunisdk.paylib.track;

import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields that every client log line of an H5 payment carries (game, channel, device, order).
 */
public class H5PaymentClientLog {

    private static final String TAG = "H5PaymentClientLog";
    private static final Map<String, String> BASE_FIELDS = new HashMap<>();

    /**
     * Synchronized so another init never sees the clear and refill half done.
     */
    public static synchronized void init(Map<String, String> fields) {
        BASE_FIELDS.clear();
        if (fields != null) {
            BASE_FIELDS.putAll(fields);
        }
        LogHelper.d(TAG, "init: " + BASE_FIELDS);
    }
}
