/*
 * Builds a login that redeems a ticket, taken either from deep-link info or from plain arguments.
 * addParams sends the ticket, its source and an optional remember-account flag.
 */
package com.netease.mpay.server.request.login;

import com.netease.mpay.deeplink.DeeplinkLoginInfo;
import com.netease.mpay.net.util.NameValuePair;

import java.util.ArrayList;

public class TicketLoginRequest extends ExtLoginRequest {

	boolean isRememberAccount;
	String gameId;
	String deviceId;
	String ticket;
	String source;

	public TicketLoginRequest(String gameId, String deviceId, DeeplinkLoginInfo deepLinkInfo) {
		// Unpacks ticket, source and rememberAccount from the deep-link info, which therefore must
		// not be null.
		this(gameId, deviceId, deepLinkInfo.ticket, deepLinkInfo.source, deepLinkInfo.rememberAccount);
	}

	public TicketLoginRequest(String gameId, String deviceId, String ticket, String source, boolean isRememberAccount) {
		// Unlike the other ext logins here, this calls a superclass constructor that takes a
		// number and a path and passes no user id.
		super(1, "/api/users/login/ticket");
		this.gameId = gameId;
		this.deviceId = deviceId;
		this.ticket = ticket;
		this.source = source;
		this.isRememberAccount = isRememberAccount;
	}

	@Override
	void addParams(ArrayList params) {
		params.add(new NameValuePair("device_id", deviceId));
		params.add(new NameValuePair("ticket", ticket));
		params.add(new NameValuePair("source", source));
		// The flag is sent as "1" only when true, and a false value leaves the parameter out
		// rather than sending "0".
		if (isRememberAccount)
			params.add(new NameValuePair("is_remember_account", "1"));

	}
}
