/*
 * Holds a verified mobile answer. RoleDetail, a role name with its last login time, is shared by
 * the role info, the mobile or email account and each related account.
 */
package com.netease.mpay.server.response;

import java.util.ArrayList;

/**
 * A verified mobile login: the ticket to log in with, and what the server knows of the number.
 */
public class VerifySmsResponse {
    public String ticket;
    public String guideText;
    public RoleInfo roleInfo;
    public MobileEmailAccount mobileEmailAccount;
    /**
     * This is a raw list, so this class doesn't fix the type of its items.
     */
    public ArrayList relatedAccounts;

    public static class RoleInfo {
        public RoleDetail roleDetail;
    }

    public static class MobileEmailAccount {
        public String username;
        public int loginType;
        public RoleDetail roleDetail;
    }

    public static class RoleDetail {
        public String roleName;
        public String lastLoginTime;
    }

    public static class RelatedAccount {
        public String username;
        public int loginType;
        public String relationId;
        public RoleDetail roleDetail;
    }
}
