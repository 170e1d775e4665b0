/*
 * Shared base for login requests: subclasses fill the protected fields, call addCommonParams to
 * append the device, login-for and optional URS parameters, and call fillLoginResponse to copy a
 * server reply into a VerifySmsResponse. fillLoginResponse reads the ticket and guide text, then
 * hands off to three parsers that all use parseRoleDetail for their nested role_info objects.
 * Related accounts are filtered against the game's LoginConfig, so gameId must be set before a
 * reply is parsed.
 */
package com.netease.mpay.server.request.login;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.net.util.NameValuePair;
import com.netease.mpay.server.ServerParams;
import com.netease.mpay.server.request.ApiRequest2;
import com.netease.mpay.server.response.LoginConfig;
import com.netease.mpay.server.response.VerifySmsResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseLoginRequest extends ApiRequest2 {

    protected String deviceId;
    protected String gameId;
    protected String loginType;
    protected String ursUdid;
    /**
     * Read only by addCommonParams in this class, where it takes precedence over loginType for the
     * login_for value.
     */
    protected boolean useFixedLoginFor;

    protected BaseLoginRequest(int method, String url) {
        super(method, url);
    }

    protected void addCommonParams(ArrayList params) {
        params.add(new NameValuePair("device_id", deviceId));
        // A fixed login_for of "6" replaces the value derived from the login type
        params.add(new NameValuePair("login_for", useFixedLoginFor ? "6" : ServerParams.toLoginFor(this.loginType)));
        // A null or empty ursUdid leaves the urs_udid key out entirely rather than sending it
        // blank.
        if (!TextUtils.isEmpty(ursUdid)) {
            params.add(new NameValuePair("urs_udid", ursUdid));
        }
    }

    /**
     * ticket is read with getString while every other field uses an opt reader, and the method
     * declares JSONException, which is the route by which a bad reply stops the fill.
     */
    protected void fillLoginResponse(Context context, JSONObject root, VerifySmsResponse resp) throws JSONException{
        LoginConfig loginConfig = LoginConfig.get(context, this.gameId);
        resp.ticket = getString(root,"ticket");
        resp.guideText = optString(root, "guide_text");
        resp.roleInfo = parseRoleInfo(root);
        resp.mobileEmailAccount = parseMobileEmailAccount(root);
        resp.relatedAccounts = parseRelatedAccounts(root, loginConfig, context);
    }

    /**
     * Always returns a RoleInfo object, never null; with no role_info in the reply its roleDetail
     * is simply not set here.
     */
    private VerifySmsResponse.RoleInfo parseRoleInfo(JSONObject root) {
        VerifySmsResponse.RoleInfo roleInfo = new VerifySmsResponse.RoleInfo();

        JSONObject jsonRoleInfo = optJsonObject(root, "role_info");
        if(null == jsonRoleInfo) {
            return roleInfo;
        }
        roleInfo.roleDetail = parseRoleDetail(jsonRoleInfo);
        return roleInfo;
    }

    /**
     * Unlike parseRoleInfo, this returns null when mobile_email_account is absent, so callers must
     * null-check resp.mobileEmailAccount.
     */
    private VerifySmsResponse.MobileEmailAccount parseMobileEmailAccount(JSONObject root) {
        JSONObject jsonMobileEmailAccount = optJsonObject(root, "mobile_email_account");

        if(null == jsonMobileEmailAccount) {
            return null;
        }

        VerifySmsResponse.MobileEmailAccount mobileEmailAccount = new VerifySmsResponse.MobileEmailAccount();
        mobileEmailAccount.username = optString(jsonMobileEmailAccount, "username");
        mobileEmailAccount.loginType = optInt(jsonMobileEmailAccount, "login_type");

        mobileEmailAccount.roleDetail = parseRoleDetail(optJsonObject(jsonMobileEmailAccount, "role_info"));
        return mobileEmailAccount;
    }

    /**
     * A null object yields null, which lets the callers pass optJsonObject results straight in
     * without checking them first.
     */
    private VerifySmsResponse.RoleDetail parseRoleDetail(JSONObject root) {
        if(null == root) {
            return null;
        }

        VerifySmsResponse.RoleDetail roleDetail = new VerifySmsResponse.RoleDetail();
        roleDetail.roleName = optString(root, "role_name");
        roleDetail.lastLoginTime = optString(root, "last_login_time");
        return roleDetail;
    }


    /**
     * Returns an empty list, not null, when related_accounts is missing. Array entries that are
     * not objects are skipped, and so are accounts whose login_type the LoginConfig excludes. For
     * example, a three-entry array with one excluded type yields two accounts in server order.
     */
    protected ArrayList parseRelatedAccounts(JSONObject root, LoginConfig loginConfig, Context context) {
        ArrayList relatedAccounts = new ArrayList();
        JSONArray arr = optJsonArray(root, "related_accounts");
        if(arr != null ) {
            for(int i = 0; i < arr.length(); i++){
                JSONObject obj = arr.optJSONObject(i);
                if(obj != null) {
                    int loginType = optInt(obj, "login_type");
                    if(!loginConfig.isExcluded(context, loginType)) {
                        VerifySmsResponse.RelatedAccount acct = new VerifySmsResponse.RelatedAccount();
                        acct.username = optString(obj, "username");
                        acct.loginType = loginType;
                        acct.relationId = optString(obj, "relation_id");
                        acct.roleDetail = parseRoleDetail(optJsonObject(obj, "role_info"));
                        relatedAccounts.add(acct);
                    }
                }
            }
        }
        return relatedAccounts;
    }
}
