/*
 * Persists game events as one JSON array string in private SharedPreferences, using the static
 * context, which has to be set before saving.
 */
package com.netease.ntunisdk.aas;

import android.content.Context;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class EventStore {
    public static Context context;

    public EventStore() {
    }

    public static void saveEvents(ArrayList eventStrings) {
        // An empty list stores an empty string, not an empty JSON array.
        if (eventStrings.size() == 0) {
            saveString("");
        } else {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < eventStrings.size(); i++) {
                // Elements are cast to GameEvent, and null ones are skipped.
                GameEvent event = (GameEvent) eventStrings.get(i);
                if (event != null) {
                    jsonArray.put(event.toJson());
                }
            }
            saveString(jsonArray.toString());
        }
    }

    /**
     * With a null context the write is lost and only a warning is logged; apply() writes
     * asynchronously.
     */
    public static void saveString(String eventStrings) {
        try {
            Context appContext = context;
            // a missing context ends in the NullPointerException handled below
            (appContext == null ? null : appContext.getSharedPreferences("com.netease.ntunisdk.anti_addiction_store", Context.MODE_PRIVATE)).edit().putString("game_events_key", eventStrings).apply();
        } catch (NullPointerException e) {
            AasLog.logger.w(AasLog.formatLog("AAS-Core", "saveString failed"));
            AasLog.logger.logStackTrace(e);
        }
    }
}
