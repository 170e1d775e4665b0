/*
 * Holds an order's status, reason, paid amount as text and whether it must be paid again.
 */
package com.netease.mpay.server.response;

/**
 * An order's state: status 1 unpaid, 2 paid, 3 closed.
 */
public class OrderStatusResponse {
    public int status;
    public String reason;
    public String payAmount;
    public boolean needRepay;
}
