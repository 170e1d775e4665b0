/*
 * Builds a refresh call to /api/data/refresh. The constructor stores identity fields, a byte key,
 * an int type and a map of extra values. getParams sends the identity fields in clear, and sends
 * the map plus type as one AES-encrypted, encoded params entry. parseResponse reduces the reply to
 * its success flag.
 */
package com.netease.mpay.server.request;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.response.SuccessResponse;
import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataRefreshRequest extends ApiRequest2 {

    String gameId;
    String deviceId;
    String userId;
    String token;
    byte[] key;

    int type;
    Map params;

    public DataRefreshRequest(String gameId, String deviceId, String userId,
                              String token, byte[] key, int type, Map params) {
        super(1, "/api/data/refresh");
        this.gameId = gameId;
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.key = key;
        this.type = type;
        this.params = params;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList ret = new ArrayList();
        ret.add(new NameValuePair("game_id", gameId));
        ret.add(new NameValuePair("device_id", deviceId));
        ret.add(new NameValuePair("user_id", userId));
        ret.add(new NameValuePair("token", token));
        try {
            // Copies the map into JSON, then put adds type and replaces any type key the map held,
            // so the int argument always wins.
            JSONObject oParams = new JSONObject(params);
            oParams.put("type", type);
            // the extra params travel encrypted with the given key
            String data = ByteStringConverter.encode(AesCipher.encrypt(oParams.toString().getBytes(), key));
            ret.add(new NameValuePair("params", data));
        } catch (JSONException e) {
            Logger2.logException(e);
        } catch (NullPointerException e) {
            Logger2.logException(e);
        }
        return ret;
    }

    @Override
    protected SuccessResponse parseResponse(Context context, JSONObject response) {
        return new SuccessResponse(optBoolean(response, "success"));
    }
}
