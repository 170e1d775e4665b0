package com.netease.ntunisdk.paylib.log;

/**
 * A logger that the caller may hand to the payment library in its PaymentConfig.
 */
public interface PaymentLogger {
}
