/*
 * Keeps every account record as one JSON object in the game's SharedPreferences under "accounts",
 * mapping each uid to that record's fields, plus a "pointer.login" entry that holds the uid of the
 * current login. Each read parses the whole object again and turns entries back into AccountRecord
 * objects. Save rewrites the whole object with one record added or replaced and can move the
 * pointer in the same edit. Lookups walk all records in turn, matching either uid or user id.
 */
package com.netease.mpay.storage.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.mpay.Logger2;
import com.netease.mpay.runtime.SdkContext;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.module.AccountRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The accounts that logged in on this device, by uid, and which of them is the current login.
 */
public class AccountStore {
    /**
     * The single preference key that holds all records; an absent value reads as the empty object
     * "{}".
     */
    private static final String KEY_ACCOUNTS = "accounts";
    private final SharedPreferences prefs;

    /** The store of the game the module runs for. */
    public AccountStore(Context context) {
        // Reads the app id from SdkContext once, at construction; the store then stays bound to
        // that app's preferences.
        this(context, SdkContext.getInstance().getAppId());
    }

    public AccountStore(Context context, String appId) {
        prefs = StorageManager.prefs(context, appId);
    }

    /** The current login; null when none. */
    public AccountRecord loadAccount() {
        return getByType("login");
    }

    /** The record that the pointer of this kind ("login": the current login) names; null when none. */
    public AccountRecord getByType(String type) {
        // Pointers are stored as "pointer." plus the type, and the uid is resolved again through
        // findRecord, so a pointer to a uid that is no longer in the accounts object yields null.
        String uid = prefs.getString("pointer." + type, null);
        return uid == null ? null : findRecord(uid);
    }

    /** By uid or user id; null when none. */
    public AccountRecord findRecord(String id) {
        // A null or empty id returns null before storage is parsed.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        for (AccountRecord r : getAll()) {
            // A single pass checks both ids; if two records share an id, the first one in the JSON
            // key order wins.
            if (id.equals(r.uid) || id.equals(r.userId)) {
                return r;
            }
        }
        return null;
    }

    public List<AccountRecord> getAll() {
        List<AccountRecord> list = new ArrayList<>();
        try {
            // A missing value parses as "{}" and gives an empty list.
            JSONObject all = new JSONObject(prefs.getString(KEY_ACCOUNTS, "{}"));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                // Each value must itself be a JSON object; a bad entry throws and ends the loop,
                // so the records read before it are returned and the rest are dropped.
                list.add(fromJson(all.getJSONObject(it.next())));
            }
        } catch (JSONException e) {
            // Parse errors are logged, not thrown; callers get whatever list was built so far.
            Logger2.logException(e);
        }
        return list;
    }

    /** Stores the record under uid; asLogin also makes it the current login. */
    public void save(AccountRecord record, String uid, boolean asLogin) {
        try {
            // Changes the caller's object so that its uid matches the key it is stored under.
            record.uid = uid;
            // Read-modify-write of the whole object: an existing uid has its entry replaced, a new
            // uid adds an entry, and all other entries are kept.
            JSONObject all = new JSONObject(prefs.getString(KEY_ACCOUNTS, "{}"));
            all.put(uid, toJson(record));
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_ACCOUNTS, all.toString());
            if (asLogin) {
                // The pointer goes into the same editor, so the records and the pointer are
                // committed together.
                editor.putString("pointer.login", uid);
            }
            // apply writes to disk in the background, but SharedPreferences reads in this process
            // see the new values at once.
            editor.apply();
        } catch (JSONException e) {
            // On a JSON error nothing is written, neither the records nor the pointer.
            Logger2.logException(e);
        }
    }

    private static JSONObject toJson(AccountRecord r) throws JSONException {
        // JSONObject.put with a null value removes the key, so null strings are simply absent and
        // fromJson reads them back as null.
        JSONObject o = new JSONObject();
        o.put("uid", r.uid);
        o.put("user_id", r.userId);
        o.put("token", r.accessToken);
        o.put("logged_in", r.isLoggedIn);
        o.put("type", r.type);
        o.put("login_type", r.loginType);
        o.put("client_username", r.clientUsername);
        o.put("last_login", r.lastLoginTimestamp);
        o.put("in_deletion", r.isInAccountDeletion);
        o.put("mask_related_mobile", r.maskRelatedMobile);
        o.put("bind_status", r.bindStatus);
        o.put("bind_confirmed", r.bindConfirmed);
        o.put("url", r.url);
        return o;
    }

    private static AccountRecord fromJson(JSONObject o) {
        AccountRecord r = new AccountRecord();
        // optString with a null fallback keeps absent strings as null instead of turning them into
        // empty text.
        r.uid = o.optString("uid", null);
        r.userId = o.optString("user_id", null);
        r.accessToken = o.optString("token", null);
        // Absent booleans and numbers read back as false or 0.
        r.isLoggedIn = o.optBoolean("logged_in");
        r.type = o.optInt("type");
        r.loginType = o.optInt("login_type");
        r.clientUsername = o.optString("client_username", null);
        r.lastLoginTimestamp = o.optLong("last_login");
        r.isInAccountDeletion = o.optBoolean("in_deletion");
        r.maskRelatedMobile = o.optString("mask_related_mobile", null);
        r.bindStatus = o.optInt("bind_status");
        r.bindConfirmed = o.optBoolean("bind_confirmed");
        r.url = o.optString("url", null);
        return r;
    }
}
