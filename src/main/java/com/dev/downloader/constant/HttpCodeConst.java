/*
 * Each Extras constant stores its code as a short. Every value from 900 to 908 fits, so the cast
 * in the constructor loses nothing, and these codes can share a field with real HTTP statuses.
 */
package com.dev.downloader.constant;

/**
 * HTTP status codes are kept as they come; Extras are the codes for failures that have no HTTP
 * status (all above 900, so they never clash with one).
 */
public class HttpCodeConst {
    public enum Extras {
        Unknown(900),
        BadContent(901),
        ConnectFail(902),
        ConnectLost(903),
        DnsFailed(904),
        NetworkLost(905),
        SocketTimeout(906),
        SslError(907),
        SslErrorWhenDiffTime(908);

        public final short code;

        Extras(int code) {
            this.code = (short) code;
        }
    }
}
