/*
 * Builds a JSON log from the player's config fields and, when given, one recommend answer, then
 * writes it to the debug log and passes its text to the host SDK's client log. sendResultsLog and
 * sendSelectionLog differ only in the type string and, for a selection, the extra "selection"
 * field added after build returns.
 */
package com.netease.autotext;

import android.content.Context;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The autocomplete's logs: which suggestions a keyword got, and which one the player picked. Each
 * log is a JSON with the player's identity from the config and goes to the host's client log.
 */
class LogUnit {
    private static final String TAG = "LogUnit";

    /**
     * One answer of the recommend API: its tag, the keyword it answered and its results (a JSON
     * array string).
     */
    static class Text {
        String results;
        int tag;
        String input;

        /**
         * Leaves tag at 0 and input and results null; build then logs an empty "res" array.
         */
        Text() {
        }

        Text(int tag, String es_content, String res) {
            this.tag = tag;
            this.input = es_content;
            this.results = res;
        }
    }

    static void sendSelectionLog(Context context, String selected, UniAutoConfig config, Text text) {
        // build never throws; after a failed put it returns the fields it already had, and the
        // selection is still added.
        JSONObject log = build("autotext_selection", config, text);
        try {
            log.put("selection", selected);
        } catch (Exception e) {
            e.printStackTrace();
        }
        send(log);
    }

    static void sendResultsLog(Context context, UniAutoConfig config, Text text) {
        send(build("autotext_results", config, text));
    }

    private static JSONObject build(String type, UniAutoConfig config, Text text) {
        JSONObject log = new JSONObject();
        // All puts share one try, so the first failure skips every later field, including "time".
        try {
            log.put("type", type);
            log.put("gameId", config.gameId);
            log.put("channel", config.channel);
            log.put("orderId", config.orderId);
            log.put("server", config.server);
            log.put("uid", config.uid);
            log.put("roleId", config.roleId);
            log.put("roleName", config.roleName);
            log.put("roleLevel", config.roleLevel);
            log.put("mac", config.mac);
            log.put("udid", config.udid);
            if (text != null) {
                log.put("tag", text.tag);
                log.put("es_content", text.input);
                // The results are parsed as a JSON array. Null becomes [], while a string that is
                // not an array throws, so "res" and "time" are left out.
                log.put("res", new JSONArray(text.results == null ? "[]" : text.results));
            }
            log.put("time", System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return log;
    }

    private static void send(JSONObject log) {
        UniSdkUtils.d(TAG, "log: " + log);
        // Without an SDK instance the log reaches only the debug output.
        if (SdkMgr.getInst() != null) {
            SdkMgr.getInst().saveClientLog(null, log.toString());
        }
    }
}
