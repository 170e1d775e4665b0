/*
 * Holds what the server returns to start an Epay card binding: the client login, the account, the
 * platform signature with its expiry, and the business parameters.
 */
package com.netease.mpay.server.response;

public class EpayBindCardResponse {
    public String accountType;
    public String clientLoginId;
    public String clientLoginToken;
    public String accountId;
    public String platformSign;
    public String appPlatformId;
    public String orderPlatformId;
    public long platformSignExpireTime;
    public long clientTimeStamp;
    public String bizParamInfo;
}
