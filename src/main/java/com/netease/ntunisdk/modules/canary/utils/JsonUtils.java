/*
 * Wraps org.json lookups so that a null JSONObject yields the fallback or null instead of
 * throwing, and turns a string list into a JSONArray.
 */
package com.netease.ntunisdk.modules.canary.utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON 工具类，统一处理 null 安全转换。
 */
public class JsonUtils {

    public static JSONArray listToJsonArray(List<String> list) {
        JSONArray array = new JSONArray();
        // A null list gives an empty array rather than null.
        if (list != null) {
            for (String item : list) {
                array.put(item);
            }
        }
        return array;
    }

    public static int optInt(JSONObject json, String name, int fallback) {
        return json != null ? json.optInt(name, fallback) : fallback;
    }

    public static JSONObject optJSONObject(JSONObject json, String name) {
        return json != null ? json.optJSONObject(name) : null;
    }
    public static String optString(JSONObject json, String name) {
        // Passing null as the fallback makes a missing key return null instead of an empty string.
        return json != null ? json.optString(name, null) : null;
    }
}
