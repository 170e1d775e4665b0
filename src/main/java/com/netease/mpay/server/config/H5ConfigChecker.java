/*
 * Decides whether the H5 checkout config is usable by parsing it and looking for a non-empty url.
 */
package com.netease.mpay.server.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The H5 checkout is configured when its config is a JSON object with a "url".
 */
public abstract class H5ConfigChecker {
    public static boolean isConfigured(String config) {
        if (config == null || config.isEmpty()) {
            return false;
        }
        try {
            // Text that isn't a JSON object gives false, and so do {"url":""} and an object with
            // no url key.
            return new JSONObject(config).optString("url").length() > 0;
        } catch (JSONException e) {
            return false;
        }
    }
}
