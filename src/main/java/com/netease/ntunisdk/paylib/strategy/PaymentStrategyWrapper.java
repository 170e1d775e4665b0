/*
 * Base for payment strategies: it keeps the PaymentConfig given at construction and exposes its
 * logger, HTTP client, tracker and debug flag through plain delegating getters. Subclasses read
 * shared settings through these getters rather than holding their own copies.
 */
package com.netease.ntunisdk.paylib.strategy;

import android.content.Context;

import com.netease.ntunisdk.paylib.api.PaymentConfig;
import com.netease.ntunisdk.paylib.api.PaymentRequest;
import com.netease.ntunisdk.paylib.log.PaymentLogger;
import com.netease.ntunisdk.paylib.net.PaymentHttpClient;
import com.netease.ntunisdk.paylib.track.PaymentTracker;

public abstract class PaymentStrategyWrapper<T extends PaymentRequest.Params> implements PaymentStrategy<T> {
    
    private PaymentConfig config;
    
    public PaymentStrategyWrapper(PaymentConfig config) {
        this.config = config;
    }
    
    public PaymentConfig getConfig() {
        return config;
    }
    
    public PaymentLogger logger() {
        return config.getLogger();
    }
    
    public PaymentHttpClient httpClient() {
        return config.getHttpClient();
    }
    
    public PaymentTracker tracker() {
        return config.getTracker();
    }
    
    public boolean isDebug() {
        return config.isDebugMode();
    }

    /**
     * This is a static no-op, so subclasses hide it rather than override it. PreInitRegistryImpl
     * looks it up with getDeclaredMethod, which finds only a method the named class declares
     * itself.
     */
    public static void doStaticPreInit(Context context) {

    }
}
