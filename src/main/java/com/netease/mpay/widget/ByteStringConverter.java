/*
 * Static helpers that turn bytes into text: Base64 to store or send them, SHA-256 for fingerprints
 * and hex to show them. Each answers null input or failure with null or an empty string instead of
 * throwing.
 */
package com.netease.mpay.widget;

import android.util.Base64;

import com.netease.mpay.Logger2;

import java.security.MessageDigest;

/**
 * Bytes to text and back: encode/decode are Base64 without line breaks, digest is SHA-256 and
 * toHexString gives lower-case hex.
 */
public abstract class ByteStringConverter {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the output on one line, so a 3-byte input gives exactly 4 characters.
        return data == null ? null : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Null for null or text that is not Base64. */
    public static byte[] decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad characters or padding, which
            // the catch turns into null.
            return Base64.decode(text, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            Logger2.logException(e);
            return null;
        }
    }

    public static byte[] digest(byte[] data) {
        try {
            // Always 32 bytes on success; a null input throws inside digest and comes back as
            // null.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }

    /** Empty for null. */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Two digits per byte, high nibble first; the 0xf mask drops the sign, so -1 becomes
            // "ff" and 10 becomes "0a".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
