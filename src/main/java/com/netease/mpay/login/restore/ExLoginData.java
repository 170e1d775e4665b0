/*
 * Keeps a guest identifier and a list of ExLoginInfo entries, along with an ExLoginConfig that
 * decides which of the two are retained. Values arrive through create or loadFrom. hasChanged then
 * compares new values only for the retained parts, and update stores the retained parts while
 * clearing the others. limitExLoginInfos prepares a list by sorting it, dropping guest entries
 * when the guest id is not kept, and capping its length; toJson writes both values out. Until
 * loadFrom or setLoginConfig supplies a config, the all-false default makes hasChanged return
 * false and update discard both values.
 */
package com.netease.mpay.login.restore;

import android.text.TextUtils;

import com.netease.mpay.Logger2;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.storage.module.LoginRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExLoginData {

    public String guestUdid;
    public List exLoginInfos = new ArrayList<>();
    private ExLoginConfig loginConfig = new ExLoginConfig();

    public static class ExLoginConfig {

        public boolean keepGuestUdid = false;
        public boolean keepExLoginInfos = false;
        public int maxExLoginInfos = 0;

        public ExLoginConfig() {
        }

        public ExLoginConfig(AccountModule accountModule) {
            keepGuestUdid = accountModule.keepGuestUdid;
            keepExLoginInfos = accountModule.keepExLoginInfos;
            maxExLoginInfos = accountModule.maxExLoginInfos;
        }
    }


    public static ExLoginData create(String guestUDID, List exLoginInfos) {
        return new ExLoginData(guestUDID, exLoginInfos);
    }

    /**
     * Each retained part is checked and the results are ORed, so one difference is enough.
     * Example: with only keepGuestUdid set, the same udid and a different list returns false.
     */
    public boolean hasChanged(String guestUdid, List exLoginInfos) {
        boolean result = false;
        if (loginConfig.keepGuestUdid) {
            result |= !TextUtils.equals(this.guestUdid, guestUdid);
        }
        if (loginConfig.keepExLoginInfos) {
            result |= listChanged(this.exLoginInfos, exLoginInfos);
        }
        return result;
    }

    public void update(String guestUdid, List exLoginInfos) {
        if (loginConfig.keepGuestUdid) {
            this.guestUdid = guestUdid;
        } else {
            this.guestUdid = null;
        }
        if (loginConfig.keepExLoginInfos) {
            this.exLoginInfos = exLoginInfos;
        } else {
            // Empties the list object currently held, which may be the same object given to
            // create, loadFrom or an earlier update.
            this.exLoginInfos.clear();
        }
    }

    @Override
    public String toString() {
        return "ExLoginData{" +
                ", mGuestUDID='" + guestUdid + '\'' +
                ", mExLoginInfos=" + exLoginInfos +
                '}';
    }

    /**
     * Replaces the config as well as both values, and holds the record's list object itself rather
     * than a copy.
     */
    public void loadFrom(LoginRecord oldLoginRecord, ExLoginConfig exLoginConfig) {
        guestUdid = oldLoginRecord.guestUdid;
        loginConfig = exLoginConfig;
        exLoginInfos = oldLoginRecord.exLoginInfos;
    }

    private ExLoginData(String guestUdid, List exLoginInfos) {
        this.guestUdid = guestUdid;
        this.exLoginInfos = exLoginInfos;
    }

    // Sorts the infos and caps the list at maxExLoginInfos (empty if not positive).
    public List limitExLoginInfos(List exLoginInfos) {
        List sortedExLoginInfos = RestoreDataParser.sortExLoginInfos(exLoginInfos);
        // Guest entries are removed before the cap is applied, so they never take one of the
        // maxExLoginInfos slots.
        if (!this.loginConfig.keepGuestUdid) {
            RestoreDataParser.removeGuestInfos(sortedExLoginInfos);
        }
        int length = this.loginConfig.maxExLoginInfos;
        // Example: max 3 with 5 sorted entries gives subList(0, 3); a max of 0 or below gives an
        // empty view of the sorted list.
        return sortedExLoginInfos.subList(0, length > 0 ? Math.min(length, sortedExLoginInfos.size()) : 0);
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("guest_account", guestUdid);
            result.put("account_list", RestoreDataParser.toJsonArray(exLoginInfos));
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        Logger2.d("ExLoginData: toJson:" + result.toString());
        return result;
    }

    /**
     * Entries are compared by position, so the same entries in another order count as a change;
     * elements must be ExLoginInfo or the casts throw.
     */
    private static boolean listChanged(List oldExLoginInfos, List newExLoginInfos) {
        if (oldExLoginInfos.size() != newExLoginInfos.size()) {
            return true;
        }
        for (int i = 0; i < oldExLoginInfos.size(); i++) {
            ExLoginInfo oldExLoginInfo = (ExLoginInfo) oldExLoginInfos.get(i);
            ExLoginInfo newExLoginInfo = (ExLoginInfo) newExLoginInfos.get(i);
            if (oldExLoginInfo.equals(newExLoginInfo)) {
                continue;
            }
            Logger2.d("ExLoginData: hasChanged: " + oldExLoginInfo + " != " + newExLoginInfo);
            return true;
        }
        return false;
    }

    public void setLoginConfig(ExLoginConfig loginConfig) {
        this.loginConfig = loginConfig;
    }
}
