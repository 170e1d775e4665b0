/*
 * Success result of a login page, built from either a stored AccountRecord or a server login
 * response; both fill the same four fields.
 */
package com.netease.mpay.intent;

import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.storage.module.AccountRecord;

/**
 * A login page's success: the account that logged in.
 */
public class LoginResult extends ActivityResultData {
    public final String userId;
    public final String token;
    public final String account;
    public final int loginType;

    /**
     * The record's accessToken becomes token and its clientUsername becomes account.
     */
    public LoginResult(AccountRecord record) {
        userId = record.userId;
        token = record.accessToken;
        account = record.clientUsername;
        loginType = record.loginType;
    }

    public LoginResult(LoginSuccessResponse response) {
        userId = response.userId;
        token = response.token;
        account = response.account;
        loginType = response.loginType;
    }
}
