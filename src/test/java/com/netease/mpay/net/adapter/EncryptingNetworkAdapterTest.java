/*
 * Runs EncryptingNetworkAdapter wrapped around a CommonNetAdapter against an MpayServer given the
 * same key name as AppContext.appInfo. It checks that form posts and a GET reach the server with
 * their values intact, that an error status and body come back unchanged, and that a stopped
 * server raises a NetworkException. post sends a URL-encoded form through the adapter. setUp
 * builds a fresh server and adapter for each test, and tearDown stops the server and clears
 * appInfo.
 */
package com.netease.mpay.net.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.netease.mpay.AppContext;
import com.netease.mpay.net.NetworkException;
import com.netease.mpay.net.NetworkRequest2;
import com.netease.mpay.net.NetworkResponse;
import com.netease.mpay.net.internal.commonnet.CommonNetAdapter;
import com.netease.mpay.standin.MpayServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EncryptingNetworkAdapterTest {
    private MpayServer server;
    private EncryptingNetworkAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = new MpayServer("mk_test");
        // Server and appInfo are given the same name, mk_test; the round trips below rely on both
        // sides agreeing.
        AppContext.appInfo = new AppContext.AppInfo("mk_test");
        adapter = new EncryptingNetworkAdapter(new CommonNetAdapter(RuntimeEnvironment.getApplication(), "g1", 0, false));
    }

    @After
    public void tearDown() {
        server.stop();
        AppContext.appInfo = null;
    }

    private NetworkResponse post(String path, String form) throws NetworkException {
        return adapter.execute(NetworkRequest2.post(server.address() + path)
                .setHeaders(Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"))
                .setBodyText(form).build());
    }

    @Test
    public void encryptedPostAndGetRoundTripThroughTheServer() throws Exception {
        // The form value abc%2B%3D is URL-encoded; the server stores the decoded abc+= under its
        // ext_ci/ci_code pair, here e1/c1.
        assertEquals(200, post("/api/devices/data/upload", "device_id=d1&ext_ci=e1&ci_code=c1&data=abc%2B%3D").getStatusCode());
        assertEquals("abc+=", server.deviceData.get("e1/c1"));

        NetworkResponse r = post("/api/devices/data/recovery", "device_id=d1&ext_ci=e1&ci_code=c1");
        assertEquals("abc+=", new JSONObject(r.getBodyText()).getString("data"));

        // A GET with a query also passes through the wrapper, and the uuid it returns must be a
        // code the server recorded.
        NetworkResponse get = adapter.execute(NetworkRequest2.get(server.address() + "/api/qrcode/create_login?game_id=g1&device_id=d1").build());
        String uuid = new JSONObject(get.getBodyText()).getString("uuid");
        assertTrue(server.qrCodes.containsKey(uuid));
    }

    @Test
    public void serverErrorKeepsItsStatusAndReason() throws Exception {
        // Nothing was stored under none/none, so the server answers 404 with its not-found code,
        // and the adapter returns this as a response instead of throwing.
        NetworkResponse r = post("/api/devices/data/recovery", "device_id=d1&ext_ci=none&ci_code=none");
        assertEquals(404, r.getStatusCode());
        assertEquals(MpayServer.CODE_NOT_FOUND, new JSONObject(r.getBodyText()).getInt("code"));
    }

    @Test
    public void unreachableServerIsAConnectionError() throws Exception {
        String url = server.address() + "/api/qrcode/query";
        // The URL is built first and the server stopped afterwards, so the request goes to a port
        // where nothing listens.
        server.stop();
        try {
            adapter.execute(NetworkRequest2.get(url).build());
            fail();
        } catch (NetworkException e) {
            // Through this adapter pair a refused connection reports error code 102 and is flagged
            // as a suspected DNS error.
            assertEquals(102, e.getErrorCode());
            assertTrue(e.isSuspectedDnsError());
        }
    }
}
