/*
 * Holds an e-card payment's status number and its reason text.
 */
package com.netease.mpay.server.response;

public class EcardPaymentResponse {
    public int status;
    public String reason;
}
