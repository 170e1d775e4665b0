/*
 * Builds an SMS login for a mobile number. The number also goes to the superclass. addParams sends
 * either the SMS code or, if one was set, an upstream SMS ticket.
 */
package com.netease.mpay.server.request.login;

import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class SmsLoginRequest extends ExtLoginRequest {

	String deviceId;
	String mobileNum;
	String smsCode;
	String upsmsTicket;

	public SmsLoginRequest(String deviceId, String mobileNum, String smsCode) {
		super("/api/users/login/mobile2/login_by_sms", mobileNum);
		this.deviceId = deviceId;
		this.mobileNum = mobileNum;
		this.smsCode = smsCode;
	}

	/**
	 * Returns this so it can be chained after the constructor, and it must be called before the
	 * parameters are built to take effect.
	 */
	public SmsLoginRequest setUpsmsTicket(String upsmsTicket) {
		this.upsmsTicket = upsmsTicket;
		return this;
	}

	@Override
	void addParams(ArrayList params) {
		params.add(new NameValuePair("device_id", deviceId));
		params.add(new NameValuePair("mobile_num", mobileNum));

		// An upstream SMS ticket, when present, replaces the SMS code
		if (TextUtils.isEmpty(upsmsTicket)) {
			// TextUtils.isEmpty treats null and "" the same, so a request with no ticket sends
			// sms_code.
			params.add(new NameValuePair("sms_code", smsCode));
		} else {
			params.add(new NameValuePair("upsms_ticket", upsmsTicket));
		}
	}
}
