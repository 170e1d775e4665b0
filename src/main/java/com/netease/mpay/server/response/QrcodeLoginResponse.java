/*
 * Holds a QR login's poll result, where loginInfo carries the exchange code, the source client
 * type and the login channel.
 */
package com.netease.mpay.server.response;

/**
 * A QR login code's state: 0 waiting, 1 scanned, 2 confirmed (then loginInfo holds the code to
 * exchange for the login).
 */
public class QrcodeLoginResponse {
    public int status;
    public LoginInfo loginInfo;

    public static class LoginInfo {
        public String code;
        public int srcClientType;
        public String loginChannel;

        /**
         * The values are kept as given.
         */
        public LoginInfo(String code, int srcClientType, String loginChannel) {
            this.code = code;
            this.srcClientType = srcClientType;
            this.loginChannel = loginChannel;
        }
    }
}
