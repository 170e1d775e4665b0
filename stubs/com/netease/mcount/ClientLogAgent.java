/*
 * Stand-in for the maker's client-log (analytics) SDK (not part of this project): it keeps each
 * event it is given, in order, and writes it to the log. Transaction ids are random UUIDs; the
 * login transaction id stays the same for the process; the agent is never disabled.
 */
package com.netease.mcount;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClientLogAgent {
    private static final String TAG = "ClientLogAgent";
    private static final ClientLogAgent inst = new ClientLogAgent();
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final String uniTransactionId = UUID.randomUUID().toString();

    public static ClientLogAgent getInst() {
        return inst;
    }

    public String getTransId() {
        return UUID.randomUUID().toString();
    }

    public String getUniTransactionId() {
        return uniTransactionId;
    }

    public boolean isDisabled() {
        return false;
    }

    /** The events saved so far, oldest first. */
    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void saveViewClickedEvent(Context context, String category, String page, String action, Map<String, Object> extra) {
        save("view_clicked", extra, "category", category, "page", page, "action", action);
    }

    public void savePageSwitch(Context context, String category, String page, Map<String, Object> extra) {
        save("page_switch", extra, "category", category, "page", page);
    }

    public void saveServerApi(Context context, String category, String url, Object[] args, Map<String, Object> extra) {
        save("server_api", extra, "category", category, "url", url,
                "args", args == null ? new JSONArray() : new JSONArray(java.util.Arrays.asList(args)));
    }

    public void saveClientLog(Context context, Map<String, Object> data) {
        save("client_log", data);
    }

    private void save(String type, Map<String, Object> extra, Object... keyValues) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                event.put((String) keyValues[i], keyValues[i + 1]);
            }
            if (extra != null) {
                for (Map.Entry<String, Object> e : extra.entrySet()) {
                    event.put(e.getKey(), JSONObject.wrap(e.getValue()));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "event dropped: " + e);
            return;
        }
        events.add(event);
        Log.i(TAG, event.toString());
    }
}
