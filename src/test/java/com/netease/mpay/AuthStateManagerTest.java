/*
 * Runs AuthStateManager against a local MpayServer whose address is placed in the
 * mpay.server.address system property. Two back-to-back requests for game key g1 both succeed,
 * cause a single hit on the login_methods path, and leave a cached result. After the server stops,
 * a new request fails with NETWORK. Outcomes are collected as strings and awaited by idling the
 * main looper.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.server.response.AuthResponse;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.storage.module.AccountModule;
import com.netease.mpay.task.AuthTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthStateManagerTest {
    private MpayServer server;
    /**
     * Each callback appends name:ok:<maxExLoginInfos> or name:<error>, in the order the callbacks
     * run.
     */
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server; tearDown stops it, clears the property and resets the
        // singleton, so no cached state reaches the next test.
        server = new MpayServer(null);
        System.setProperty("mpay.server.address", server.address());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
        AuthStateManager.getInstance().reset();
    }

    private AuthStateManager.AuthCallback record(final String name) {
        return new AuthStateManager.AuthCallback() {
            @Override
            public void onAuthSuccess(AccountModule account, AuthResponse response) {
                outcomes.add(name + ":ok:" + account.maxExLoginInfos);
            }

            @Override
            public void onAuthError(AuthTask.ErrorType error, String message) {
                outcomes.add(name + ":" + error);
            }
        };
    }

    /**
     * Polls up to 2000 × 10 ms = 20 s, idling the main looper each round so callbacks posted to it
     * run; the caller's asserts catch any shortfall.
     */
    private void awaitOutcomes(int n) throws InterruptedException {
        for (int i = 0; i < 2000 && outcomes.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void requestsForOneKeyShareOneAuthTask() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AuthStateManager manager = AuthStateManager.getInstance();
        manager.requestAuth(activity, "g1", false, record("a"));
        manager.requestAuth(activity, "g1", false, record("b"));
        awaitOutcomes(2);
        // Both callbacks receive an account whose maxExLoginInfos is 5, in request order.
        assertEquals("[a:ok:5, b:ok:5]", outcomes.toString());
        // One hit on the login methods path shows the two requests were served by a single call.
        assertEquals(Integer.valueOf(1), server.hits.get("/games/g1/login_methods"));
        assertTrue(manager.getCachedResult(activity, "g1").json.contains("login_config"));

        // With the server stopped, a new request still goes to the network despite the cached
        // result, and it fails with NETWORK.
        server.stop();
        manager.requestAuth(activity, "g1", false, record("c"));
        awaitOutcomes(3);
        assertEquals("c:NETWORK", outcomes.get(2));
    }
}
