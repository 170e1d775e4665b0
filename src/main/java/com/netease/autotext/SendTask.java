/*
 * Runs HTTP requests on one shared background thread and passes each response body to its callback
 * on that thread. send only queues the work; request opens the connection, writes the body when
 * there is one, and reads the success or error stream as UTF-8 text. Every failure becomes an
 * empty string, so a callback cannot tell an error from an empty body.
 */
package com.netease.autotext;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one HTTP request off the calling thread and hands the response body to the callback on
 * that worker thread ("" when the request fails).
 */
class SendTask {
    private static final String TAG = "SendTask";
    private static final int TIMEOUT_MS = 5000;
    /**
     * With a single thread, queued requests run one at a time in the order they were sent, so a
     * slow one delays the rest.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    interface Callback {
        void ProcessResult(String result);
    }

    static void send(final String url, final String body, final String method, final Callback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                String result = request(url, body, method);
                // A null callback still runs the request; its result is discarded.
                if (callback != null) {
                    callback.ProcessResult(result);
                }
            }
        });
    }

    private static String request(String url, String body, String method) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 5 seconds, so one attempt can take about 10 seconds before
            // it gives up.
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            // A null or empty body opens no output stream.
            if (body != null && !body.isEmpty()) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            // For status 400 and above the error body is read; it may be null, which yields "".
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream is = in) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, method + " " + url + ": " + e);
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
