/*
 * Builds a login from a URS cookie. The game and device ids go into the URL path, and the URS UDID
 * and encrypt key go to EncryptedLoginRequest. putExtraFields writes the four cookie-related
 * values into the JSON body.
 */
package com.netease.mpay.server.request.login;

import org.json.JSONException;
import org.json.JSONObject;

public class UrsCookieLoginRequest extends EncryptedLoginRequest {

	String signature;
	String ursCookie;
	String userIp;
	String extra;

	public UrsCookieLoginRequest(String gameId, String deviceId, byte[] encryptKey, String ursUdid, String signature,
			String ursCookie, String userIp, String extra) {
		// gameId and deviceId appear only in the path, so they are not kept as fields.
		super("/games/" + gameId + "/devices/" + deviceId + "/users/by_urs_cookie", ursUdid, encryptKey);
		this.signature = signature;
		this.ursCookie = ursCookie;
		this.userIp = userIp;
		this.extra = extra;
	}

	@Override
	void putExtraFields(JSONObject json) throws JSONException {
		// All four fields are put into the JSON even when they are null.
		json.put("signature", signature);
		json.put("urs_cookie", ursCookie);
		json.put("user_ip", userIp);
		json.put("extra", extra);
	}
}
