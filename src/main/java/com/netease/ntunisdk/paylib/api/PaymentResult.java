/*
 * A successful payment or preload with a message; UniH5PayActivity puts the server's status
 * string, "paid", in it.
 */
package com.netease.ntunisdk.paylib.api;

/**
 * A payment (or preload) that succeeded.
 */
public class PaymentResult {

    private final String message;

    private PaymentResult(String message) {
        this.message = message;
    }

    public static PaymentResult paymentSuccess(String message) {
        return new PaymentResult(message);
    }

    public String getMessage() {
        return message;
    }
}
