/*
 * Turns outgoing requests into the encrypted wire form and decodes encrypted answers, all with
 * EncryptionConfig.key(), so EncryptionConfig.isEnabled() must be true first. A caller sends what
 * the EncryptResult holds (headers, url, body), then passes the answer's body and headers to
 * decryptResponse.
 */
package com.netease.mpay.widget.encryption;

import com.netease.mpay.widget.AesCipher;
import com.netease.mpay.widget.ByteStringConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The wire format: an encrypted request carries the header "X-Mpay-Encrypt: 1", which also asks
 * the server to encrypt its answer. A POST body becomes Base64(AES(body)) with the original content
 * type in "X-Mpay-Content-Type"; a GET query becomes the single parameter data=Base64(AES(query)).
 * An answer with the same header has a Base64(AES(text)) body.
 */
public abstract class EncryptionHelper {
    public static final String HEADER_ENCRYPT = "X-Mpay-Encrypt";
    public static final String HEADER_CONTENT_TYPE = "X-Mpay-Content-Type";

    public static EncryptResult encryptPost(String url, byte[] body, String contentType) {
        Map<String, String> headers = new HashMap<>();
        headers.put(HEADER_ENCRYPT, "1");
        // With no body the encrypt header is still sent, so the answer can still come back
        // encrypted, but encrypted is false and the body stays null.
        if (body == null) {
            return new EncryptResult(false, headers, url, null);
        }
        // The real content type moves to its own header because the body that goes out is now
        // text.
        headers.put(HEADER_CONTENT_TYPE, contentType);
        headers.put("Content-Type", "text/plain");
        byte[] encrypted = ByteStringConverter.encode(AesCipher.encrypt(body, EncryptionConfig.key()))
                .getBytes(StandardCharsets.UTF_8);
        return new EncryptResult(true, headers, url, encrypted);
    }

    public static EncryptResult encryptGet(String url, Map<String, String> extraHeaders) throws UnsupportedEncodingException {
        Map<String, String> headers = new HashMap<>();
        if (extraHeaders != null) {
            headers.putAll(extraHeaders);
        }
        // Put after the caller's extra headers, so any value they gave for this header is replaced
        // with 1.
        headers.put(HEADER_ENCRYPT, "1");
        int q = url.indexOf('?');
        // A url with no '?', or one that ends in '?', has no query to encrypt: it goes out
        // unchanged, with encrypted set to false.
        if (q < 0 || q == url.length() - 1) {
            return new EncryptResult(false, headers, url, null);
        }
        byte[] query = url.substring(q + 1).getBytes(StandardCharsets.UTF_8);
        String data = ByteStringConverter.encode(AesCipher.encrypt(query, EncryptionConfig.key()));
        // Everything after the first '?' is encrypted, including any fragment. For example,
        // /p?a=1&b=2 becomes /p?data= followed by the URL-encoded cipher text of a=1&b=2.
        return new EncryptResult(true, headers, url.substring(0, q) + "?data=" + URLEncoder.encode(data, "UTF-8"), null);
    }

    /**
     * Not decrypted (the body is left as it is) when the answer lacks the header; a body that does
     * not decrypt throws.
     */
    public static DecryptResult decryptResponse(String body, Map headers, String contentType, String url) {
        boolean encrypted = false;
        if (headers != null) {
            // Keys are compared by toString() and case-insensitively, because a raw Map is taken;
            // the value must equal the String "1".
            for (Object k : headers.keySet()) {
                if (k != null && HEADER_ENCRYPT.equalsIgnoreCase(k.toString()) && "1".equals(headers.get(k))) {
                    encrypted = true;
                }
            }
        }
        if (!encrypted) {
            return new DecryptResult(false, body);
        }
        // Whitespace around the body, such as a trailing newline, is trimmed before it is decoded.
        byte[] plain = AesCipher.decrypt(ByteStringConverter.decode(body.trim()), EncryptionConfig.key());
        if (plain == null) {
            throw new IllegalStateException("undecryptable answer from " + url);
        }
        return new DecryptResult(true, new String(plain, StandardCharsets.UTF_8));
    }
}
