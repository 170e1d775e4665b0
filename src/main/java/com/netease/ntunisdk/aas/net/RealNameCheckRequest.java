/*
 * Builds the GET request to "/is_need_realname" with udid, sdkuid, login_channel and platform in
 * its query string. It reads code and subcode from the JSON reply into a RealNameCheckResponse. A
 * static helper builds the path because the path must be ready before the base constructor runs.
 */
package com.netease.ntunisdk.aas.net;

import com.netease.ntunisdk.aas.AasUtils;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.logs.Logger;
import com.netease.ntunisdk.core.network.KeyValuePair;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class RealNameCheckRequest extends AasBaseRequest {

    public RealNameCheckRequest(String uid, String udid, String sdkUid, String loginChannel, String platform) {
        super(uid, buildRealNameCheckPath(udid, sdkUid, loginChannel, platform));
    }

    /**
     * Unlike the client query path, all four parameters are always added, whether or not they are
     * empty. Any exception while building falls back to the bare "/is_need_realname" with no query
     * string.
     */
    private static String buildRealNameCheckPath(String udid, String sdkUid, String loginChannel, String platform) {
        String apiSuffix;
        try {
            ArrayList<KeyValuePair> validParams = new ArrayList<KeyValuePair>();

            validParams.add(new KeyValuePair("udid", udid));
            validParams.add(new KeyValuePair("sdkuid", sdkUid));
            validParams.add(new KeyValuePair("login_channel", loginChannel));
            validParams.add(new KeyValuePair("platform", platform));

            StringBuilder suffixBuilder = new StringBuilder("/is_need_realname?");
            String query = null;
            try {
                query = AasUtils.buildQuery(validParams);
            } catch (UnsupportedEncodingException e) {
                // query stays null
            }

            apiSuffix = suffixBuilder.append(query).toString();
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "packageApiSuffix failed"));
            logger.logStackTrace(e);
            apiSuffix = "/is_need_realname";
        }

        return apiSuffix;
    }

    @Override
    public final HashMap createHeaders() {
        HashMap headers = new HashMap();
        // The common headers go in first, so the form-encoded Content-type and the JSON Accept
        // value replace any common entries with the same names.
        putCommonHeaders(headers);
        headers.put("Content-type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public final UrlMethod getMethod() {
        return UrlMethod.GET;
    }

    @Override
    public final Object parseResponse(UrlResponse urlResponse) {
        checkResponse(urlResponse);
        ApiResponse2 response = new RealNameCheckResponse();
        try {
            String json = new String(urlResponse.content);
            JSONObject root = new JSONObject(json);
            // Only code and subcode are stored, and a missing key reads as 0. On a malformed body
            // the error is logged and the empty response is still returned.
            response.code = root.optInt("code");
            response.subcode = root.optInt("subcode");
            boolean forceRealName = root.optBoolean("force_realname");
            String msg = root.optString("msg");
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "parseResponse failed"));
            logger.logStackTrace(e);
        }

        return response;
    }

}
