/*
 * Wraps one rlStatus number given at construction.
 */
package com.netease.mpay.server.response;

public class RlStatusResponse {
    public int rlStatus;

    public RlStatusResponse(int rlStatus) {
        this.rlStatus = rlStatus;
    }
}
