/*
 * Wraps the payment parameters as a JSON object, kept as given.
 */
package com.netease.mpay.server.response;

import org.json.JSONObject;

public class TiktokPayResponse {
    public JSONObject payParams;

    public TiktokPayResponse(JSONObject payParams) {
        this.payParams = payParams;
    }
}
