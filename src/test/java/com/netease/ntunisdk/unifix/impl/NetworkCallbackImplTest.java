package com.netease.ntunisdk.unifix.impl;

import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkCallbackImplTest {
    /** A network callback's thread has no looper: the handler comes back at once, on the main looper. */
    @Test
    public void aThreadWithoutLooperGetsAHandlerOnTheMainLooper() throws Exception {
        NetworkCallbackImpl callback = new NetworkCallbackImpl(RuntimeEnvironment.getApplication());
        CompletableFuture<Handler> handler = new CompletableFuture<>();
        new Thread(() -> handler.complete(callback.getHandler())).start();
        assertSame(Looper.getMainLooper(), handler.get(5, TimeUnit.SECONDS).getLooper());
    }
}
