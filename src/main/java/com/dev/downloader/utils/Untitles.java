/*
 * Static helpers with no shared state: URL rewriting by region, null-tolerant checks on URL hosts
 * and strings, and rounding.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;

import java.net.URI;

/**
 * Small helpers: the download domain by region ("oversea": 0 mainland, 1 or 2 overseas), hosts
 * of URLs, header values and rounding.
 */
public class Untitles {
    private static final String DL_DOMAIN = "netease.com";
    /** The download domain of the overseas regions (oversea 1 or 2). */
    private static final String DL_DOMAIN_OVERSEA = "oversea.example";

    public static String getDlDomain(short oversea) {
        // Every nonzero oversea value gets the overseas domain.
        return 0 == oversea ? DL_DOMAIN : DL_DOMAIN_OVERSEA;
    }

    /** Moves a URL on the mainland download domain to the region's domain. */
    public static String getUrl(short oversea, String url) {
        // Replaces every occurrence of the mainland domain between a dot and a slash, so only a
        // host ending in that domain and followed by a slash changes; region 0 and null URLs come
        // back untouched.
        return 0 == oversea || url == null ? url : url.replace("." + DL_DOMAIN + "/", "." + getDlDomain(oversea) + "/");
    }

    public static String getUrl(BaseModel base, String url) {
        // A null model counts as region 0.
        return getUrl(base == null ? 0 : base.oversea, url);
    }

    public static String getUrl(boolean eb, String url) {
        // An eb value of true maps to region 2.
        return getUrl((short) (eb ? 2 : 0), url);
    }

    /** The host of a URL, or "" when it has none. */
    public static String simpleGetHostFromUrl(String url) {
        try {
            String host = new URI(url).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            // Malformed input, a null URL included, also gives "".
            return "";
        }
    }

    /** True when OkHttp accepts the text as a header value: printable ASCII or tab. */
    public static boolean checkHeaderValue(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters other than tab fail, and so do DEL and every non-ASCII char:
            // "a\tb" passes, "é" does not.
            if ((c <= '\u001f' && c != '\t') || c >= '\u007f') {
                return false;
            }
        }
        return true;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Rounds to 4 decimals: 0.123456 gives 0.1235. */
    public static double get4(double value) {
        return Math.round(value * 10000d) / 10000d;
    }
}
