/*
 * Turns a string into the Base64 text of a fresh random IV followed by the AES-GCM ciphertext and
 * tag, all under the shared KEY. Callers get "" instead of an exception, whatever goes wrong.
 */
package com.netease.ntunisdk.unifix.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the client's IP for the update server's requests and reports ("encrypted_ip").
 * AES-128-GCM under KEY with a fresh 12-byte IV; the text sent is Base64 (NO_WRAP) of IV, then
 * ciphertext with its 16-byte tag. The server decrypts with the same key.
 */
public class CipherUtil {
    public static final String TAG = "CipherUtil";
    /** The key that the client and the update server share (16 bytes, AES-128). */
    static final byte[] KEY = "unifix-ip-key-01".getBytes(StandardCharsets.US_ASCII);

    /** The encrypted text, or "" for an empty input or on failure (the callers then send it plain). */
    public static String encrypt(String plain) {
        // Null and "" both return "" before any cipher work, the same value a failure gives.
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            // A new random IV on each call means the same input never gives the same text twice.
            // The IV travels in the clear as the first 12 bytes of the output.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            // With a 128-bit tag, doFinal returns the ciphertext followed by the 16-byte tag. For
            // example, an 8-byte input gives 24 bytes here, 36 bytes with the IV, and 48 Base64
            // characters.
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Throwable t) {
            UniFixLog.error(TAG, "encrypt -> " + t);
            return "";
        }
    }
}
