/*
 * Points at the verify-self page under the realname assets and sends the game, device, user, token
 * and scene as form fields. The host is picked from ServerAddress on each getUrl call.
 */
package com.netease.mpay.server.request.web;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.ServerAddress;
import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class VerifySelfRequest extends WebRequest {
    private String gameId;
    private String deviceId;
    private String uid;
    private String token;
    private String scene;

    public VerifySelfRequest(String gameId, String deviceId, String uid, String token, String scene) {
        super("/page/assets/realname/verify_self/");
        this.gameId = gameId;
        this.deviceId =	deviceId;
        this.uid = uid;
        this.token = token;
        this.scene = scene;
    }

    @Override
    public String getUrl(Activity activity, String encoding) {
        String address = ServerAddress.getAddress();
        // For an address containing qatest, the last non-empty slash segment becomes a prefix on a
        // fixed portal host. For example, x/qatest3 gives
        // qatest3/page/assets/realname/verify_self/ after the host. Any other address uses the
        // inherited URL.
        if (address.contains("qatest")) {
            String[] ss = address.split("/");
            String prefix = ss[ss.length - 1];
            return "https://portal.example/" + prefix + pathSuffix;
        } else {
            return  super.getUrl(activity, encoding);
        }
    }

    @Override
    public ArrayList getParams(Context context) {
        ArrayList params = new ArrayList();
        params.add(new NameValuePair("game_id", gameId));
        params.add(new NameValuePair("device_id", deviceId));
        params.add(new NameValuePair("uid", uid));
        params.add(new NameValuePair("token", token));
        params.add(new NameValuePair("scene", scene));

        return params;
    }
}
