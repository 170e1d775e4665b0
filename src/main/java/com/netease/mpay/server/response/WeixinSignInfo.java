/*
 * Holds a Weixin signature with its nonce and timestamp, all as text.
 */
package com.netease.mpay.server.response;

public class WeixinSignInfo {
    public String sign;
    public String nonceStr;
    public String timestamp;
}
