/*
 * Stores the game's login settings as one JSON text under "login_config" in the game's preferences
 * (save) and reads them back (get, parse) into the set of excluded login types and the per-type
 * entries. getTypeConfig then builds a new LoginConfig that holds only one type's title, content,
 * tips and force flag. A missing or damaged stored text gives an empty config: no type is excluded
 * and none has settings.
 */
package com.netease.mpay.server.response;

import android.content.Context;

import com.netease.mpay.Logger2;
import com.netease.mpay.storage.StorageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The game's login settings as the server sent them ({"excluded_types":[..], "types":{"9":{"title",
 * "content","tips","force_enabled"}}}): the whole (get) or one login type's part (getTypeConfig).
 */
public class LoginConfig {
    public String title;
    public String content;
    public String tips;
    public boolean forceEnabled;
    /**
     * This set is filled only by parse, so configs made by getTypeConfig have it empty.
     */
    private final Set<Integer> excluded = new HashSet<>();
    private JSONObject types = new JSONObject();

    /** Empty before the module has a context. */
    public static LoginConfig get(Context context, String gameId) {
        return parse(context == null ? null : StorageManager.prefs(context, gameId).getString("login_config", null));
    }

    public static void save(Context context, String gameId, JSONObject config) {
        StorageManager.prefs(context, gameId).edit().putString("login_config", config.toString()).apply();
    }

    /**
     * Parsing goes in order, and if a later step throws, what was read before it stays. For
     * example, excluded_types [3,"x"] keeps 3 and logs the error.
     */
    static LoginConfig parse(String json) {
        LoginConfig config = new LoginConfig();
        if (json == null) {
            return config;
        }
        try {
            JSONObject o = new JSONObject(json);
            JSONArray ex = o.optJSONArray("excluded_types");
            for (int i = 0; ex != null && i < ex.length(); i++) {
                config.excluded.add(ex.getInt(i));
            }
            // When the key is absent, types stays an empty object, so getTypeConfig never meets
            // null.
            if (o.optJSONObject("types") != null) {
                config.types = o.getJSONObject("types");
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        return config;
    }

    /**
     * The context isn't used. For example, excluded_types [3,9] makes isExcluded(ctx, 9) true and
     * isExcluded(ctx, 2) false.
     */
    public boolean isExcluded(Context context, int loginType) {
        return excluded.contains(loginType);
    }

    /** One login type's settings; empty when the server sent none. */
    public LoginConfig getTypeConfig(int loginType) {
        LoginConfig c = new LoginConfig();
        // Type keys are strings in the JSON, so type 9 is looked up as "9".
        JSONObject t = types.optJSONObject(String.valueOf(loginType));
        if (t != null) {
            // A missing text stays null, and force_enabled defaults to false.
            c.title = t.optString("title", null);
            c.content = t.optString("content", null);
            c.tips = t.optString("tips", null);
            c.forceEnabled = t.optBoolean("force_enabled");
        }
        return c;
    }
}
