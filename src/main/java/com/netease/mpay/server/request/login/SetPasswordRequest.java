/*
 * Builds the request that sets a password with a registration token. The request posts the device
 * id, token and password, plus the URS UDID when one is present.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;

import java.util.ArrayList;

public class SetPasswordRequest extends ApiRequest2 {

	String deviceId;
	String token;
	String password;
	String ursUdid;

	public SetPasswordRequest(String deviceId, String registerToken, String password, String ursUdid) {
		super(1, "/api/users/login/mobile/set_pwd");
		this.deviceId = deviceId;
		// The constructor's registerToken is sent under the plain "token" name.
		this.token = registerToken;
		this.password = password;
		this.ursUdid = ursUdid;
	}

	@Override
	public ArrayList getParams(Context context) {
		ArrayList params = new ArrayList();
		params.add(new NameValuePair("device_id", deviceId));
		params.add(new NameValuePair("token", token));
		params.add(new NameValuePair("password", password));
		// A null or empty URS UDID drops the parameter entirely, while the other three are sent
		// even when null.
		if (!TextUtils.isEmpty(ursUdid)) {
			params.add(new NameValuePair("urs_udid", ursUdid));
		}
		return params;
	}

}
