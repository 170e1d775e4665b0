/*
 * Wraps one success flag given to the constructor.
 */
package com.netease.mpay.server.response;

public class SuccessResponse {
    public boolean success;

    public SuccessResponse(boolean success) {
        this.success = success;
    }
}
