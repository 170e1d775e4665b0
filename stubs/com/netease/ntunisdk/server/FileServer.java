/*
 * Stand-in for the download servers (CDN, config and report servers; not part of this project),
 * on 127.0.0.1. It serves the files of a folder:
 *   GET, HEAD /<path>  the file, with Content-Length and an ETag (its MD5); one Range ("bytes=a-b",
 *                      "a-" or "-n") gives 206, or 416 past the end; If-None-Match with the ETag
 *                      gives 304; a missing file 404.
 *   POST /<path>       appends the body and a newline to the file (reports); 200.
 * Each answer is noted in log() as "METHOD /path status" before it is sent.
 */
package com.netease.ntunisdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    static {
        // small answers go out at once instead of waiting for the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
    }

    private final HttpServer server;
    private final File root;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    /** Serves root on 127.0.0.1:port (0: any free port). */
    public FileServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "file-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        File file = new File(root, ex.getRequestURI().getPath());
        try {
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                send(ex, 403, null, 0, 0);
            } else if ("POST".equals(method)) {
                try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(file, true)) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    body.write('\n');
                    body.writeTo(out);
                }
                send(ex, 200, null, 0, 0);
            } else if (!file.isFile()) {
                send(ex, 404, null, 0, 0);
            } else {
                serve(ex, file, "HEAD".equals(method));
            }
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex, File file, boolean head) throws IOException {
        String etag = "\"" + md5(file) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            send(ex, 304, null, 0, 0);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (m.group(1).isEmpty()) {
                from = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                from = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    to = Math.min(to, Long.parseLong(m.group(2)));
                }
            }
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, null, 0, 0);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            status = 206;
        }
        long count = to - from + 1;
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
            send(ex, status, null, 0, 0);
            return;
        }
        send(ex, status, file, from, count);
    }

    /** Notes the answer, then sends it: the file's bytes [from, from + count), or none. */
    private void send(HttpExchange ex, int status, File file, long from, long count) throws IOException {
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + status);
        if (file == null || count == 0) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            for (long left = count; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static String md5(File file) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
