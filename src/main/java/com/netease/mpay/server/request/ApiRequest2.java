/*
 * Base of every server call. A subclass fixes the HTTP method and path in its constructor,
 * supplies its parameters through getParams and turns the JSON answer into its own response type
 * by overriding parseResponse. Callers build the address with getUrl, send what getParams returns,
 * then pass the answer to parse. The static get* helpers throw JSONException when a key is missing
 * or has the wrong type, and they serve required fields. The opt* helpers return a fallback
 * instead, and they serve optional ones.
 */
package com.netease.mpay.server.request;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.ServerAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One call of the login and payment server: its method (0 GET, 1 POST), its path under the server's
 * address, the parameters it sends (NameValuePair items) and how its JSON answer is read. The
 * opt* helpers accept a null object and then give the fallback.
 */
public abstract class ApiRequest2 {
    public final int method;
    /**
     * The path is protected and not final, so a subclass can change it after construction.
     */
    protected String pathSuffix;

    public ApiRequest2(int method, String path) {
        this.method = method;
        this.pathSuffix = path;
    }

    /**
     * The address is always the base address followed by pathSuffix, and the activity and encoding
     * play no part in it.
     */
    public String getUrl(Activity activity, String encoding) {
        return ServerAddress.getBaseUrl() + pathSuffix;
    }

    /** The parameters sent; none by default. */
    public ArrayList getParams(Context context) {
        return new ArrayList();
    }

    /** The parameters of a call with this method, url and content; getParams(context) by default. */
    public ArrayList getParams(Context context, String method, String urlString, String requestContent) {
        return getParams(context);
    }

    /** The answer as it came, unless the request reads it into its response class. */
    protected Object parseResponse(Context context, JSONObject response) throws JSONException {
        return response;
    }

    /** Reads an answer that the server sent for this request. */
    public final Object parse(Context context, JSONObject response) throws JSONException {
        return parseResponse(context, response);
    }

    public static String getString(JSONObject o, String key) throws JSONException {
        return o.getString(key);
    }

    public static int getInt(JSONObject o, String key) throws JSONException {
        return o.getInt(key);
    }

    public static long getLong(JSONObject o, String key) throws JSONException {
        return o.getLong(key);
    }

    public static boolean getBoolean(JSONObject o, String key) throws JSONException {
        return o.getBoolean(key);
    }

    public static JSONObject getJSONObject(JSONObject o, String key) throws JSONException {
        return o.getJSONObject(key);
    }

    public static JSONObject getJSONObject(JSONArray a, int index) throws JSONException {
        return a.getJSONObject(index);
    }

    public static JSONArray getJSONArray(JSONObject o, String key) throws JSONException {
        return o.getJSONArray(key);
    }

    /** Null when absent or not an object. */
    public static JSONObject getJSONObjectOrNull(JSONObject o, String key) {
        return optJsonObject(o, key);
    }

    /** The text, or null when absent or JSON null. */
    public static String readString(JSONObject o, String key) {
        return optString(o, key, null);
    }

    /**
     * An absent or JSON-null key reads as "" here, while readString gives null for the same input.
     */
    public static String optString(JSONObject o, String key) {
        return optString(o, key, "");
    }

    /**
     * isNull is true both for a missing key and for JSON null. Checking it first keeps JSON null
     * from coming back as the text "null", so {"a":null} gives the fallback.
     */
    public static String optString(JSONObject o, String key, String fallback) {
        if (o == null || o.isNull(key)) {
            return fallback;
        }
        return o.optString(key, fallback);
    }

    public static int optInt(JSONObject o, String key) {
        return optInt(o, key, 0);
    }

    /**
     * Only a null object is handled here. A missing key, or a value that can't be read as a
     * number, falls back through org.json.
     */
    public static int optInt(JSONObject o, String key, int fallback) {
        return o == null ? fallback : o.optInt(key, fallback);
    }

    public static boolean optBoolean(JSONObject o, String key) {
        return optBoolean(o, key, false);
    }

    public static boolean optBoolean(JSONObject o, String key, boolean fallback) {
        return o == null ? fallback : o.optBoolean(key, fallback);
    }

    public static JSONObject optJsonObject(JSONObject o, String key) {
        return o == null ? null : o.optJSONObject(key);
    }

    public static JSONArray optJsonArray(JSONObject o, String key) {
        return o == null ? null : o.optJSONArray(key);
    }
}
