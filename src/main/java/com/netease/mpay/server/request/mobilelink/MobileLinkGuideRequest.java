/*
 * Builds a request to the mobile login guide endpoint, sending the device, user and token along
 * with two timestamps that LoginGuideStore holds for that user. getParams reads the stored
 * timestamps only when it is called, so values saved after construction are still sent.
 * parseResponse returns the raw JSON object unchanged and leaves all interpretation to the caller.
 */
package com.netease.mpay.server.request.mobilelink;

import android.content.Context;

import com.netease.mpay.login.LoginGuideStore;
import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

import org.json.JSONObject;

public class MobileLinkGuideRequest extends ApiRequest2{

    String deviceId;
    String userId;
    String token;


    public MobileLinkGuideRequest(String deviceId, String userId, String token) {
        super(1, "/api/users/login/mobile/guide");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));

        // The boolean selects which of the user's two stored timestamps is read: false gives the
        // one sent as last_guide_timestamp, true the one sent as last_guide_switch_timestamp; both
        // are sent as decimal strings.
        long last_guide_timestamp = LoginGuideStore.getInstance().getLastGuideTimestamp(userId, false);
        long last_guide_switch_timestamp = LoginGuideStore.getInstance().getLastGuideTimestamp(userId, true);
        arrayList.add(new NameValuePair("last_guide_timestamp", String.valueOf(last_guide_timestamp)));
        arrayList.add(new NameValuePair("last_guide_switch_timestamp", String.valueOf(last_guide_switch_timestamp)));
        return arrayList;
    }

    @Override
    protected JSONObject parseResponse(Context context, JSONObject resp) {
        return resp;
    }
}
