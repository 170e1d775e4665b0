/*
 * Builds the GET path once, at construction, from five values that each default to an empty
 * string. Only the code and subcode of the JSON answer are parsed into an ApiResponse2. A failure
 * to build the query falls back to the bare path, and a JSON failure leaves the fields at 0.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.network.KeyValuePair;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Fetches the game's anti-addiction config with GET /config; the parameters travel in the query
 * string. The answer's code 200 marks the config as fetched.
 */
public final class AasConfigRequest extends AasBaseRequest {

    public AasConfigRequest(String host, String gameId, String loginChannel, String appChannel, String sdkVersion, String platform) {
        super(host, buildConfigPath(gameId, loginChannel, appChannel, sdkVersion, platform));
    }

    /**
     * Static, because it runs as an argument to super(...), before the instance exists.
     */
    private static String buildConfigPath(String gameId, String loginChannel, String appChannel, String sdkVersion, String platform) {
        ArrayList<KeyValuePair> params = new ArrayList<KeyValuePair>();
        // Null values become empty strings, so buildQuery never receives a null value.
        params.add(new KeyValuePair("gameid", gameId == null ? "" : gameId));
        params.add(new KeyValuePair("login_channel", loginChannel == null ? "" : loginChannel));
        params.add(new KeyValuePair("app_channel", appChannel == null ? "" : appChannel));
        params.add(new KeyValuePair("sdk_version", sdkVersion == null ? "" : sdkVersion));
        params.add(new KeyValuePair("platform", platform == null ? "" : platform));
        try {
            return "/config?" + AasUtils.buildQuery(params);
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "packageApiSuffix failed"));
            logger.logStackTrace(e);
            // Without the query the server still gets the path, only without its parameters.
            return "/config";
        }
    }

    @Override
    public final HashMap createHeaders() {
        HashMap headers = new HashMap();
        putCommonHeaders(headers);
        // The common headers come first, so Accept is added on top of User-Agent and the game id.
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public final UrlMethod getMethod() {
        return UrlMethod.GET;
    }

    @Override
    public final Object parseResponse(UrlResponse urlResponse) {
        // Throws ApiCallException -2 for an empty body before any parsing; the parse errors below
        // never throw.
        checkResponse(urlResponse);
        ApiResponse2 response = new ApiResponse2();
        try {
            JSONObject root = new JSONObject(new String(urlResponse.content, "UTF-8"));
            // optInt gives 0 for a missing or non-numeric field, so code 0 means either that the
            // server sent 0 or that the field was absent.
            response.code = root.optInt("code");
            response.subcode = root.optInt("subcode");
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "parseResponse failed"));
            logger.logStackTrace(e);
        }
        return response;
    }
}
