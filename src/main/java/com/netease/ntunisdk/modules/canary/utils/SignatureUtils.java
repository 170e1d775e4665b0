/*
 * Computes request signatures. getSignSrc builds the string to sign from the upper-cased method,
 * the URL's path with its query, and the given params. hmacSHA256Signature keys HMAC-SHA256 with
 * sKey over that string, and byteArrayToHex renders the digest as lowercase hex.
 */
package com.netease.ntunisdk.modules.canary.utils;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtils {

    private static final String TAG = "SignatureUtils";

    private static String byteArrayToHex(byte[] bytes) {
        char[] hexDigits = {
            '0', '1', '2', '3', '4', '5',
            '6', '7', '8','9', 'a', 'b',
            'c', 'd', 'e', 'f'
        };
        char[] resultCharArray = new char[bytes.length * 2];
        int index = 0;
        for (byte b : bytes) {
            // The 0xf mask after the shift keeps only the high nibble, even for negative bytes, so
            // each byte maps to exactly two characters.
            resultCharArray[index++] = hexDigits[b>>>4 & 0xf];
            resultCharArray[index++] = hexDigits[b& 0xf];
        }
        return new String(resultCharArray);
    }

    public static String getSignSrc(String method, String requestUrl, String params) {

        String path = "";
        requestUrl = requestUrl.replace("://", "");
        if (-1 != requestUrl.indexOf("/")) {
            path = requestUrl.substring(requestUrl.indexOf("/"));
        }
        LogHelper.d(TAG, "pathQs:" + path);
        // Locale.ROOT keeps upper-casing independent of the device locale, where for example a
        // Turkish locale would not map i to I.
        return method.toUpperCase(Locale.ROOT) + path + params;
    }

    /**
     * Lowercase hex of HMAC-SHA256(sKey, getSignSrc(method, requestUrl, body)).
     */
    public static String hmacSHA256Signature(String requestUrl, String method, String body, String sKey)
            throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is taken as UTF-8 bytes; a null sKey, method or requestUrl throws
        // NullPointerException before any signing.
        mac.init(new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return byteArrayToHex(mac.doFinal(getSignSrc(method, requestUrl, body).getBytes(StandardCharsets.UTF_8)));
    }
}
