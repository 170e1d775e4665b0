/*
 * Adds the order id and its extra info text to the order's state.
 */
package com.netease.mpay.server.response;

/**
 * A scanned order and its state.
 */
public class PayOrderResponse extends OrderStatusResponse {
    public String orderId;
    public String extInfo;
}
