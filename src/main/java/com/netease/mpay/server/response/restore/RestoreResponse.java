/*
 * Wraps the ExLoginData a restore call returns, kept as given.
 */
package com.netease.mpay.server.response.restore;

import com.netease.mpay.login.restore.ExLoginData;

public class RestoreResponse {
    public ExLoginData data;

    public RestoreResponse(ExLoginData data) {
        this.data = data;
    }
}
