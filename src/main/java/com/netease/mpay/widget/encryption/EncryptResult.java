/*
 * Immutable result of EncryptionHelper.encryptPost or encryptGet. It holds the headers to send,
 * the url (rewritten for a GET), the body (encrypted for a POST, otherwise null) and whether
 * encryption took place.
 */
package com.netease.mpay.widget.encryption;

import java.util.Map;

public class EncryptResult {
    private final boolean encrypted;
    private final Map<String, String> headers;
    private final String url;
    private final byte[] body;

    EncryptResult(boolean encrypted, Map<String, String> headers, String url, byte[] body) {
        this.encrypted = encrypted;
        this.headers = headers;
        this.url = url;
        this.body = body;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }
}
