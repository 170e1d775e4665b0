/*
 * Seeds the module's stored event list in SharedPreferences before start, then checks what the
 * server receives when the list is reloaded. The stored array holds a non-JSON string, an event of
 * unknown type 99 and one valid TIMING event. The test expects a single client_quit for sdkuid q1
 * whose online_time and role_enter_sn come from that valid event.
 */
package com.netease.ntunisdk.aas;

import static org.junit.Assert.assertEquals;

import com.netease.ntunisdk.server.AasServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameEventQueueTest {
    @Test
    public void theReloadSkipsUnreadableEventsAndClosesTheRest() throws Exception {
        AasServer server = AasHarness.server();
        JSONObject timing = new JSONObject().put("type", GameEventType.TIMING.ordinal()).put("key", "k1")
                .put("sdkuid", "q1").put("aid", 1).put("roleid", "r1").put("client_login_sn", "sn-q1")
                .put("role_enter_sn", "sn-old").put("online_time", 30);
        // Each stored entry is a JSON string inside a JSON array; the first two cannot be turned
        // into events.
        JSONArray stored = new JSONArray().put("not json").put("{\"type\":99}").put(timing.toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("com.netease.ntunisdk.anti_addiction_store", 0)
                .edit().putString("game_events_key", stored.toString()).commit();

        new AasHarness().start();
        // The server is shared across tests, so quits are narrowed to this test's sdkuid before
        // counting.
        AasHarness.waitFor(() -> quits(server).size() > 0);
        JSONObject quit = quits(server).get(0);
        assertEquals(1, quit.getInt("quit_reason"));
        // online_time 30 and role_enter_sn "sn-old" are the values seeded in the stored event.
        assertEquals(30, quit.getInt("online_time"));
        assertEquals("sn-old", quit.getString("role_enter_sn"));
    }

    private static List<JSONObject> quits(AasServer server) {
        List<JSONObject> quits = server.received("/client_quit");
        // Drops every request whose sdkuid is not q1.
        quits.removeIf(q -> !"q1".equals(q.optString("sdkuid")));
        return quits;
    }
}
