/*
 * Holds the fields a Douyin payment call needs, all as text, including the timestamp.
 */
package com.netease.mpay.server.response;

public class DouyinPayResponse {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageName;
    public String nonceStr;
    public String timestamp;
    public String sign;
}
