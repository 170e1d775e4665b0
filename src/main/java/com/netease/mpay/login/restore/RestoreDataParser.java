/*
 * Static helpers for remembered accounts. parse builds ExLoginData from JSON. The helpers below
 * sort lists of ExLoginInfo newest first, strip guest entries and write them back to a JSON array.
 */
package com.netease.mpay.login.restore;

import com.netease.mpay.storage.consts.LoginTypes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The remembered-accounts data as JSON: {"guest_account": udid, "account_list": [ExLoginInfo..]}.
 */
public abstract class RestoreDataParser {
    public static ExLoginData parse(JSONObject json) {
        List infos = new ArrayList();
        JSONArray list = json.optJSONArray("account_list");
        // A missing account_list gives an empty list, and entries that are not objects are
        // skipped.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null) {
                infos.add(ExLoginInfo.fromJson(o));
            }
        }
        // An absent or JSON-null guest_account gives null rather than the string "null".
        return ExLoginData.create(json.isNull("guest_account") ? null : json.optString("guest_account", null), infos);
    }

    /** A new list, the latest login first. */
    public static List sortExLoginInfos(List infos) {
        List sorted = new ArrayList(infos);
        Collections.sort(sorted, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                // The arguments are reversed so the sort is descending: a timestamp of 200 comes
                // before one of 100.
                return Long.compare(((ExLoginInfo) b).lastLoginTimestamp, ((ExLoginInfo) a).lastLoginTimestamp);
            }
        });
        return sorted;
    }

    /** Drops the guest accounts from the list itself. */
    public static void removeGuestInfos(List infos) {
        // Removes through the iterator, which allows deletion while walking the list. The caller's
        // list is changed in place.
        for (Iterator it = infos.iterator(); it.hasNext(); ) {
            if (((ExLoginInfo) it.next()).type == LoginTypes.GUEST) {
                it.remove();
            }
        }
    }

    public static JSONArray toJsonArray(List infos) {
        JSONArray array = new JSONArray();
        for (Object info : infos) {
            array.put(((ExLoginInfo) info).toJson());
        }
        return array;
    }
}
