/*
 * Holds the anti-addiction events still to be sent, saves the held list after each change, and
 * hands events to the shared EventQueue store. Each event lives under its key in three
 * collections: keyOrder gives the saved order, pendingKeys holds the keys not yet handed to the
 * store, and eventsByKey holds the events; pollEvent later drops an event from the order and the
 * map. loadEvents restores the saved list at start-up, closing any session left open, then drains
 * pending keys into the store, and execute does the same for each new enter, timing or quit event.
 * offerEvent, pollEvent and clearQueue run under the class lock, while resetStore and the drain
 * loops touch the collections without it.
 */
package com.netease.ntunisdk.aas;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.netease.ntunisdk.aas.wigdet.AasLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public final class GameEventQueue {
    public final EventQueue store;
    /**
     * Keys waiting to be handed to the store; each drain loop polls until it is empty.
     */
    public final ArrayDeque pendingKeys = new ArrayDeque();
    /**
     * Keys of events still held, in the order they were added; saving follows this order.
     */
    public final ArrayList keyOrder = new ArrayList();
    public final HashMap eventsByKey = new HashMap();

    @Override
    public final String toString() {
        StringBuffer message = new StringBuffer();
        message.append("ALL:").append(this.keyOrder.toString()).append(",cache").append(this.pendingKeys.toString()).append(",size=").append(this.eventsByKey.size());
        return message.toString();
    }

    public GameEventQueue() {
        // The store is created once under the EventQueue class lock, so every GameEventQueue
        // shares the same instance.
        synchronized (EventQueue.class) {
            if (EventQueue.instance == null) {
                EventQueue.instance = new EventQueue();
            }
        }
        this.store = EventQueue.instance;
    }

    /**
     * Keys whose event is no longer in the map are skipped, so the snapshot holds only live events
     * in key order.
     */
    public final ArrayList snapshotEvents() {
        ArrayList list = new ArrayList();
        Iterator iterator = this.keyOrder.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            GameEvent gameEvent = (GameEvent) this.eventsByKey.get(key);
            if (gameEvent == null) {
            } else {
                list.add(gameEvent);
            }
        }
        return list;
    }

    public final void loadEvents(QueryDelegateCallback queryCallback) {
        ArrayList arrayList;
        AasLog.logger.i(AasLog.formatLog("AAS-Core", "EventQueue init"));
        String string = "";
        try {
            SharedPreferences preferences;
            Context context = EventStore.context;
            if (context == null) {
                preferences = null;
            } else {
                preferences = context.getSharedPreferences("com.netease.ntunisdk.anti_addiction_store", 0);
            }
            // without a context this throws and the stored events stay empty
            string = preferences.getString("game_events_key", "");
        } catch (NullPointerException ignored) {
        }
        // An empty or missing saved string yields no events.
        if (TextUtils.isEmpty(string)) {
            arrayList = new ArrayList();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(string);
                arrayList = new ArrayList(jsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.getString(i);
                    // Empty entries are skipped; an entry that is not a JSON object still yields
                    // an event with no type, which is dropped below.
                    if (!TextUtils.isEmpty(item)) {
                        arrayList.add(GameEvent.fromJson(jsonArray.getString(i)));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                AasLog.logger.w(AasLog.formatLog("AAS-Core", "loadGameEvents failed"));
                AasLog.logger.logStackTrace(e);
                EventStore.saveString("");
                arrayList = new ArrayList();

            }
        }
        ArrayList<GameEvent> listt = new ArrayList<>();
        Iterator iterator = arrayList.iterator();
        GameEvent previous = null;
        while (iterator.hasNext()) {
            GameEvent curEvent = (GameEvent) iterator.next();
            // an entry that did not parse has no type and is dropped
            if (curEvent.type == null) {
                continue;
            }
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "Event type=" + curEvent.type.name()));
            // Reading stops at the first INIT, or at an ENTER once anything has been kept, so at
            // most the first session in the saved list is restored.
            if (curEvent.type == GameEventType.INIT) {
                break;
            }
            if (curEvent.type == GameEventType.ENTER && listt.size() > 0) {
                break;
            }
            // Restored quits are replayed with reason 1, QUIT_LAST.
            if (curEvent.type == GameEventType.QUIT) {
                curEvent.setQuitReason(1);
            }
            // When the login serial or sdkUid changes between neighbours, the earlier session is
            // closed: an open ENTER gets a new QUIT with zero online time and a fresh key, and a
            // TIMING is turned into a QUIT with reason 1.
            if (previous != null) {
                if (!previous.isRelevant(curEvent)) {
                    if (previous.type == GameEventType.ENTER) {
                        GameEvent gameEventQuit = new GameEvent(GameEventType.QUIT, previous);
                        gameEventQuit.setOnlineTime(0L);
                        listt.add(gameEventQuit);
                    } else if (previous.type == GameEventType.TIMING) {
                        listt.remove(previous);
                        previous.type = GameEventType.QUIT;
                        previous.setQuitReason(1);
                        listt.add(previous);
                    }
                }
            }
            listt.add(curEvent);
            previous = curEvent;
        }
        // The last kept event is closed the same way, so a non-empty restored list never ends on
        // an ENTER or TIMING; e.g. [ENTER, TIMING] becomes [ENTER, QUIT], with the quit keeping
        // the timing's key and online time.
        if (previous != null) {
            if (previous.type == GameEventType.ENTER) {
                GameEvent gameEventQuit = new GameEvent(GameEventType.QUIT, previous);
                gameEventQuit.setOnlineTime(0L);
                listt.add(gameEventQuit);
            } else if (previous.type == GameEventType.TIMING) {
                listt.remove(previous);
                previous.type = GameEventType.QUIT;
                previous.setQuitReason(1);
                listt.add(previous);
            }
        }
        synchronized (GameEventQueue.class) {
            if (!listt.isEmpty()) {
                Iterator<GameEvent> iterator1 = listt.iterator();
                while (iterator1.hasNext()) {
                    GameEvent event = iterator1.next();
                    String key = event.getKey();
                    if (!TextUtils.isEmpty(key)) {
                        // A key that is already both ordered and pending is taken out first, so it
                        // is re-added once at the end rather than twice.
                        if (this.keyOrder.contains(key) && this.pendingKeys.contains(key)) {
                            this.keyOrder.remove(key);
                            this.pendingKeys.remove(key);
                            this.eventsByKey.remove(key);
                        }
                        this.keyOrder.add(key);
                        this.pendingKeys.offer(key);
                        this.eventsByKey.put(key, event);
                    }
                }
                EventStore.saveEvents(snapshotEvents());
            }
        }
        // Drains every pending key, including any queued before this load; keys whose event has
        // been removed from the map are skipped.
        while (true) {
            String key = (String) this.pendingKeys.poll();
            if (!TextUtils.isEmpty(key)) {
                GameEvent gameEvent3 = (GameEvent) this.eventsByKey.get(key);
                if (gameEvent3 != null) {
                    GatedResultCallback pollResultCallback = new GatedResultCallback(this, true, queryCallback);
                    // A TIMING event with no online time is reported as succeeded at once instead
                    // of being sent; execute does the same.
                    if (gameEvent3.type == GameEventType.TIMING && gameEvent3.onlineTime <= 0L) {
                        pollResultCallback.onEventSuccess(gameEvent3, null);
                    } else {
                        this.store.enqueue(gameEvent3, pollResultCallback);
                    }
                }
            } else {
                break;
            }
        }
    }


    public final void execute(GameEvent gameEvent, final EventExecuteListener eventExecuteListener) {
        AasLog.logger.d(AasLog.formatLog("AAS-Core", "upload queue"), gameEvent);
        if (gameEvent == null) {
            return;
        }
        // Only ENTER, TIMING and QUIT are queued and saved before sending; any other type goes
        // straight to the store with a DelegatingResultCallback and is never saved.
        if (gameEvent.type == GameEventType.TIMING || gameEvent.type == GameEventType.QUIT || gameEvent.type == GameEventType.ENTER) {
            offerEvent(gameEvent);
            while (true) {
                String key = (String) pendingKeys.poll();
                if (!TextUtils.isEmpty(key)) {
                    GameEvent offerEvent = (GameEvent) eventsByKey.get(key);
                    if (offerEvent != null) {
                        // Drain callbacks here take false where loadEvents passes true, with the
                        // caller's listener in place of the query callback.
                        GatedResultCallback executionResultCallback2 = new GatedResultCallback(this, false, eventExecuteListener);
                        if (offerEvent.type == GameEventType.TIMING && offerEvent.onlineTime <= 0) {
                            executionResultCallback2.onEventSuccess(offerEvent, null);
                        } else {
                            store.enqueue(offerEvent, executionResultCallback2);
                        }
                    }
                } else {
                    return;
                }
            }
        } else {
            store.enqueue(gameEvent, new DelegatingResultCallback(eventExecuteListener));
        }
    }

    public final void offerEvent(GameEvent gameEvent) {
        synchronized (GameEventQueue.class) {
            // Null and keyless events are ignored; each accepted offer rewrites the saved list.
            if (gameEvent == null) {
                return;
            }
            String key = gameEvent.getKey();
            if (TextUtils.isEmpty(key)) {
                return;
            }
            if (keyOrder.contains(key) && pendingKeys.contains(key)) {
                keyOrder.remove(key);
                pendingKeys.remove(key);
                eventsByKey.remove(key);
            }
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "offer queue"), gameEvent);
            keyOrder.add(key);
            pendingKeys.offer(key);
            eventsByKey.put(key, gameEvent);
            EventStore.saveEvents(snapshotEvents());
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "offer queue left data=" + toString()));
        }
    }

    public final void clearQueue() {
        synchronized (GameEventQueue.class) {
            toString();
            AasLog.logger.i(AasLog.formatLog("AAS-Core", "clear queue"));
            keyOrder.clear();
            pendingKeys.clear();
            eventsByKey.clear();
            // The shared store is reset too, and the now empty list is then saved over the stored
            // events.
            store.reset();
            EventStore.saveEvents(snapshotEvents());
        }
    }

    public static void pollEvent(GameEventQueue gameEventQueue, GameEvent gameEvent) {
        if (gameEvent == null) {
            return;
        }
        synchronized (GameEventQueue.class) {
            String key = gameEvent.getKey();
            if (TextUtils.isEmpty(key)) {
                return;
            }
            // pendingKeys is left as it is; a key still pending there is skipped when drained,
            // because its event is gone from the map.
            gameEventQueue.keyOrder.remove(key);
            GameEvent targetEvent = (GameEvent) gameEventQueue.eventsByKey.remove(key);
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "poll from queue"), targetEvent);
            EventStore.saveEvents(gameEventQueue.snapshotEvents());
            AasLog.logger.d(AasLog.formatLog("AAS-Core", "poll queue left data=" + gameEventQueue.toString()));
        }
    }

    /**
     * Unlike clearQueue, this clears the store's running and pending entries directly, locks only
     * the store, and leaves the saved list untouched.
     */
    public final void resetStore() {
        EventQueue store = this.store;
        synchronized (store) {
            store.running = null;
            store.pending.clear();
        }
        pendingKeys.clear();
        keyOrder.clear();
        eventsByKey.clear();
    }
}
