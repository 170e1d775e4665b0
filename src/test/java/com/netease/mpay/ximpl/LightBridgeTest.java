/*
 * Checks that LightBridge forwards a pay request to a cloud host over LPMessageSDK and returns the
 * host's answer to the caller's callback. It also checks that the bridge ends the pay itself on a
 * timeout or when it cannot send. The bridge is a singleton, so tearDown detaches the host and
 * releases the bridge to keep one test's pending pay from reaching the next.
 */
package com.netease.mpay.ximpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cloudgame.lpmessage.LPMessageSDK;
import com.netease.mpay.bridge.MPayBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LightBridgeTest {
    private final List<String> toHost = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    @After
    public void tearDown() {
        LPMessageSDK.attachHost(null);
        LightBridge.getInstance().release();
    }

    @Test
    public void payGoesToTheCloudHostAndItsResultComesBack() throws Exception {
        LightBridge bridge = LightBridge.getInstance();
        bridge.init(RuntimeEnvironment.getApplication());
        // Support is off right after init. Once a host is attached and the bridge is registered
        // with MPayBridge, MPayBridge reports NCG pay support.
        assertFalse(bridge.isSupport());
        LPMessageSDK.attachHost(info -> toHost.add(info.getPayload()));
        MPayBridge.getInstance().registerExecutor(bridge);
        assertTrue(MPayBridge.getInstance().isSupportNcgPay());

        bridge.execute("{\"m\":\"payAli\",\"order\":\"o1\"}", (code, result) -> results.add(code + "|" + result));
        assertEquals("o1", new JSONObject(toHost.get(0)).getJSONObject("payInfo").getString("order"));
        // A plain message such as refreshTimer must not end the pay. Only the payInfo answer calls
        // the callback, with result as the code and resultJson as the text.
        LPMessageSDK.deliver("refreshTimer");
        LPMessageSDK.deliver("{\"payInfo\":{\"m\":\"payAli\",\"result\":9000,\"resultJson\":\"{}\"}}");
        assertEquals("[9000|{}]", results.toString());

        bridge.execute("{\"m\":\"payH5\"}", (code, result) -> results.add(code + "|" + result));
        // No answer ever comes for this pay, so 50 simulated seconds drive it into a timeout
        // reported with code 11.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals("11|支付超时", results.get(1));
    }

    @Test
    public void aSendThatFailsThreeTimesEndsThePay() {
        LightBridge bridge = LightBridge.getInstance();
        bridge.init(RuntimeEnvironment.getApplication());
        // No host is attached here, so sending fails. The answer is asserted right after execute
        // with no idle, so the retries and the failure report must all happen within that call.
        bridge.execute("{\"m\":\"payH5\"}", (code, result) -> results.add(code + "|" + result));
        assertEquals("[11|消息发送失败]", results.toString());
    }
}
