/*
 * Wraps another NetworkAdapter so that, while EncryptionConfig reports encryption as enabled, each
 * outgoing request is passed through EncryptionHelper before it is sent and each response body is
 * passed through it afterwards. execute runs encryptRequest, hands the rebuilt request to the
 * wrapped adapter, then runs decryptResponse with the caller's original URL. Both transform steps
 * catch any exception and return their input unchanged, so a failed encryption sends plaintext and
 * a failed decryption returns the raw response. Transport errors from the wrapped adapter still
 * propagate to the caller.
 */
package com.netease.mpay.net.adapter;

import com.netease.mpay.Logger2;
import com.netease.mpay.net.NetworkAdapter;
import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;
import com.netease.mpay.widget.encryption.DecryptResult;
import com.netease.mpay.widget.encryption.EncryptResult;
import com.netease.mpay.widget.encryption.EncryptionConfig;
import com.netease.mpay.widget.encryption.EncryptionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 加密网络适配器装饰器
 * 在现有适配器基础上添加加密和解密功能
 */
public class EncryptingNetworkAdapter implements NetworkAdapter {
    private final NetworkAdapter wrappedAdapter;

    public EncryptingNetworkAdapter(NetworkAdapter wrappedAdapter) {
        // Rejecting null here lets every later call delegate without a null check.
        if (wrappedAdapter == null) {
            throw new IllegalArgumentException("wrappedAdapter cannot be null");
        }
        this.wrappedAdapter = wrappedAdapter;
    }

    @Override
    public NetworkResponse execute(NetworkRequest2 request) throws NetworkException {
        // The flag is read on every call, so changing the config affects the next request without
        // rebuilding the adapter.
        if (!EncryptionConfig.isEnabled()) {
            return wrappedAdapter.execute(request);
        }

        NetworkRequest2 encryptedRequest = encryptRequest(request);

        NetworkResponse response = wrappedAdapter.execute(encryptedRequest);

        // The pre-encryption URL is passed because the request that was actually sent may carry a
        // different URL taken from the encryption result.
        return decryptResponse(response, request.getUrl());
    }

    @Override
    public String getName() {
        return "Encrypting[" + wrappedAdapter.getName() + "]";
    }

    private NetworkRequest2 encryptRequest(NetworkRequest2 request) {
        try {
            EncryptResult result;

            if (request.isPost()) {
                // This lookup uses the exact key "Content-Type"; a key in any other case yields
                // null, and then the form-urlencoded default is used.
                String contentType = (String) request.getHeaders().get("Content-Type");
                if (contentType == null) {
                    contentType = "application/x-www-form-urlencoded";
                }
                result = EncryptionHelper.encryptPost(request.getUrl(), request.getBody(),contentType);
            } else {
                result = EncryptionHelper.encryptGet(request.getUrl(), null);
            }

            // When nothing was encrypted and no extra headers came back, the original request
            // object is reused without a rebuild. Any exception thrown in this block, including
            // one from the helper, also falls back to the original request.
            if (!result.isEncrypted() && result.getHeaders().isEmpty()) {
                return request;
            }

            return buildEncryptedRequest(request, result);
        } catch (Exception e) {
            Logger2.error("EncryptingNetworkAdapter: Encrypt request failed, fallback to plaintext: " + e.getMessage());
            return request;
        }
    }

    private NetworkRequest2 buildEncryptedRequest(NetworkRequest2 original, EncryptResult result) {
        // The original headers are copied first and the helper's headers are put over them, so a
        // header the helper also returns, such as Content-Type, replaces the caller's value.
        Map<String, String> newHeaders = new HashMap<>(original.getHeaders());
        if (result.getHeaders() != null) {
            newHeaders.putAll(result.getHeaders());
        }

        NetworkRequest2.NetworkRequestBuilder builder;
        if (original.isPost()) {
            builder = NetworkRequest2.post(result.getUrl());
            // If the helper returned no body, the original body is kept, so a URL-only or
            // header-only transformation still sends the payload.
            byte[] body = result.getBody() != null ? result.getBody() : original.getBody();
            builder.setBody(body);
        } else {
            builder = NetworkRequest2.get(result.getUrl());
        }

        // The caller's connection and socket timeouts are copied so the rebuilt request keeps the
        // same limits.
        return builder
                .setHeaders(newHeaders)
                .setConnectionTimeout(original.getConnectionTimeoutMs())
                .setSocketTimeout(original.getSocketTimeoutMs())
                .build();
    }

    private NetworkResponse decryptResponse(NetworkResponse response, String originalUrl) {
        try {
            String body = response.getBodyText();
            // There is nothing to decrypt in a null or empty body, so the response is returned
            // untouched.
            if (body == null || body.isEmpty()) {
                return response;
            }

            String contentType = null;
            Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                // findContentType matches the header name case-insensitively, unlike the exact-key
                // lookup used for requests.
                contentType = findContentType(headers);
            }

            DecryptResult result = EncryptionHelper.decryptResponse(body, response.getHeaders(),contentType, originalUrl);

            // If the helper did not decrypt, the original response is returned unchanged,
            // including its status and headers.
            if (!result.isDecrypted()) {
                return response;
            }

            return rebuildResponse(response, result);
        } catch (Exception e) {
            Logger2.error("EncryptingNetworkAdapter: Decrypt response failed, fallback to original: " + e.getMessage());
            return response;
        }
    }

    private NetworkResponse rebuildResponse(NetworkResponse original, DecryptResult result) {
        byte[] newBody;
        try {
            String content = result.getContent();
            // The decrypted text is re-encoded as UTF-8. A null content gives a null body rather
            // than an empty one.
            newBody = content != null ? content.getBytes("UTF-8") : null;
        } catch (Exception e) {
            Logger2.error("EncryptingNetworkAdapter: Failed to encode decrypted content: " + e.getMessage());
            return original;
        }

        // Only the body is replaced. Status code, headers and network time are carried over from
        // the original response.
        return new NetworkResponse.NetworkResponseBuilder(original.getStatusCode())
                .setBody(newBody)
                .setHeaders(original.getHeaders())
                .setNetworkTimeMs(original.getNetworkTimeMs())
                .build();
    }

    private String findContentType(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // The first matching key wins. If both "content-type" and "Content-Type" are present,
            // the map's iteration order decides which value is returned.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Content-Type")) {
                return entry.getValue();
            }
        }
        return null;
    }
}
