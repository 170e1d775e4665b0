/*
 * Immutable result built only by this package and returned by EncryptionHelper.decryptResponse:
 * whether the body was decrypted, and the text to use in either case.
 */
package com.netease.mpay.widget.encryption;

public class DecryptResult {
    private final boolean decrypted;
    private final String content;

    DecryptResult(boolean decrypted, String content) {
        this.decrypted = decrypted;
        this.content = content;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    public String getContent() {
        return content;
    }
}
