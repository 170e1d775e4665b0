/*
 * Tests dashenSendMessage of the dashen_cloudgame plug-in. setUp registers a game callback that
 * keeps only extendFuncCall replies for this channel, initialises the SDK on a Robolectric
 * activity, drains the main looper, and attaches CloudGameHost; tearDown detaches it. send builds
 * the JSON call and idles the looper, so any reply is already in heard when the asserts run.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.runtime.SdkContext;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.CloudGameHost;

@RunWith(RobolectricTestRunner.class)
public class SdkDaShenCloudGameTest {
    private final List<JSONObject> heard = new ArrayList<>();
    private CloudGameHost host;

    @Before
    public void setUp() {
        SdkMgr.setGameCallback((name, data) -> {
            if ("extendFuncCall".equals(name)) {
                try {
                    // Only this plug-in's answers (the other plug-ins answer at init too).
                    JSONObject json = new JSONObject(data);
                    if ("dashen_cloudgame".equals(json.optString("channel"))) {
                        heard.add(json);
                    }
                } catch (Exception e) {
                    // A reply that is not JSON becomes a test failure instead of being dropped.
                    throw new AssertionError(e);
                }
            }
        });
        SdkMgr.init(Robolectric.buildActivity(Activity.class).setup().get());
        SdkMgr.getInst().ntInit(null);
        shadowOf(Looper.getMainLooper()).idle();
        host = CloudGameHost.attach();
    }

    @After
    public void tearDown() {
        host.detach();
    }

    private static void send(String msgKey, Boolean hasResult, String content) throws Exception {
        JSONObject call = new JSONObject().put("channel", "dashen_cloudgame").put("methodId", "dashenSendMessage")
                .put("msgKey", msgKey).put("msgRequestContent", content);
        // A null hasResult leaves the key out, to cover calls that do not set it.
        if (hasResult != null) {
            call.put("hasResult", hasResult);
        }
        SdkMgr.getInst().ntExtendFunc(call.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMessageToTheCloudHostIsAnswered() throws Exception {
        send("role", true, "{\"id\":1}");
        // The host records the raw message; the plug-in adds a generated 32-character msgid and
        // passes the content through unchanged.
        JSONObject sent = new JSONObject(host.received.get(0));
        assertEquals(32, sent.getString("msgid").length());
        assertEquals("{\"id\":1}", sent.getString("msgRequestContent"));
        JSONObject reply = heard.get(0);
        assertEquals("dashenReceiveMessage", reply.getString("methodId"));
        assertEquals("0", reply.getString("respCode"));
        assertEquals("role", reply.getString("msgKey"));
        assertEquals("{\"id\":1}", reply.getString("msgResponseContent"));
        // With the host attached, the reply echoes the content with respCode "0", and the SDK
        // context reports isSupportNCGPay as "1".
        assertEquals(true, reply.getBoolean("hasResult"));
        assertEquals("1", SdkContext.getInstance().queryApiFlag("isSupportNCGPay"));
    }

    @Test
    public void withoutTheCloudHostASendThatWantsAResultFails() throws Exception {
        // Once the host is detached, isSupportNCGPay drops to "0". Sends with hasResult false or
        // missing get no reply at all.
        host.detach();
        assertEquals("0", SdkContext.getInstance().queryApiFlag("isSupportNCGPay"));
        send("role", false, "a");
        send("role", null, "b");
        assertEquals(0, heard.size());
        // Only a send that wants a result is answered, with respCode "-1", an empty response and
        // the original request content.
        send("role", true, "c");
        assertEquals(1, heard.size());
        assertEquals("-1", heard.get(0).getString("respCode"));
        assertEquals("", heard.get(0).getString("msgResponseContent"));
        assertEquals("c", heard.get(0).getString("msgRequestContent"));
    }
}
