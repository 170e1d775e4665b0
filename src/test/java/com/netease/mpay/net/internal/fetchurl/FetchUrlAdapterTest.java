/*
 * Tests the fetch-url network path against an MpayServer. FetchUrlAdapter posts through the
 * FetchUrlManager singleton. The manager intercepts a WebView request only after switchDnsMode is
 * called for its URL. A stopped server turns into a NetworkException.
 */
package com.netease.mpay.net.internal.fetchurl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.WebResourceResponse;

import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;
import com.netease.mpay.standin.MpayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FetchUrlAdapterTest {
    private MpayServer server;

    @Before
    public void setUp() throws Exception {
        server = new MpayServer(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fetchesThroughTheSharedFetcher() throws Exception {
        NetworkResponse r = new FetchUrlAdapter().execute(NetworkRequest2.post(server.address() + "/api/devices/data/upload")
                .setBodyText("device_id=d&ext_ci=e&ci_code=c&data=x").build());
        assertEquals(200, r.getStatusCode());
        assertEquals("x", server.deviceData.get("e/c"));
        // After one fetch the shared manager reports a server time above zero.
        assertTrue(FetchUrlManager.getInstance().getServerTime() > 0);
    }

    @Test
    public void webViewRequestsGoThroughHttpDnsWithTheRightCharset() throws Exception {
        // Replaces the loopback host with a name. The first intercept returns null, and only after
        // switchDnsMode does the same request produce the server's reply.
        String url = server.address().replace("127.0.0.1", "mpay.example") + "/api/qrcode/create_login?game_id=g&device_id=d";
        FetchRequest request = new FetchRequest(0, url, null, (ArrayList) null);
        assertNull(FetchUrlManager.getInstance().interceptRequest(request));
        assertTrue(FetchUrlManager.getInstance().switchDnsMode(url));

        WebResourceResponse response = FetchUrlManager.getInstance().interceptRequest(request);
        // The intercepted response is labelled application/json with UTF-8 encoding.
        assertEquals("application/json", response.getMimeType());
        assertEquals("UTF-8", response.getEncoding());
        // The body is decoded as UTF-8, the encoding the response reports, and its uuid must be a
        // code the server created.
        assertTrue(server.qrCodes.containsKey(new JSONObject(new String(response.getData().readAllBytes(), "UTF-8")).getString("uuid")));
    }

    @Test
    public void aRefusedConnectionIsSuspectedDns() {
        String url = server.address() + "/api/qrcode/query";
        server.stop();
        try {
            new FetchUrlAdapter().execute(NetworkRequest2.get(url).build());
            fail();
        } catch (NetworkException e) {
            // Here a refused connection gives error code 3, unlike 102 through the encrypting
            // CommonNet pair, yet it is still marked as a suspected DNS error.
            assertEquals(3, e.getErrorCode());
            assertTrue(e.isSuspectedDnsError());
        }
    }
}
