/*
 * Holds the device id, QQ user id and access token for a QQ login, and addParams sends all three.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class QqLoginRequest extends ExtLoginRequest {

	String deviceId;
	String extUserId;
	String extAccessToken;

	public QqLoginRequest(String deviceId, String extUserId, String extAccessToken) {
		// The QQ user id goes to the superclass as well as being kept here for addParams.
		super("/api/users/login/qq", extUserId);
		this.deviceId = deviceId;
		this.extUserId = extUserId;
		this.extAccessToken = extAccessToken;
	}

	@Override
	void addParams(ArrayList params) {
		params.add(new NameValuePair("device_id", deviceId));
		params.add(new NameValuePair("ext_user_id", extUserId));
		params.add(new NameValuePair("ext_access_token", extAccessToken));
	}
}
