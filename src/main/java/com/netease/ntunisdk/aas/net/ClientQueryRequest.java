/*
 * Builds the GET request that queries the anti-addiction state for one client login and turns its
 * JSON reply into a ClientQueryResponse. The constructor builds the path and query string through
 * a static helper, because the path must exist before the base constructor runs. The base class
 * then uses the overrides here for headers, method and parsing.
 */
package com.netease.ntunisdk.aas.net;

import android.text.TextUtils;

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

public final class ClientQueryRequest extends AasBaseRequest {

    public ClientQueryRequest(String uid, String clientLoginSn, String sdkUid, String loginChannel, String platform, String username) {
        super(uid, buildClientQueryPath(clientLoginSn, sdkUid, loginChannel, platform, username));
    }

    /**
     * Returns "/client_query_aas?" followed by the encoded query. Any exception while building it
     * falls back to the bare path with no query string.
     */
    private static String buildClientQueryPath(String clientLoginSn, String sdkUid, String loginChannel, String platform, String username) {
        String api;
        try {
            ArrayList<KeyValuePair> validParams = new ArrayList<KeyValuePair>();

            // client_login_sn and username are sent only when non-empty, but sdkuid, login_channel
            // and platform are always added. For example, clientLoginSn "" and username "u" give
            // the pairs sdkuid, login_channel, platform, username, in that order.
            if (!TextUtils.isEmpty(clientLoginSn)) {
                validParams.add(new KeyValuePair("client_login_sn", clientLoginSn));
            }
            validParams.add(new KeyValuePair("sdkuid", sdkUid));
            validParams.add(new KeyValuePair("login_channel", loginChannel));
            validParams.add(new KeyValuePair("platform", platform));
            if (!TextUtils.isEmpty(username)) {
                validParams.add(new KeyValuePair("username", username));
            }

            StringBuilder suffixBuilder = new StringBuilder("/client_query_aas?");
            String query = null;
            try {
                query = AasUtils.buildQuery(validParams);
            } catch (UnsupportedEncodingException e) {
                // query stays null
            }

            api = suffixBuilder.append(query).toString();
        } catch (Exception e) {
            Logger logger = AasLog.logger;
            logger.w(AasLog.formatLog("AAS-Net", "packageApiSuffix failed"));
            logger.logStackTrace(e);
            api = "/client_query_aas";
        }

        return api;
    }

    @Override
    public final HashMap createHeaders() {
        HashMap headers = new HashMap();
        // The common headers go in first, so the two puts below replace any common entries with
        // the same names.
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
        ClientQueryResponse response = new ClientQueryResponse();
        try {
            String json = new String(urlResponse.content);
            JSONObject root = new JSONObject(json);
            // A missing key reads as 0 through optInt. If the body is not valid JSON, the error is
            // logged and a response with all four fields at 0 is still returned.
            response.aasGuide = root.optInt("aas_guide");
            response.ageRange = root.optInt("age_range");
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
