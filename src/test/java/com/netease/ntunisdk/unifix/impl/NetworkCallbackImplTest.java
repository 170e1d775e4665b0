/*
 * Tests NetworkCallbackImpl in two ways: getHandler() called from a thread without a looper, and,
 * through a booted UpdateGame, the retry of a failed update query when the network reports it is
 * up. networkUp() plays the device's network change by calling every callback the app registered
 * with ConnectivityManager.
 */
package com.netease.ntunisdk.unifix.impl;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import com.netease.ntunisdk.unifix.UpdateGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkCallbackImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A network callback's thread has no looper: the handler comes back at once, on the main looper. */
    @Test
    public void aThreadWithoutLooperGetsAHandlerOnTheMainLooper() throws Exception {
        // The handler is fetched on a new thread that has no looper of its own; the future brings
        // it back, and get() fails the test after five seconds.
        NetworkCallbackImpl callback = new NetworkCallbackImpl(RuntimeEnvironment.getApplication());
        CompletableFuture<Handler> handler = new CompletableFuture<>();
        new Thread(() -> handler.complete(callback.getHandler())).start();
        assertSame(Looper.getMainLooper(), handler.get(5, TimeUnit.SECONDS).getLooper());
    }

    /** The device's network comes up (validated, Wi-Fi) through the callbacks the app registered. */
    private static void networkUp() {
        Context app = RuntimeEnvironment.getApplication();
        // The capabilities are built on a shadow instance, validated and on Wi-Fi, as a working
        // connection reports them.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The registered callbacks are called directly on the calling thread, all with network id
        // 1.
        for (ConnectivityManager.NetworkCallback callback
                : shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi);
        }
    }

    @Test
    public void aQueryLostToTheNetworkIsMadeAgainWhenTheNetworkComesBack() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // the default update at start fails (the server has nothing published: code 16, as for no network)
            game.boot("IS_UNIFIX_CUSTOM_UPDATE", "0");
            assertTrue(await(() -> game.states().contains(6), 10));
            // Publishing version 1 only after the failure means the retried query finds an answer.
            game.server.publish("g0", 1, "1.0", new File(RuntimeEnvironment.getApplication().getPackageResourcePath()), null);
            networkUp();
            assertTrue(await(() -> !game.events("unifixPatchEvent").isEmpty(), 10));
            // Two queries reached the server: the one at boot and the one the network change set
            // off.
            assertEquals(2, game.server.received("uniconfig").size());
            // once a query was answered, a network change queries no more
            networkUp();
            // The wait runs its full two seconds, and a third query within them fails the test.
            assertFalse(await(() -> game.server.received("uniconfig").size() > 2, 2));
        }
    }
}
