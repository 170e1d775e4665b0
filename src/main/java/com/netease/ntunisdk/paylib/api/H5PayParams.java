/*
 * Keeps an H5 payment's values in a key-to-object map under the string constants below. put skips
 * nulls and returns this so calls can chain. toRequestParams hands out that same map, which
 * H5PayHelper.parsePaymentRequest reads and PaymentRequest writes to a Parcel.
 */
package com.netease.ntunisdk.paylib.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of an H5 payment: the cashier address and what the cashier is told about the game.
 */
public class H5PayParams implements PaymentRequest.Params {

    public static final String URL = "url";
    /** Boolean: only load the page, to have it cached. */
    public static final String PRELOAD = "preload";
    public static final String GAMEID = "gameid";
    public static final String CHANNEL = "channel";
    public static final String UDID = "udid";
    public static final String UNI_TRANSACTION_ID = "uni_transaction_id";
    public static final String TRANSID = "transid";
    public static final String BASE_VERSION = "base_version";
    public static final String CHANNEL_VERSION = "channel_version";
    public static final String CHANNEL_UNI_VERSION = "channel_uni_version";
    /** Map of String: more query params for the cashier address. */
    public static final String URL_CUSTOM_PARAMS = "url_custom_params";
    /** Number, ms: how long the page may take to load. */
    public static final String LOAD_TIMEOUT = "load_timeout";

    private final Map<String, Object> values;

    public H5PayParams() {
        this(new HashMap<String, Object>());
    }

    /**
     * The given map is stored as is, not copied, so later put calls change it; PaymentRequest's
     * CREATOR wraps a map read from a Parcel this way.
     */
    public H5PayParams(Map<String, Object> values) {
        this.values = values;
    }

    /** Sets a value; null leaves it unset. */
    public H5PayParams put(String key, Object value) {
        // Skipping null means a later put of null never clears a value set earlier.
        if (value != null) {
            values.put(key, value);
        }
        return this;
    }

    @Override
    public Map<String, Object> toRequestParams() {
        return values;
    }
}
