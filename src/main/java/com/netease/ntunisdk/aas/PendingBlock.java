/*
 * Mutable record of a block's status, remaining time, login SN and role.
 */
package com.netease.ntunisdk.aas;

public final class PendingBlock {
    public int status;
    public int leftTime;
    public String loginSN;
    public GameRole role;
}
