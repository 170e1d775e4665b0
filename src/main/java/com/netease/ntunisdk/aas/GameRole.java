/*
 * Holds one player role's identifiers and its anti-addiction state, such as real-name status, auth
 * state and left time. createAASGameRole fills the identifiers and takes the udid and login
 * channel from the current AntiAddiction config.
 */
package com.netease.ntunisdk.aas;

import android.text.TextUtils;

public class GameRole {
    public String clientLoginSN;
    public String loginChannel;
    public String appChannel;
    public String sdkUid;
    public int aid;
    public String roleId;
    public int hostId;
    public String udid;
    public boolean isNeedAAS = true;
    public boolean realnameChecked = false;
    /**
     * isAuthenticated counts 0 and 3 as not authenticated.
     */
    public int authState = 0;
    /** Non-zero while the role is under its play-time limit, as its enter answer says. */
    public int aasType = 0;
    public String platform = "ad";
    public String username;
    public int pendingReason = -1;
    public long leftTime = -1;

    public static GameRole createAASGameRole(String loginSN, int aid, String sdkUid, String roleId, int hostId, String platform, String username) {
        AASConfig config = AntiAddiction.getInstance().getConfig();
        GameRole role = new GameRole();
        role.clientLoginSN = loginSN;
        role.sdkUid = sdkUid;
        role.aid = aid;
        role.roleId = roleId;
        role.hostId = hostId;
        role.udid = config.getUdid();
        role.realnameChecked = false;
        role.loginChannel = config.getLoginChannel();
        // A null or empty platform keeps the default.
        if (!TextUtils.isEmpty(platform)) {
            role.platform = platform;
        }
        role.username = username;
        role.isNeedAAS = true;
        return role;
    }

    public final boolean isAuthenticated() {
        // True once realnameChecked is set, or for any authState other than 0 or 3; e.g. authState
        // 3 without a check gives false, and authState 1 gives true.
        return this.realnameChecked || (this.authState != 0 && this.authState != 3);
    }
}
