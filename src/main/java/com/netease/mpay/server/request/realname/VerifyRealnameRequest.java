/*
 * Sends a user's realname, ID region and ID number with device, user and token to the verify
 * endpoint, and parses the same realname type and need_aas fields as UpdateRealnameByTokenRequest.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.RealnameResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyRealnameRequest extends ApiRequest2 {
    /**
     * These package-private fields are set once in the constructor and read only when getParams
     * builds the body.
     */
    String deviceId;
    String userId;
    String token;
    String realname;
    String idRegion;
    String idNum;

    public VerifyRealnameRequest(String deviceId, String userId, String token,
                                 String realname, String idRegion, String idNum) {
        super(1, "/api/users/realname/verify");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.realname = realname;
        this.idRegion = idRegion;
        this.idNum = idNum;
    }


    @Override
    public ArrayList getParams(Context c) {
        // There are no optional fields here, so all six pairs are always sent, null values
        // included.
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        arrayList.add(new NameValuePair("realname", realname));
        arrayList.add(new NameValuePair("id_region", idRegion));
        arrayList.add(new NameValuePair("id_num", idNum));
        return arrayList;
    }

    @Override
    protected RealnameResponse parseResponse(Context c, JSONObject jsonObject) throws JSONException {
        RealnameResponse result = new RealnameResponse();
        // A missing realname_type throws JSONException out of this method, while an absent
        // need_aas simply reads as false.
        result.realnameType = jsonObject.getString("realname_type");
        result.needAas = jsonObject.optBoolean("need_aas");
        return result;
    }
}
