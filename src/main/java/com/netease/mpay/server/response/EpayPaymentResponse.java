/*
 * Adds the Epay client id and client order id to the binding fields for a payment.
 */
package com.netease.mpay.server.response;

public class EpayPaymentResponse extends EpayBindCardResponse {
    public String epayClientId;
    public String clientOrderId;
}
