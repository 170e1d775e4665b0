/*
 * fetch sets up HTTP DNS once per instance, then runs the subclass's transport. It copies the
 * status and headers, reads the body fully and records the server clock. If the request carries an
 * enabled callback, it hears onStart, onError with the mapped code, and onFinish on every path.
 * getServerTime projects the last Date header forward by the local time elapsed since.
 */
package com.netease.mpay.net.internal.fetchurl;

import android.webkit.WebResourceResponse;

import com.netease.mpay.Logger2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Base of the URL fetchers: the transport (fetchInternal) is the subclass's; fetch reads the whole
 * answer, maps failures to FetchException codes and keeps the server's clock from the Date header.
 */
public abstract class UrlFetcher {
    protected String dnsTag = "mpay";
    /**
     * Set under this instance's lock, so initHttpDns runs at most once even when fetches run at
     * the same time.
     */
    private boolean dnsInitialized = false;
    /**
     * serverDate is the Date header in epoch ms, and serverDateAt is the local time when it was
     * read.
     */
    private long serverDate = 0;
    private long serverDateAt = 0;

    public static class Result {
        public int statusCode;
        public String reasonPhrase;
        public Map<String, String> headers;
        public String mimeType;
        public String encoding;
        public InputStream inputStream;
    }

    protected abstract Result fetchInternal(FetchRequest request) throws IOException;

    public abstract boolean isUsingHttpDns(String url);

    public abstract boolean switchDnsMode(String url);

    protected abstract void release();

    public abstract WebResourceResponse interceptRequest(FetchRequest request);

    protected abstract void initHttpDns(String appKey);

    public FetchUrlManager.FetchResult fetch(FetchRequest request) throws FetchException {
        FetchRequest.CallbackHolder holder = request.callbackHolder;
        // An absent or disabled holder means no callback events at all.
        FetchUrlManager.FetchCallback callback = holder != null && holder.enabled ? holder.iterator : null;
        synchronized (this) {
            if (!dnsInitialized) {
                dnsInitialized = true;
                initHttpDns(FetchUrlConfig.getAppKey());
            }
        }
        if (callback != null) {
            callback.onStart();
        }
        try {
            Result result = fetchInternal(request);
            FetchUrlManager.FetchResult ret = new FetchUrlManager.FetchResult();
            ret.statusCode = result.statusCode;
            ret.headers = new HashMap<String, String>(result.headers);
            // The stream is read to its end and closed here, so the result holds bytes, not a live
            // stream.
            ret.body = readAll(result.inputStream);
            keepServerDate(result.headers);
            // Cancellation is checked only after the body is read. The cancel FetchException is
            // not an IOException, so it skips onError, but onFinish still runs.
            if (callback != null && callback.isCancelled()) {
                throw new FetchException(6, "cancelled", null);
            }
            return ret;
        } catch (IOException e) {
            // I/O failures become codes 1 to 5, and onError gets the same code and message as the
            // exception that is thrown.
            FetchException fe = toFetchException(e);
            if (callback != null) {
                callback.onError(fe.getErrorCode(), fe.getErrorMessage());
            }
            throw fe;
        } finally {
            // Runs on success, failure and cancel alike.
            if (callback != null) {
                callback.onFinish();
            }
        }
    }

    /** The server's time in ms, from the Date header of the last answer; 0 before any. */
    public synchronized long getServerTime() {
        // For example, a Date of 10:00:00 read 5000 ms ago gives 10:00:05 in server time; 0 means
        // no Date has been seen.
        return serverDate > 0 ? serverDate + (System.currentTimeMillis() - serverDateAt) : 0;
    }

    private synchronized void keepServerDate(Map<String, String> headers) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            // Header names are matched ignoring case.
            if ("Date".equalsIgnoreCase(e.getKey()) && e.getValue() != null) {
                try {
                    // The RFC 1123 pattern uses a US locale, so day and month names parse whatever
                    // the device language. A parse failure is logged and leaves the previous
                    // value.
                    serverDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                            .parse(e.getValue()).getTime();
                    serverDateAt = System.currentTimeMillis();
                } catch (Exception ex) {
                    Logger2.logException(ex);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // A null stream gives a null body, not an empty array.
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // Copies 8 KB at a time until read returns no more bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static FetchException toFetchException(IOException e) {
        int code;
        // For example, an UnknownHostException gives 3 and a plain IOException falls through to 5.
        // The message is the exception's toString, which includes the class name.
        if (e instanceof MalformedURLException) {
            code = 1;
        } else if (e instanceof SocketTimeoutException) {
            code = 2;
        } else if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof NoRouteToHostException) {
            code = 3;
        } else if (e instanceof SSLException) {
            code = 4;
        } else {
            code = 5;
        }
        return new FetchException(code, e.toString(), e);
    }
}
