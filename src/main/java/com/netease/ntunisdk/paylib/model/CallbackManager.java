/*
 * A process-wide registry of callbacks by generated id. registerCallback stores one and returns
 * its id for an Intent; takeCallback hands it back once and removes it.
 */
package com.netease.ntunisdk.paylib.model;

import com.netease.ntunisdk.paylib.api.PaymentCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps payment callbacks by id, so that an id can travel in an Intent to the payment activity.
 */
public class CallbackManager {

    private static final CallbackManager INSTANCE = new CallbackManager();

    private final Map<String, PaymentCallback> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    public static CallbackManager getInstance() {
        return INSTANCE;
    }

    public String registerCallback(PaymentCallback callback) {
        // Ids count up from 1 with an atomic counter (payment_callback_1, payment_callback_2, and
        // so on), so concurrent registrations get different ids.
        String id = "payment_callback_" + lastId.incrementAndGet();
        callbacks.put(id, callback);
        return id;
    }

    /** The callback of an id, once: it is forgotten, so a payment reports at most one result. */
    public PaymentCallback takeCallback(String id) {
        return id == null ? null : callbacks.remove(id);
    }
}
