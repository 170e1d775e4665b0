/*
 * Holds the fields for a TapTap login, whose user id is also passed to the superclass. addParams
 * sends the kid and MAC key alongside the device and user ids.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class TaptapLoginRequest extends ExtLoginRequest {

	String deviceId;
	String extUserId;
	String kid;
	String macKey;

	public TaptapLoginRequest(String deviceId, String extUserId, String kid, String macKey) {
		super("/api/users/login/taptap", extUserId);
		this.deviceId = deviceId;
		this.extUserId = extUserId;
		this.kid = kid;
		this.macKey = macKey;
	}

	@Override
	void addParams(ArrayList params) {
		// The parameters go in a fixed order: device id, user id, kid, then MAC key.
		params.add(new NameValuePair("device_id", deviceId));
		params.add(new NameValuePair("ext_user_id", extUserId));
		params.add(new NameValuePair("kid", kid));
		params.add(new NameValuePair("mac_key", macKey));
	}

}
