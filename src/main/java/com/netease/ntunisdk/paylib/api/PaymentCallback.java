/*
 * Gets a payment's outcome; CallbackManager.takeCallback lets at most one of these run.
 */
package com.netease.ntunisdk.paylib.api;

public interface PaymentCallback {

    void onSuccess(PaymentResult result);

    void onFailure(ErrorResult error);
}
