/*
 * Stand-in for a third-party PCDN library (not part of this project, served by no registry). It
 * has the calls the downloader makes and leaves PCDN off: INIT fails, so the downloader never
 * rewrites a URL, and a URL passes through unchanged.
 */
package com.onething.xyvod;

public class XYVodSDK {
    public static int INIT(String guid, String cachePath, boolean debug, int flags) {
        return -1;
    }

    public static void SET_LOG_ENABLE(int level) {
    }

    public static void SET_TOKEN_ID(String tokenId) {
    }

    public static void NETWORK_CHANGED() {
    }

    public static boolean IF_XYVOD_URL(String url) {
        return false;
    }

    public static String URL_REWRITE(String url, int videoClass) {
        return url;
    }

    public static String GET_VERSION() {
        return "";
    }

    public static void SET_LONG_VALUE(Object key, int what, long value) {
    }
}
