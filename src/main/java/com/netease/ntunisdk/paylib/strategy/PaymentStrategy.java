/*
 * Contract for one payment method: pay starts a payment and reports to the callback, getVersion
 * names the implementation's version, and release frees what it holds.
 */
package com.netease.ntunisdk.paylib.strategy;

import android.content.Context;

import com.netease.ntunisdk.paylib.api.PaymentCallback;
import com.netease.ntunisdk.paylib.api.PaymentRequest;

/**
 * One way of paying: it takes a request and reports to the callback.
 */
public interface PaymentStrategy<T extends PaymentRequest.Params> {

    void pay(Context context, PaymentRequest<T> request, PaymentCallback callback);

    String getVersion();

    void release();
}
