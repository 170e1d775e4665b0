/*
 * Subclasses supply the headers, the method, the body and the parsing, and fetch runs the whole
 * exchange, blocking on the calling thread. It builds the headers, serializes the body for a POST,
 * signs if required, and opens the connection through the resolved DNS address if one was set. It
 * then sends the request, checks the status and hands the read bytes to parseResponse. An
 * IOException becomes ApiCallException -1 and a status other than 200 becomes ApiCallException
 * with that status. The connection is always disconnected.
 */
package com.netease.ntunisdk.aas.net;

import android.text.TextUtils;

import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.ConstTable;
import com.netease.ntunisdk.aas.JFGasSignHandler;
import com.netease.ntunisdk.aas.wigdet.AasLog;
import com.netease.ntunisdk.core.model.ApiCallException;
import com.netease.ntunisdk.core.model.ApiError;
import com.netease.ntunisdk.core.network.ResolveDnsResult;
import com.netease.ntunisdk.core.network.UrlMethod;
import com.netease.ntunisdk.core.network.UrlResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One call to the anti-addiction server at hostPrefix + apiSuffix. A POST sends createJSONData()
 * as its body; a request that needs the JF gas signature is signed by the module's sign handler
 * over that body. Any failure to get a 200 answer with a body throws ApiCallException.
 */
public abstract class AasBaseRequest {
    /**
     * Used for both the connect and the read timeout, so each of the two may wait up to 10 seconds
     * before an IOException.
     */
    public static final int TIMEOUT_MS = 10000;

    public final String hostPrefix;
    public final String apiSuffix;
    /**
     * When set before fetch, its url replaces getUrl() and it gets to wrap the new connection.
     */
    public ResolveDnsResult resolveDnsResult;

    public AasBaseRequest(String hostPrefix, String apiSuffix) {
        this.hostPrefix = hostPrefix;
        this.apiSuffix = apiSuffix;
    }

    public abstract HashMap createHeaders();

    public abstract UrlMethod getMethod();

    public abstract Object parseResponse(UrlResponse urlResponse);

    /**
     * The body of a POST; a GET carries its parameters in apiSuffix.
     */
    public JSONObject createJSONData() {
        return null;
    }

    public boolean isJfGasSignRequired() {
        return false;
    }

    public String getUrl() {
        // A null prefix leaves only the suffix, e.g. "/check_enter", which new URL then turns into
        // an IOException and so into code -1.
        return (hostPrefix == null ? "" : hostPrefix) + apiSuffix;
    }

    public void setResolveDnsResult(ResolveDnsResult resolveDnsResult) {
        this.resolveDnsResult = resolveDnsResult;
    }

    public void putCommonHeaders(HashMap headers) {
        // Every request carries this User-Agent; the game id header is left out when the id is
        // null or empty.
        headers.put("User-Agent", "AAS/" + ConstTable.SDK_VERSION);
        String gameId = AntiAddiction.getInstance().getGameId();
        if (!TextUtils.isEmpty(gameId)) {
            headers.put("X-AAS-Game-Id", gameId);
        }
    }

    public void checkResponse(UrlResponse urlResponse) {
        // Subclasses call this from parseResponse. A null response, null content or zero bytes all
        // give code -2, which is apart from -1 for I/O errors and the HTTP status for answers
        // other than 200.
        if (urlResponse == null || urlResponse.content == null || urlResponse.content.length == 0) {
            throw new ApiCallException(-2, new ApiError(-2, "empty response from " + getUrl()));
        }
    }

    public Object fetch() {
        HttpURLConnection connection = null;
        try {
            HashMap<String, String> headers = createHeaders();
            String body = null;
            if (getMethod() == UrlMethod.POST) {
                JSONObject data = createJSONData();
                // A POST always has a body: a null createJSONData becomes an empty string, and the
                // request is then sent with a length of 0.
                body = data == null ? "" : data.toString();
            }
            // Signing comes after the body is final and before the headers are copied to the
            // connection, because the handler writes into this same header map.
            if (isJfGasSignRequired()) {
                sign(headers, body);
            }
            String url = resolveDnsResult != null ? resolveDnsResult.url : getUrl();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (resolveDnsResult != null) {
                resolveDnsResult.wrap(connection);
            }
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(getMethod().name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A GET leaves body null and so never opens the output stream.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                // The length is the UTF-8 byte count, not the char count; e.g. a body of one
                // Chinese character is 3 bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            AasLog.logger.d(AasLog.formatLog("AAS-Net", getMethod() + " " + url + " status=" + status));
            // Any other status, e.g. 204 or 404, throws here with the reason phrase, and the body
            // is never read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiCallException(status, new ApiError(status, connection.getResponseMessage()));
            }
            try (InputStream in = connection.getInputStream()) {
                // parseResponse runs inside this try, so its ApiCallException passes through
                // unchanged and the stream still gets closed.
                return parseResponse(new UrlResponse(readAll(in)));
            }
        } catch (IOException e) {
            // Timeouts, malformed URLs and connection failures all end here as code -1 with the
            // exception's text.
            throw new ApiCallException(-1, new ApiError(-1, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sign(HashMap<String, String> headers, String body) {
        JFGasSignHandler handler = AntiAddiction.getInstance().getJFGasSignHandler();
        // A missing handler and a refused signature are handled alike: a warning is logged and the
        // request is still sent without the signature.
        if (handler == null || !handler.addJFGasSign(headers, AntiAddiction.getInstance().getGameId(), apiSuffix, body)) {
            AasLog.logger.w(AasLog.formatLog("AAS-Net", "addJFGasSign failed url=" + getUrl()));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1 at the end of the stream; 4096 bytes is only the chunk size,
        // not a limit.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
