/*
 * Fetches a URL with a blocking GET and returns the body as UTF-8 text. Callers run it off the
 * main thread, as UniH5PayActivity does.
 */
package com.netease.ntunisdk.paylib.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the payment library.
 */
public class PaymentHttpClient {

    /**
     * Applied to both connect and read, in ms, so a silent server fails after 15 s in either
     * phase.
     */
    private static final int TIMEOUT = 15000;

    /** The body of a GET; an HTTP error status is an IOException. */
    public String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            // Checked before reading, because getInputStream throws for error codes; this gives a
            // short message such as "HTTP 404".
            if (code >= 400) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
