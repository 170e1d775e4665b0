/*
 * Describes one earlier login account and converts it between an AccountRecord, a JSON object and
 * back. fromJson and toJson share the key names, and equals compares all seven fields, so
 * ExLoginData notices a change in any field when it compares lists. toString prints the JSON form.
 */
package com.netease.mpay.login.restore;

import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.module.AccountRecordUtils;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ExLoginInfo {

    public String uid;
    public int type;
    public long lastLoginTimestamp;
    public String clientUsername;

    public String maskRelatedMobile;
    public boolean loginBySms;

    public boolean isInAccountDeletion;

    public ExLoginInfo() {
    }

    public ExLoginInfo(AccountRecord accountRecord) {
        this.uid = accountRecord.uid;
        this.type = accountRecord.type;
        this.clientUsername = accountRecord.clientUsername;
        this.lastLoginTimestamp = accountRecord.lastLoginTimestamp;
        this.isInAccountDeletion = accountRecord.isInAccountDeletion;
        this.maskRelatedMobile = accountRecord.maskRelatedMobile;
        // loginBySms is worked out by AccountRecordUtils from the whole record instead of being
        // copied from a single field.
        this.loginBySms = AccountRecordUtils.isLoginBySms(accountRecord);
    }

    /**
     * Never returns null; a partly parsed object is still returned.
     */
    public static ExLoginInfo fromJson(JSONObject object ) {
        ExLoginInfo exLoginInfo = new ExLoginInfo();
        // Keys are read in order. The first missing or mistyped key ends parsing, so the remaining
        // fields keep their defaults (null, 0, false); the two texts that may be null are optional.
        // JSON errors are never thrown to the caller.
        try {
            exLoginInfo.uid = object.getString("uid");
            exLoginInfo.type = object.getInt("type");
            exLoginInfo.clientUsername = object.optString("clientUsername", null);
            exLoginInfo.lastLoginTimestamp = object.getLong("lastLoginTimestamp");
            exLoginInfo.isInAccountDeletion = object.getBoolean("isInAccountDeletion");
            exLoginInfo.maskRelatedMobile = object.optString("maskRelatedMobile", null);
            // This key is snake_case while the others are camelCase; toJson writes the same
            // spelling, and both must change together or the flag is lost when the data is read
            // back.
            exLoginInfo.loginBySms = object.getBoolean("login_by_sms");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return exLoginInfo;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        // A null string field is left out of the object; fromJson reads it back as null.
        try {
            object.put("uid", uid);
            object.put("type", type);
            object.put("clientUsername", clientUsername);
            object.put("lastLoginTimestamp", lastLoginTimestamp);
            object.put("isInAccountDeletion", isInAccountDeletion);
            object.put("maskRelatedMobile", maskRelatedMobile);
            object.put("login_by_sms", loginBySms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The timestamp is part of equality, so a fresh login on the same account makes two otherwise
     * equal entries differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExLoginInfo that = (ExLoginInfo) o;
        return type == that.type &&
                lastLoginTimestamp == that.lastLoginTimestamp &&
                isInAccountDeletion == that.isInAccountDeletion &&
                loginBySms == that.loginBySms &&
                Objects.equals(uid, that.uid) &&
                Objects.equals(clientUsername, that.clientUsername) &&
                Objects.equals(maskRelatedMobile, that.maskRelatedMobile);
    }

    @Override
    public String toString() {
        // Output uses the JSON keys, so null string fields do not appear at all.
        return "ExLoginInfo: " + toJson();
    }
}
