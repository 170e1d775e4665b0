/*
 * Turns a list of Param items into one URL-encoded string of "name=value" pairs joined by '&',
 * with the charset chosen by the caller or fixed to UTF-8.
 */
package com.netease.mpay.net.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Parameters as "a=1&b=2", names and values URL-encoded; a null value is sent as empty.
 */
public abstract class UrlParamsUtil {
    public static String toFormBody(ArrayList params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        // Each item is cast to Param, so any other kind of item throws ClassCastException. For
        // example, a="1 2" and b=null give "a=1+2&b=", and an empty list gives "".
        for (Object o : params) {
            Param p = (Param) o;
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getName(), charset)).append('=');
            if (p.getValue() != null) {
                sb.append(URLEncoder.encode(p.getValue(), charset));
            }
        }
        return sb.toString();
    }

    public static String toQueryString(ArrayList params) {
        try {
            // UTF-8 is always supported, so the checked exception can only be rewrapped here and
            // never actually occurs.
            return toFormBody(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
