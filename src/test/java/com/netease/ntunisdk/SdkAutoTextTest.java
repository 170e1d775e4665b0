/*
 * Checks the auto_text plug-in. It watches a registered EditText, takes the last typed word as a
 * keyword, asks a RecommendServer for suggestions, reports each step to the game callback and
 * offers the choices in a popup under the field. setUp starts the server, points the HTTP proxy
 * properties at it, builds an activity with one EditText and focuses that field after ntInit.
 * tearDown clears the properties and stops the server. Every JSON answer lands in heard, which
 * heard(methodId) filters. waitFor advances both simulated and real time so network replies and
 * posted UI work both make progress.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.RecommendServer;

@RunWith(RobolectricTestRunner.class)
public class SdkAutoTextTest {
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();
    private RecommendServer server;
    private Activity activity;
    private EditText edit;

    @Before
    public void setUp() throws Exception {
        server = new RecommendServer(0).start();
        // The code's host (g0-recommend-api.example) reaches the stand-in through the proxy setting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        edit = new EditText(activity);
        // The fixed 100 px height gives the field a real bottom edge, so the popup's position can
        // be checked against it.
        root.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        activity.setContentView(root);
        SdkMgr.init(activity);
        SdkMgr.setGameCallback((name, data) -> {
            try {
                heard.add(new JSONObject(data));
            } catch (Exception ignored) {
                // not a plug-in answer
            }
        });
        SdkMgr.getInst().ntInit(null);
        idle(50);
        edit.requestFocus();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private void call(String json) {
        // The activity and this field go with every call, so register and unregister act on this
        // EditText.
        SdkMgr.getInst().ntExtendFunc(json, activity, edit);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 20 simulated plus 20 real milliseconds (at most about 20 s of
        // wall time), then requires the condition to hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<JSONObject> heard(String methodId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : heard) {
            if (methodId.equals(o.optString("methodId"))) {
                list.add(o);
            }
        }
        return list;
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void type(String text) {
        // Inserts at the cursor, as typing would, so text follows what is already there:
        // type("gu") then type(" zq") gives "gu zq".
        edit.getText().insert(edit.getSelectionStart(), text);
    }

    @Test
    public void suggestsUnderTheFieldAndFillsTheChoice() throws Exception {
        call("{\"channel\":\"auto_text\",\"methodId\":\"registerAutoText\",\"mode\":0}");
        type("hi he");
        // From "hi he" only the last word, he, is reported as the keyword, then answered from the
        // server.
        waitFor(() -> !heard("onKeywordResult").isEmpty());
        assertEquals("he", heard("onKeyword").get(0).getString("keyword"));
        JSONObject result = heard("onKeywordResult").get(0);
        assertEquals("uni_auto_text", result.getString("from"));
        assertEquals("hello", result.getJSONArray("res").getString(0));
        // The popup's content is a ListView holding the five suggestions for he.
        waitFor(() -> latestPopup() != null && latestPopup().isShowing());
        PopupWindow popup = latestPopup();
        ListView list = (ListView) popup.getContentView();
        assertEquals(5, list.getAdapter().getCount());
        // The popup is under the field.
        int[] field = new int[2];
        edit.getLocationOnScreen(field);
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        // The -1 allows one pixel of rounding between the two on-screen positions.
        assertTrue(at[1] >= field[1] + edit.getHeight() - 1);

        // Clicking the row at index 2 picks helmet. It replaces the keyword he in the field, is
        // reported as onKeywordResultSelected, and closes the popup.
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("helmet", heard("onKeywordResultSelected").get(0).getString("selectedText"));
        assertEquals("hi helmet", edit.getText().toString());
        assertFalse(popup.isShowing());
        // The result and the choice were logged to the host's client log.
        String logs = ShadowLog.getLogsForTag("ClientLog").toString();
        assertTrue(logs, logs.contains("autotext_results") && logs.contains("\"selection\":\"helmet\""));
    }

    @Test
    public void knownKeywordsAreNotAskedAgain() throws Exception {
        call("{\"channel\":\"auto_text\",\"methodId\":\"registerAutoText\",\"mode\":0}");
        type("gu");
        // Each new word gets its own onKeywordResult. zq comes back with an empty res list, and
        // exactly one server request is made per word, two in all.
        waitFor(() -> heard("onKeywordResult").size() == 1);
        type(" zq");
        waitFor(() -> heard("onKeywordResult").size() == 2);
        assertEquals(0, heard("onKeywordResult").get(1).getJSONArray("res").length());
        assertEquals(2, server.getRequestCount());
        // "gu" comes from the cache; "zq" had no suggestions, so a blank answer is made up for it.
        edit.setText("");
        // The field is cleared and both words are typed again, giving answers 3 and 4 without any
        // new request, so the count is still 2 at the end.
        idle(150);
        type("gu");
        waitFor(() -> heard("onKeywordResult").size() == 3);
        assertEquals("guild", heard("onKeywordResult").get(2).getJSONArray("res").getString(0));
        type(" zq");
        waitFor(() -> heard("onKeywordResult").size() == 4);
        // The answer made up for zq still carries the keyword in es_content.
        assertEquals("zq", heard("onKeywordResult").get(3).getString("es_content"));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void unregisteredFieldsGetNoSuggestions() throws Exception {
        // A field that is registered and then unregistered reports nothing for he. Registering it
        // again with isAutoCompletionOpen false reports nothing for l either.
        call("{\"channel\":\"auto_text\",\"methodId\":\"registerAutoText\"}");
        call("{\"channel\":\"auto_text\",\"methodId\":\"unregisterAutoText\"}");
        type("he");
        call("{\"channel\":\"auto_text\",\"methodId\":\"registerAutoText\",\"isAutoCompletionOpen\":false}");
        type("l");
        // The real sleep plus simulated idle give any request or posted callback time to show up,
        // so the empty checks below carry weight.
        Thread.sleep(300);
        idle(500);
        assertTrue(heard("onKeyword").isEmpty());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void sendSelectionLogLogsTheGameChoice() throws Exception {
        call("{\"channel\":\"auto_text\",\"methodId\":\"registerAutoText\"}");
        // sendSelectionLog writes its log during the call, so the log is read with no waiting, and
        // the last ClientLog item mentioning autotext_selection wins.
        call("{\"channel\":\"auto_text\",\"methodId\":\"sendSelectionLog\",\"tag\":7,\"es_content\":\"te\","
                + "\"res\":[\"team\",\"teleport\"],\"selection\":\"teleport\"}");
        JSONObject log = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClientLog")) {
            if (item.msg.contains("autotext_selection")) {
                log = new JSONObject(item.msg);
            }
        }
        assertEquals("teleport", log.getString("selection"));
        assertEquals(7, log.getInt("tag"));
        assertEquals("team", log.getJSONArray("res").getString(0));
        // The call carries no gameId, so the logged g0 is filled in by the plug-in itself.
        assertEquals("g0", log.getString("gameId"));
    }
}
