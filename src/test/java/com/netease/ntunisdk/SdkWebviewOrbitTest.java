/*
 * Tests the webview_orbit channel as the game calls it through SdkMgr. setUp serves a 40000-byte
 * game.apk from a FileServer over a temporary folder and starts the host on a Robolectric
 * activity. It also registers an installer activity that can view content-scheme APKs. ask clears
 * the recorded answers, sends one call and runs the main looper, then requires exactly one
 * extendFuncCall answer. wbDownload nests a download job, serialised to a string, inside the
 * wbDownload call. The download tests then poll for the installer intent or for the status to
 * return to the start.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.FileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkWebviewOrbitTest {
    /**
     * The MIME type is both registered on the installer's filter and checked on the install
     * intent.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The callback can add from another thread, so every access synchronises on the list; only
     * extendFuncCall answers are kept.
     */
    private final List<String> heard = new ArrayList<>();
    private FileServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        File www = tmp.newFolder();
        // Only the file's presence and size matter, so it is all zero bytes.
        Files.write(new File(www, "game.apk").toPath(), new byte[40000]);
        server = new FileServer(www, 0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.setGameCallback((name, data) -> {
            if ("extendFuncCall".equals(name)) {
                synchronized (heard) {
                    heard.add(data);
                }
            }
        });
        // init must come before getInst() is used; the ntInit callback's code is ignored.
        SdkMgr.init(activity);
        SdkMgr.getInst().ntInit(code -> { });
        // the device's package installer
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK);
        pm.addIntentFilterForActivity(installer, filter);
    }

    @After
    public void tearDown() {
        // The server is stopped after each test.
        server.stop();
    }

    @Test
    public void wbDownloadStartsTheInstallerForTheFinishedApk() throws Exception {
        // The first ask reports the start; a second ask while the file is still loading reports
        // __DOWNLOADING__.
        String call = wbDownload("game.apk", "apk1");
        assertEquals("__DOWNLOAD_START__", ask(call).get("webviewOrbitStatus"));
        assertEquals("__DOWNLOADING__", ask(call).get("webviewOrbitStatus"));
        Intent install = null;
        // The test polls for up to 1600 × 25 ms = 40 s for the installer to be started.
        for (int i = 0; i < 1600 && install == null; i++) {
            Thread.sleep(25);
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("installer started", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The APK is handed over through a file provider URI with read permission granted, so the
        // installer can open it.
        assertEquals("com.netease.onmyoji.WBOrbit.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Once the install has started, asking again starts a new download, answered to the web
        // side through NGWebViewCallbackToWeb.
        JSONObject again = ask(call);
        assertEquals("NGWebViewCallbackToWeb", again.get("methodId"));
        assertEquals("__DOWNLOAD_START__", again.get("webviewOrbitStatus"));
        // the receiver for the installed package goes with the first exit; a second finds none
        SdkMgr.getInst().exit();
        SdkMgr.getInst().exit();
    }

    @Test
    public void aDownloadThatFailedCanBeAskedForAgain() throws Exception {
        // missing.apk is not in the served folder, so the download fails.
        String call = wbDownload("missing.apk", "apk2");
        assertEquals("__DOWNLOAD_START__", ask(call).get("webviewOrbitStatus"));
        String status = "";
        // The test polls for up to 200 × 100 ms = 20 s until a repeated ask reports
        // __DOWNLOAD_START__ again, which shows the failed job was not left stuck.
        for (int i = 0; i < 200 && !"__DOWNLOAD_START__".equals(status); i++) {
            Thread.sleep(100);
            status = ask(call).getString("webviewOrbitStatus");
        }
        assertEquals("__DOWNLOAD_START__", status);
        // The failure came from a HEAD request that the server answered with 404.
        assertTrue(server.log().contains("HEAD /missing.apk 404"));
    }

    @Test
    public void hasAppInstalledAndGetExternalFilesDirAnswerTheGameOrTheWebPage() throws Exception {
        // Without appId the call asks about the app's own package, so the answer is true under the
        // call's own methodId.
        JSONObject own = ask("{\"channel\":\"webview_orbit\",\"methodId\":\"hasAppInstalled\"}");
        assertEquals(true, own.get("result"));
        assertEquals("hasAppInstalled", own.get("methodId"));
        // With callback_mode "web" the answer goes through NGWebViewCallbackToWeb; an absent
        // package gives false.
        JSONObject other = ask("{\"channel\":\"webview_orbit\",\"methodId\":\"hasAppInstalled\",\"appId\":\"com.example.none\",\"callback_mode\":\"web\"}");
        assertEquals(false, other.get("result"));
        assertEquals("NGWebViewCallbackToWeb", other.get("methodId"));
        // In native mode the result is the activity's external files directory path.
        JSONObject dir = ask("{\"channel\":\"webview_orbit\",\"methodId\":\"getExternalFilesDir\",\"callback_mode\":\"native\"}");
        assertEquals(activity.getExternalFilesDir(null).getPath(), dir.getString("result"));
    }

    private String wbDownload(String path, String downloadid) throws Exception {
        // The downloaded file goes to <external files dir>/<downloadid>.apk, for example apk1.apk.
        File apk = new File(activity.getExternalFilesDir(null), downloadid + ".apk");
        // Only game.apk is written to the served folder, so configurl points at a file the server
        // does not have.
        JSONObject job = new JSONObject().put("methodId", "download").put("projectid", "wb").put("downloadid", downloadid)
                .put("type", "other").put("configurl", server.url("wb.cfg"))
                .put("downfile", new JSONArray().put(new JSONObject().put("targeturl", server.url(path)).put("filepath", apk.getPath())));
        // executeJson carries the job as a string, not as a nested object.
        return new JSONObject().put("channel", "webview_orbit").put("methodId", "wbDownload")
                .put("executeJson", job.toString()).put("installPackageName", "com.example.game").toString();
    }

    /** The answer that the call gives the game (or the web page) at once. */
    private JSONObject ask(String call) throws Exception {
        // Clearing first means the answer read below belongs to this call alone.
        synchronized (heard) {
            heard.clear();
        }
        SdkMgr.getInst().ntExtendFunc(call);
        // Running the main looper delivers answers that were posted to the main thread before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (heard) {
            // If the count is not 1, the message lists every answer that arrived.
            assertEquals(heard.toString(), 1, heard.size());
            return new JSONObject(heard.get(0));
        }
    }
}
