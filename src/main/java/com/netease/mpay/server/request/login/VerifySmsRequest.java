/*
 * Builds the request that checks an SMS code against "/api/users/login/mobile/verify_sms". The
 * constructor sets the inherited login fields and the SMS fields. getParams adds the common
 * parameters first and then the mobile, code and up content. parseResponse creates an empty
 * VerifySmsResponse and lets fillLoginResponse populate it.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.response.VerifySmsResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifySmsRequest extends BaseLoginRequest {

	private String mobile;
	private String smsCode;
	private String upContent;

	public VerifySmsRequest(String gameId, String deviceId, String loginType, String mobile, String smsCode,
			String upContent, String ursUdid, boolean isDebug) {
		super(1, "/api/users/login/mobile/verify_sms");
		this.gameId = gameId;
		this.deviceId = deviceId;
		this.loginType = loginType;
		this.mobile = mobile;
		this.smsCode = smsCode;
		this.upContent = upContent;
		this.ursUdid = ursUdid;
		// As with the one-click request, the debug flag goes into the inherited useFixedLoginFor
		// field.
		this.useFixedLoginFor = isDebug;
	}

	@Override
	public ArrayList getParams(Context context) {
		ArrayList params = new ArrayList();
		// The common parameters depend on the gameId, deviceId, loginType and ursUdid set in the
		// constructor.
		addCommonParams(params);
		params.add(new NameValuePair("mobile", mobile));
		// The code is sent under "smscode" with no underscore, and its spelling differs from
		// SmsLoginRequest's "sms_code".
		params.add(new NameValuePair("smscode", smsCode));
		params.add(new NameValuePair("up_content", upContent));
		return params;
	}

	@Override
	protected VerifySmsResponse parseResponse(Context context, JSONObject json) throws JSONException {
		VerifySmsResponse response = new VerifySmsResponse();
		// No fields are read here beyond what fillLoginResponse extracts into the response.
		fillLoginResponse(context, json, response);
		return response;
	}

}
