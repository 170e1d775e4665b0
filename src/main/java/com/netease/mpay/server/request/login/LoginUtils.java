/*
 * Holds what the login requests share: the fixed list of optional user fields and the account a
 * login binds to.
 */
package com.netease.mpay.server.request.login;

/**
 * What the login requests share: the account a login binds to and the optional user fields asked
 * for.
 */
public abstract class LoginUtils {
    /** The optional user fields this client reads from a login answer (opt_fields). */
    public static String optFields() {
        // These names match the optional fields that LoginSuccessResponse.parse reads: account,
        // login_type and mask_related_mobile.
        return "account,login_type,mask_related_mobile";
    }

    /** The logged-in account that a new login is bound to. */
    public static class LoginBindInfo {
        public String bindUserId;
        public String bindToken;

        /**
         * Both values are kept as given, with no checks.
         */
        public LoginBindInfo(String bindUserId, String bindToken) {
            this.bindUserId = bindUserId;
            this.bindToken = bindToken;
        }
    }
}
