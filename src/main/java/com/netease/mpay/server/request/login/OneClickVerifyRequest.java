/*
 * Builds the request that checks a one-click mobile login against
 * "/api/users/login/mobile/verify_one_click" and reads the reply. The constructor fills both the
 * inherited login fields and the one-click fields. getParams puts the base class's common
 * parameters first and then the four one-click values. parseResponse reads the mobile number and
 * registered flag itself and leaves the rest of the login data to fillLoginResponse.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.OneClickResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OneClickVerifyRequest extends BaseLoginRequest {

	private String businessId;
	private String desMobile;
	private String ydToken;
	private String accessToken;

	public OneClickVerifyRequest(String gameId, String deviceId, String loginType, String businessId,
			String desMobile, String ydToken, String accessToken, String ursUdid, boolean isDebug) {
		super(1, "/api/users/login/mobile/verify_one_click");
		this.gameId = gameId;
		this.deviceId = deviceId;
		this.loginType = loginType;
		this.businessId = businessId;
		this.desMobile = desMobile;
		this.ydToken = ydToken;
		this.accessToken = accessToken;
		this.ursUdid = ursUdid;
		// The debug flag is stored in the inherited useFixedLoginFor field, so the base class
		// decides what a debug build changes.
		this.useFixedLoginFor = isDebug;
	}

	@Override
	public ArrayList getParams(Context context) {
		ArrayList params = new ArrayList();
		// Common parameters go first, built from the inherited fields set in the constructor, and
		// the one-click fields follow them.
		addCommonParams(params);
		params.add(new NameValuePair("business_id", businessId));
		params.add(new NameValuePair("des_mobile", desMobile));
		params.add(new NameValuePair("yd_token", ydToken));
		params.add(new NameValuePair("access_token", accessToken));
		return params;
	}

	@Override
	protected OneClickResponse parseResponse(Context context, JSONObject json) throws JSONException {
		OneClickResponse response = new OneClickResponse();
		response.mobile = ApiRequest2.optString(json, "mobile");
		response.registered = ApiRequest2.optBoolean(json, "registered");
		// Runs after mobile and registered are set, and fills the same response object.
		fillLoginResponse(context, json, response);
		return response;
	}
}
