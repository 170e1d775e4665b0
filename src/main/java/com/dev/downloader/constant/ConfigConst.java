/*
 * Builds the fallback config as a JSON string for the given project and oversea value: pcdn
 * disabled, resolve_mode 0, an empty host_resolve, and report disabled with an empty url. If
 * building fails, the empty object "{}" comes back instead, so callers always get text that
 * parses.
 */
package com.dev.downloader.constant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The built-in config, used when neither the remote config nor a cached copy can be had: PCDN off,
 * the system resolver only, no reports.
 */
public class ConfigConst {
    public static String getConfig(String projectid, short oversea) {
        try {
            return new JSONObject()
                    .put("projectid", projectid)
                    .put("oversea", oversea)
                    .put("pcdn", new JSONObject().put("enable", false))
                    .put("host_option", new JSONObject().put("resolve_mode", 0))
                    .put("host_resolve", new JSONObject())
                    .put("report", new JSONObject().put("enable", false).put("url", ""))
                    .toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
