/*
 * encrypt and decrypt both go through run, which builds a fresh Cipher on every call, so the class
 * holds no state and threads never share a cipher.
 */
package com.netease.mpay.widget;

import com.netease.mpay.Logger2;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with a 16, 24 or 32 byte key. Any failure, a null input or key
 * included, gives null.
 */
public abstract class AesCipher {
    public static byte[] encrypt(byte[] data, byte[] key) {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] decrypt(byte[] data, byte[] key) {
        return run(Cipher.DECRYPT_MODE, data, key);
    }

    private static byte[] run(int mode, byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            // Output of encryption is the data length rounded up to the next multiple of 16, e.g.
            // 20 bytes give 32 and 16 give 32. A wrong key on decryption usually fails the padding
            // check and ends in the catch as null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger2.logException(e);
            return null;
        }
    }
}
