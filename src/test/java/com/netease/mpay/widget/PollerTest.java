/*
 * Drives a Poller subclass against a local MpayServer under Robolectric and checks which QR-code
 * statuses it reports and when it dismisses. The server's address reaches the code under test only
 * through a system property, so it is set before each test and cleared after. Each poller builds a
 * fresh QrCodeStatusTask every round, records each new status once in the shared seen list, and
 * asks to stop on status 2. runFor advances both real time and the main looper, so work off the
 * main thread and the callbacks it posts both make progress.
 */
package com.netease.mpay.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.mpay.server.response.QrcodeLoginResponse;
import com.netease.mpay.standin.MpayServer;
import com.netease.mpay.task.QrCodeStatusTask;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PollerTest {
    private MpayServer server;
    private final List<String> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MpayServer(null);
        System.setProperty("mpay.server.address", server.address());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mpay.server.address");
    }

    private Poller poller(Activity activity, final String uuid) {
        return new Poller(activity, 50) {
            @Override
            public BaseTask createTask(TaskCallback callback) {
                return new QrCodeStatusTask(activity, "g1", null, uuid, null, callback);
            }

            @Override
            public boolean onResult(Object result) {
                int status = ((QrcodeLoginResponse) result).status;
                // Repeated polls of the same status add nothing, so the list reads as the sequence
                // of distinct statuses: polls returning 0, 0, 1, 1, 2 give [status 0, status 1,
                // status 2].
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals("status " + status)) {
                    seen.add("status " + status);
                }
                // Status 2 is the only one that returns true, and the test expects polling to end
                // there with onDismiss following.
                return status == 2;
            }

            @Override
            public void onDismiss() {
                seen.add("dismissed");
            }
        };
    }

    private void runFor(int ms) throws InterruptedException {
        // Runs ms / 10 rounds of 10 ms each, so runFor(300) is 30 rounds. The real sleep lets
        // network work progress, and idleFor runs what that work posted to the main looper.
        for (int i = 0; i < ms / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        }
    }

    @Test
    public void pollsUntilConfirmedAndStopsOnAnExpiredCode() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MpayServer.QrCode qr = new MpayServer.QrCode();
        qr.uuid = "q1";
        // Long.MAX_VALUE keeps the code from expiring at any point during the test.
        qr.expiresAt = Long.MAX_VALUE;
        server.qrCodes.put("q1", qr);
        poller(activity, "q1").start();
        runFor(300);
        server.scanQrCode("q1");
        runFor(300);
        server.confirmQrCode("q1", server.newAccount("13500005555").userId);
        runFor(500);
        assertEquals("[status 0, status 1, status 2, dismissed]", seen.toString());

        seen.clear();
        // The uuid "gone" was never put in server.qrCodes. The poller is expected to dismiss
        // without reporting any status and to show the toast checked below.
        poller(activity, "gone").start();
        runFor(300);
        assertEquals("[dismissed]", seen.toString());
        assertEquals("二维码已过期", ShadowToast.getTextOfLatestToast());
    }
}
