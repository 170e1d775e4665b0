/*
 * Blocking HTTP helpers built on HttpURLConnection: fetching a URL's body as text, reading its
 * advertised size, and POSTing a JSON string with extra headers and gzip-aware decoding. Both
 * body-reading paths end in streamToString, which buffers the whole response in memory and decodes
 * it as text. sendPostData returns the string "-1" on empty input, on a non-200 status, on an
 * empty body or on an I/O error. getUrlFile returns "-1" on a non-200 status or an exception. The
 * class also copies streams and posts Handler messages, and keeps no shared state between calls.
 */
package com.netease.ntunisdk.unifix.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class HttpUtils
{
    public static final String LOG_TAG = "HandlerHttpUtils";
    /**
     * Every POST sends this header asking for a gzip body; sendPostData then compares the response
     * Content-Encoding with GZIP_ENCODING to decide whether to unzip.
     */
    public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    public static final String GZIP_ENCODING = "gzip";



    public HttpUtils() {
    }

    public static int getUrlFileSize(String url) {
        UniFixLog.info(LOG_TAG, "getUrlFileSize urlPath : " + url);
        int size = 0;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            // getContentLength connects implicitly and yields -1 when the server sends no length,
            // while a thrown exception leaves the initial 0, so callers see 0 and -1 for different
            // failures.
            size = connection.getContentLength();
        } catch (MalformedURLException e) {
            UniFixLog.error(LOG_TAG,"getUrlFileSize MalformedURLException : " + e.getMessage());
        } catch (IOException e) {
            UniFixLog.error(LOG_TAG,"getUrlFileSize IOException : " + e.getMessage());
        }
        return size;
    }

    public static String getUrlFile(String url) {
        UniFixLog.info(LOG_TAG,"getUrlFile... " + url);
        try {
            URL realUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
            // Only the connect phase is bounded to 5 seconds, and no read timeout is set here.
            connection.setConnectTimeout(5000);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Charset", "utf-8");
            connection.connect();
            int rspCode = connection.getResponseCode();
            UniFixLog.info(LOG_TAG,"getUrlFile responseCode : " + rspCode);
            // Any status other than 200, including redirects or 204, falls through to the "-1"
            // return.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                // The returned value can be null rather than "-1" if reading the stream fails
                // inside streamToString.
                String result = streamToString(in);
                UniFixLog.debug(LOG_TAG, "submitPostData: result = "+result);
                return result;
            }
        } catch (MalformedURLException e) {
            UniFixLog.error(LOG_TAG,"getUrlFile MalformedURLException : " + e.toString());
        } catch (IOException e) {
            UniFixLog.error(LOG_TAG,"getUrlFile IOException : " + e.toString());
        } catch (Exception e) {
            UniFixLog.error(LOG_TAG,"getUrlFile Exception : " + e.toString());
        }
        return "-1";
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then closes both streams, so the caller must
     * not reuse either one afterwards.
     */
    public static void copyStream(InputStream input, OutputStream output) throws Exception {
        UniFixLog.info(LOG_TAG,"read...");
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        input.close();
        output.close();
    }

    public static void sendHandlerMessage(Handler handler, int flag, int arg1) {
        UniFixLog.info(LOG_TAG,"sendMsg handler | flag | arg1 : " + handler + " | " + flag + " | " + arg1);
        // A null handler makes this a no-op apart from the log line.
        if (null != handler) {
            // Message.obtain takes a recycled Message from the pool instead of allocating a new
            // one.
            Message msg = Message.obtain();
            msg.what = flag;
            msg.arg1 = arg1;
            handler.sendMessage(msg);
        }
    }

    public static String sendPostData(String strUrlPath, String jsonString, Map<String, String> headers) {
        // cc is only a correlation number that tags this call's log lines; summing the hash codes
        // may overflow, which simply wraps the int.
        int cc = 0;
        if(strUrlPath != null){
            cc += strUrlPath.hashCode();
        }
        if(jsonString != null){
            cc += jsonString.hashCode();
        }
        if(headers != null){
            cc += headers.hashCode();
        }

        String jl = jsonString;
        // Pretty-printing is done only when logging is on; a body that is not a JSON object leaves
        // jl as the raw string.
        if(UniFixLog.enabled) {
            try {
                JSONObject obj = new JSONObject(jsonString);
                String json = obj.toString(4);
                jl = json;
            } catch (Exception ignored) {

            }
        }
        UniFixLog.debug(LOG_TAG, "("+cc+")sendPostData : strUrlPath = "+strUrlPath+" | jsonString = "+jl);
        // A null or empty body returns "-1" before any connection is opened.
        if (jsonString == null || TextUtils.isEmpty(jsonString)) {
            return "-1";
        }

        try {
            // Content-Length below is the byte count of this encoding, which can differ from
            // jsonString.length() when the text has non-ASCII characters.
            byte[] entitydata = jsonString.getBytes();

            // 配置post请求的参数
            URL url = new URL(strUrlPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // 设置连接超时时间
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty(ACCEPT_ENCODING_HEADER, GZIP_ENCODING);
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(entitydata.length));
            connection.setRequestProperty("Accept-Charset", "UTF-8");

            // These headers are applied after the defaults, and setRequestProperty replaces any
            // value already set, so a caller's entry such as Content-Type overrides the default.
            if (headers != null) {
                Iterator<String> it = headers.keySet().iterator();
                while (it.hasNext()) {
                    String key = it.next();
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.write(entitydata);
            os.flush();
            os.close();

            int response = connection.getResponseCode();
            UniFixLog.debug(LOG_TAG, "("+cc+")sendPostData : response = " + response);
            if(response == HttpURLConnection.HTTP_OK){
                String encoding = connection.getContentEncoding();
                UniFixLog.debug(LOG_TAG, "sendPostData -> encoding: " + encoding);
                String result = null;

                // The match is exact and case-sensitive, so any other Content-Encoding value is
                // read as plain bytes.
                if(GZIP_ENCODING.equals(encoding)) {
                    UniFixLog.debug(LOG_TAG, "sendPostData -> using "+GZIP_ENCODING);
                    try(InputStream is = new GZIPInputStream(connection.getInputStream())) {
                        result = streamToString(is);
                    }
                } else {
                    try(InputStream is = connection.getInputStream()) {
                        result = streamToString(is);
                    }
                }

                UniFixLog.debug(LOG_TAG, "("+cc+")submitPostData: result = "+result);
                // Both a null result from a failed read and an empty body are mapped to "-1".
                return TextUtils.isEmpty(result) ? "-1" : result;
            }

            return "-1";
        } catch (IOException e) {
            UniFixLog.error(LOG_TAG, "("+cc+")submitPostData: " + e.toString());
        }
        return "-1";
    }


    /**
     * Reads 1 KB chunks into memory and decodes them with the platform default charset. It leaves
     * the input stream open for the caller to close, and returns null on any Throwable.
     */
    public static String streamToString(InputStream is) {
        UniFixLog.debug(LOG_TAG, "streamToString");
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[1024];
            int i;
            while ((i = is.read(bytes)) != -1) {
                baos.write(bytes, 0, i);
            }
            return baos.toString();
        } catch (Throwable t) {
            UniFixLog.error(LOG_TAG, "streamToString: " + t.toString());
        }
        return null;
    }

    /**
     * True for 300 to 399 inclusive, so 302 gives true and 400 gives false; unlike the other
     * helpers it is an instance method.
     */
    public final boolean isRedirectStatus(int response) {
        return response >= HttpURLConnection.HTTP_MULT_CHOICE
                && response < HttpURLConnection.HTTP_BAD_REQUEST;
    }
}
