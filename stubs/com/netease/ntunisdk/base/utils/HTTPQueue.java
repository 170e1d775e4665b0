/* Stand-in for the plug-in host framework (not part of this project): named HTTP request queues. */
package com.netease.ntunisdk.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HTTPQueue {
    private static final Map<String, HTTPQueue> QUEUES = new HashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static class QueueItem {
        public String method = "GET";
        public String url;
        public boolean bSync;
        public int leftRetry;
        public HTTPCallback callback;
        String body;
        HashMap<String, String> headers = new HashMap<>();

        public void setBody(String body) {
            this.body = body;
        }

        public void setHeaders(HashMap<String, String> headers) {
            this.headers = headers == null ? new HashMap<String, String>() : headers;
        }
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue queue = QUEUES.get(name);
        if (queue == null) {
            queue = new HTTPQueue();
            QUEUES.put(name, queue);
        }
        return queue;
    }

    /** Items of one queue run one after another on its worker thread; failures are retried leftRetry times. */
    public void addItem(final QueueItem item) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String[] answer = request(item);
                while (answer == null && item.leftRetry-- > 0) {
                    answer = request(item);
                }
                if (item.callback != null) {
                    item.callback.processResult(answer == null ? "" : answer[0], answer == null ? "-1" : answer[1]);
                }
            }
        });
    }

    private static String[] request(QueueItem item) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(item.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(item.method);
            for (Map.Entry<String, String> h : item.headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            if (item.body != null && !"GET".equals(item.method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(item.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
                in.close();
            }
            return new String[]{bytes.toString("UTF-8"), String.valueOf(code)};
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
