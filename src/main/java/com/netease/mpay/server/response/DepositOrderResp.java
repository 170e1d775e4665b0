/*
 * Holds a new deposit order: its id, default pay method, e-card balance and the pay channels to
 * show.
 */
package com.netease.mpay.server.response;

import java.util.ArrayList;

public class DepositOrderResp {
    public String orderId;
    public String defaultPayMethod;
    public int ecardBalance;
    public ArrayList<OrderInit.PayChannel> payChannels;
    public int defaultShowSize;
    public String alipayAppId;
}
