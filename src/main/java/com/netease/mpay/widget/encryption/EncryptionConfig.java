/*
 * Decides whether traffic is encrypted, and supplies the AES key that every EncryptionHelper call
 * uses.
 */
package com.netease.mpay.widget.encryption;

import android.text.TextUtils;

import com.netease.mpay.AppContext;
import com.netease.mpay.widget.ByteStringConverter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Traffic to the server is encrypted with a key that both sides derive from the game's app key
 * (the first 16 bytes of its SHA-256); without an app key it goes in plain text.
 */
public abstract class EncryptionConfig {
    public static boolean isEnabled() {
        // key() reads appInfo.appKey directly, so callers need this to be true before asking for a
        // key.
        return AppContext.appInfo != null && !TextUtils.isEmpty(AppContext.appInfo.appKey);
    }

    static byte[] key() {
        byte[] digest = ByteStringConverter.digest(AppContext.appInfo.appKey.getBytes(StandardCharsets.UTF_8));
        // Arrays.copyOf keeps the first 16 bytes of the digest, giving a 128-bit AES key; the
        // digest is recomputed on every call.
        return Arrays.copyOf(digest, 16);
    }
}
