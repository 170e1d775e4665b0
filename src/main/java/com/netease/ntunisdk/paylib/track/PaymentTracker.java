package com.netease.ntunisdk.paylib.track;

/**
 * An event tracker that the caller may hand to the payment library in its PaymentConfig.
 */
public interface PaymentTracker {
}
