/*
 * Bundles what a payment strategy is built with: a logger, an HTTP client, a tracker and a debug
 * flag. All are fixed at construction and read through getters.
 */
package com.netease.ntunisdk.paylib.api;

import com.netease.ntunisdk.paylib.log.PaymentLogger;
import com.netease.ntunisdk.paylib.net.PaymentHttpClient;
import com.netease.ntunisdk.paylib.track.PaymentTracker;

/**
 * What a payment strategy is given by its caller. Logger and tracker may be null.
 */
public class PaymentConfig {

    private final PaymentLogger logger;
    private final PaymentHttpClient httpClient;
    private final PaymentTracker tracker;
    /**
     * Carried for the strategy; UniH5PayActivity takes its own debug flag from the Intent's
     * isDebug extra instead.
     */
    private final boolean debugMode;

    public PaymentConfig(PaymentLogger logger, PaymentHttpClient httpClient, PaymentTracker tracker,
                         boolean debugMode) {
        this.logger = logger;
        this.httpClient = httpClient;
        this.tracker = tracker;
        this.debugMode = debugMode;
    }

    public PaymentLogger getLogger() {
        return logger;
    }

    public PaymentHttpClient getHttpClient() {
        return httpClient;
    }

    public PaymentTracker getTracker() {
        return tracker;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
