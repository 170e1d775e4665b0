/*
 * Submits a user's realname and identity number by token and reads back the realname type and the
 * need_aas flag. Mobile, ticket, face token and verify ticket are added only when present. The two
 * setters return the same instance so they can be chained after the constructor, and they must run
 * before getParams for their values to be sent.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.RealnameResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateRealnameByTokenRequest extends ApiRequest2 {

    private String deviceId;
    private String userId;
    private String token;
    private String realname;
    private String idRegion;
    private String mobileRegion;
    private String idNum;
    private String mobile;
    private String ticket;
    private String faceToken;
    private String verifyTicket;

    /**
     * The parameter order differs from the field order: idNum comes before mobileRegion and
     * mobile, and ticket is last, so callers must pass arguments in this signature's order.
     */
    public UpdateRealnameByTokenRequest(String deviceId, String userId, String token, String realname, String idRegion,
                                        String idNum, String mobileRegion, String mobile, String ticket) {
        super(1, "/api/users/realname/update_by_token");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.realname = realname;
        this.idRegion = idRegion;
        this.ticket = ticket;
        this.mobileRegion = mobileRegion;
        this.idNum = idNum;
        this.mobile = mobile;
    }

    public UpdateRealnameByTokenRequest setFaceToken(String faceToken) {
        this.faceToken = faceToken;
        return this;
    }
    public UpdateRealnameByTokenRequest setVerifyTicket(String verifyTicket) {
        this.verifyTicket = verifyTicket;
        return this;
    }

    @Override
    public ArrayList getParams(Context c) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        arrayList.add(new NameValuePair("realname", realname));
        arrayList.add(new NameValuePair("id_region", idRegion));
        arrayList.add(new NameValuePair("id_num", idNum));
        // The mobile check also governs mobile_region: a region with an empty mobile is dropped,
        // while a non-empty mobile sends its region even if that region is null.
        if (!TextUtils.isEmpty(mobile)) {
            arrayList.add(new NameValuePair("mobile", mobile));
            arrayList.add(new NameValuePair("mobile_region", mobileRegion));
        }
        if (!TextUtils.isEmpty(ticket)) {
            arrayList.add(new NameValuePair("ticket", ticket));
        }
        if (!TextUtils.isEmpty(verifyTicket)){
            arrayList.add(new NameValuePair("verify_ticket",verifyTicket));
        }
        if (!TextUtils.isEmpty(faceToken)){
            arrayList.add(new NameValuePair("face_token",faceToken));
        }
        return arrayList;
    }

    @Override
    protected RealnameResponse parseResponse(Context c, JSONObject jsonObject) throws JSONException {
        RealnameResponse result = new RealnameResponse();
        // getString throws JSONException when realname_type is missing, which fails the parse,
        // whereas optBoolean yields false when need_aas is absent.
        result.realnameType = jsonObject.getString("realname_type");
        result.needAas = jsonObject.optBoolean("need_aas");
        return result;
    }
}
