package com.netease.ntunisdk.aas.net;

/**
 * Parsed result of every GameEventRequest. NetTask routes on its code and subcode.
 */
public final class GameStateResponse extends ApiResponse2 {

    public long serverNow;
    public String roleEnterSn;
    public long onlineTimeLeft;
    public String msg;
    public String msgTip;

    // derived from the "rm" field, see GameEventRequest.parseAgeRange
    public int realNameStatus;

    public long nextTimingTime;
}
