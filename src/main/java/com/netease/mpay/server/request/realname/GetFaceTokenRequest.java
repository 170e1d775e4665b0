/*
 * Asks the server for a face token for a user, sending the identity fields only for the two scenes
 * that need them, and wraps the returned face_token string in a SimpleResponse.
 */
package com.netease.mpay.server.request.realname;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.SimpleResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetFaceTokenRequest extends ApiRequest2 {
    String deviceId;
    String userId;
    String token;
    /**
     * The scene string decides which parameters getParams sends; only on_register and
     * on_game_custom_verify are matched, and the comparison is case-sensitive.
     */
    String scene;
    String realname;
    String idRegion;
    String idNum;

    public GetFaceTokenRequest(String deviceId, String userId, String token, String scene,
                               String realname, String idRegion, String idNum) {
        super(1, "/api/users/realname/get_face_token");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.scene = scene;
        this.realname = realname;
        this.idRegion = idRegion;
        this.idNum = idNum;
    }

    @Override
    public ArrayList getParams(Context c) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(new NameValuePair("device_id", deviceId));
        arrayList.add(new NameValuePair("user_id", userId));
        arrayList.add(new NameValuePair("token", token));
        arrayList.add(new NameValuePair("scene", scene));
        // Calling equals on the constant keeps a null scene from throwing; for any other scene,
        // null included, realname, id_region and id_num are left out even if the constructor
        // received them.
        if ("on_register".equals(scene) || "on_game_custom_verify".equals(scene)) {
            arrayList.add(new NameValuePair("realname", realname));
            arrayList.add(new NameValuePair("id_region", idRegion));
            arrayList.add(new NameValuePair("id_num", idNum));
        }
        return arrayList;
    }

    @Override
    protected SimpleResponse parseResponse(Context c, JSONObject jsonObject) {
        String faceToken = optString(jsonObject, "face_token");

        SimpleResponse resp = new SimpleResponse(faceToken);
        return resp;
    }
}
