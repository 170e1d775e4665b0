/*
 * Tests the reports sent to a local UpdateServer. serve points post_url_path and
 * SoFixUtils.cachedSoUrl at a server on the given port. report posts a status from its own thread
 * and joins it, as the update steps send reports off the main thread. The tests cover crash
 * records that ride along with the next report, the EB flag recorded per installed apk, the crash
 * monitor's parameters, encryption of the client's address, a time report kept after failing and
 * sent on the next start, and fetching the supported API range. Static flags the tests change are
 * restored, and the server is stopped in tearDown.
 */
package com.netease.ntunisdk.unifix.util;

import static com.netease.ntunisdk.unifix.util.SoUpdateTest.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.model.PostRequestHelper;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnifixBaseVersionStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnifixHost host = new UnifixHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    @After
    public void tearDown() {
        host.stop();
        // Some tests never call serve, so there may be no server to stop.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(int port) throws Exception {
        server = new UpdateServer(tmp.newFolder(), port);
        ShareFunc.setPropStr("post_url_path", server.url() + "/api/v1/project/g0/channel/netease/report");
        SoFixUtils.cachedSoUrl = server.url() + "/api/v2/project/g0/so";
    }

    /** A report as the update's steps send it off the main thread (DownloadUtil, UniFixHandlerThread). */
    private static void report(int status) throws InterruptedException {
        // The join makes the post finish before the test reads what the server received.
        Thread sender = new Thread(() -> PostRequestHelper.getInstance().sendPostRequest(RuntimeEnvironment.getApplication(),
                ShareFunc.getPropStr("post_url_path", ""), status, 2));
        sender.start();
        sender.join();
    }

    /** The records of launches that crashed go out with the next report, once each. */
    @Test
    public void launchCrashRecordsAreUploadedOnce() throws Exception {
        serve(0);
        // as the loader records them: patched apk 2.0 over 1.0, and .so version 3 over 1
        LaunchCrashInfo.writeApkLaunchCrashInfo(app, new int[]{3000}, new JSONObject().put("old_apk_version_code", 1)
                .put("old_apk_version_name", "1.0").put("new_apk_version_code", 2).put("new_apk_version_name", "2.0").toString());
        LaunchCrashInfo.writeSoLaunchCrashInfo(app, new JSONObject().put("base_apk_version_code", 1).put("base_apk_version_name", "1.0")
                .put("full_fix_apk_version_code", 1).put("so_version_code", 3).put("last_so_running_version_code", 1)
                .put("current_ctrl", "so_ver_3"), new int[]{3000});

        // The first report also carries the pending crash records. The second report shows each
        // record goes out once.
        report(5);
        report(5);
        List<JSONObject> reports = server.reports();
        // [8, 5, 5]: the apk crash record is sent with status 8 ahead of the two reports of status
        // 5. The .so record goes separately to so/report with status 7.
        assertEquals("[8, 5, 5]", statuses(reports).toString());
        // Version 1 with unifix version 2 follows the record's old and new apk codes, 1 and 2.
        assertEquals("1 2 1", reports.get(0).getInt("version_code") + " " + reports.get(0).getInt("unifix_version_code")
                + " " + reports.get(0).getInt("is_unifix"));
        List<JSONObject> so = server.received("so/report");
        assertEquals("[7]", statuses(so).toString());
        // so_version_code is the last running version (1) and the target is the crashed version
        // (3).
        assertEquals("1 3", so.get(0).getInt("so_version_code") + " " + so.get(0).getInt("target_so_version_code"));
        assertTrue(LaunchCrashInfo.listApkLaunchCrashRecords(app).get(0).reported);
        assertTrue(LaunchCrashInfo.listSoLaunchCrashRecords(app).get(0).reported);
    }

    /** Whether the app is the overseas build (EB) is read from its config once per installed apk. */
    @Test
    public void theOverseasFlagIsReadOncePerInstalledApk() throws Exception {
        // eb.info records, for the apk path given, whether EB was found.
        File info = new File(UniFixDataFiles.getUfDataDir(app), "eb.info");
        String installed = UniFixDataFiles.getBaseApkPath(app);
        // The record names the installed apk, so checkEb takes the flag from it without reading
        // the config.
        UniFixDataFiles.writeFileString(info.getPath(), new JSONObject().put("base_apk_path", installed).put("eb", true).toString());
        try {
            EbChecker.checkEb(app);
            assertTrue(EbChecker.ebEnabled);
            // a record of the apk before an update: the config (no "EB") decides again, and is recorded
            EbChecker.ebEnabled = false;
            UniFixDataFiles.writeFileString(info.getPath(), new JSONObject().put("base_apk_path", "/data/app/old.apk").put("eb", true).toString());
            EbChecker.checkEb(app);
            assertFalse(EbChecker.ebEnabled);
            // The record is rewritten for the installed path with the flag just read, so the next
            // check uses it.
            assertEquals(new JSONObject().put("base_apk_path", installed).put("eb", false).toString(),
                    UniFixDataFiles.readFileString(info.getPath()));
        } finally {
            // ebEnabled is static, so it is reset even when an assertion fails, and later tests
            // start from false.
            EbChecker.ebEnabled = false;
        }
    }

    /** The launcher starts the crash monitor with the project, its key and the app's version. */
    @Test
    public void theCrashMonitorStartsWithTheProjectAndVersion() {
        CrashHunterConfig.configCrashHunter(host.activity, "g0", "g0-unifix-app-key");
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        // engine_version and res_version are both built as code_name of the app's version, here 1
        // and 1.0.
        assertEquals("g0 g0-unifix-app-key 1_1.0 1_1.0", kit.getParam("project") + " " + kit.getParam("appkey") + " "
                + kit.getParam("engine_version") + " " + kit.getParam("res_version"));
    }

    /** The client's address is sent encrypted, and the server reads it back. */
    @Test
    public void theClientsAddressTravelsEncrypted() throws Exception {
        serve(0);
        report(5);
        SoFixUtils.querySoUpdateInfo(app, SoFixUtils.getSoUrl(app), 1, 1, 1);
        // Both the status report and the .so query must leave out the plain ip field; decrypted_ip
        // is the value the server got back by decrypting.
        for (JSONObject body : new JSONObject[]{server.reports().get(0), server.received("so").get(0)}) {
            assertFalse(body.has("ip"));
            assertEquals("192.0.2.10", body.getString("decrypted_ip"));
        }
        // without a known address (the lookup's host cannot be reached) it goes plain and empty
        ShareFunc.setPropStr("ip", "");
        SoFixUtils.querySoUpdateInfo(app, SoFixUtils.getSoUrl(app), 1, 1, 1);
        assertEquals("", server.received("so").get(1).getString("ip"));
        assertFalse(server.received("so").get(1).has("encrypted_ip"));
    }

    /**
     * The time an apk update took goes out with its report; when that report fails it is kept
     * and sent again after the next start's first report.
     */
    @Test
    public void aTimeReportThatFailedIsSentAgainAtTheNextStart() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening, so the
        // first time report fails. serve later binds that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ShareFunc.setPropStr("post_url_path", "http://127.0.0.1:" + port + "/api/v1/project/g0/channel/netease/report");
        // Base version 1 and new version 2 give the kept file its key, full_1_2_patch.
        ShareFunc.setPropInt("base_version_code", 1);
        ShareFunc.setPropInt("new_apk_version_code", 2);
        // as DownloadUtil and UniFixUpdateManager mark the steps of a diff update whose patch failed
        TimeStatistics.markDownloadStart(2, "2.0", false);
        TimeStatistics.markDownloadEnd(0);
        TimeStatistics.startPatch();
        TimeStatistics.endPatch(-1);
        // endFullUpdate runs on its own thread and is joined, so its failed send and the file it
        // keeps are done before the directory is listed.
        Thread ender = new Thread(() -> TimeStatistics.endFullUpdate(app, false));
        ender.start();
        ender.join();
        File[] kept = TimeConsumedRetry.getDir(app).listFiles();
        assertEquals(1, kept.length);
        assertEquals(TimeConsumedRetry.fileNameFor("full_1_2_patch"), kept[0].getName());

        serve(port);
        // UniFixBase's activityRef is pointed at the host's activity before its first report is
        // sent through the host's worker.
        UniFixBase.getInstance().activityRef = new WeakReference<>(host.activity);
        host.worker().sendFirstReport(UniFixBase.getInstance());
        // The wait ends only when the report has arrived and the kept file is gone, which shows it
        // was deleted after being sent.
        UnifixHost.waitFor("the time report again", () -> !server.reports().isEmpty() && !kept[0].exists());
        JSONObject timing = server.reports().get(0);
        assertEquals(11, timing.getInt("unifix_status"));
        assertEquals(-1, timing.getInt("patch_result_code"));
        assertFalse(timing.getBoolean("success"));
        // patch_time_consumed must equal patch_end minus patch_start.
        assertEquals(timing.getLong("patch_end") - timing.getLong("patch_start"), timing.getLong("patch_time_consumed"));
    }

    /** The update server at the address that the asset unifix_debug_info names (its port is fixed). */
    private void serveAtTheAssetsAddress() throws Exception {
        // Retries the fixed port up to 100 times, 200 ms apart (about 20 s), then rethrows the
        // BindException.
        for (int tries = 0; ; tries++) {
            try {
                serve(18500);
                return;
            } catch (java.net.BindException busy) {
                // another run of the app's tests has it for a moment
                if (tries == 100) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** The Android versions that the update library supports are fetched and kept for its version. */
    @Test
    public void theSupportedApiRangeIsFetchedAndKept() throws Exception {
        // The base version is saved first, because the range is fetched and kept for that version.
        UnifixBaseVersionStore.saveBaseVersionAtLaunch(app);
        serveAtTheAssetsAddress();
        server.publishApiRange("1.6.2", 21, 33);
        host.worker().sendReleaseResources(app);
        File cache = new File(UniFixDataFiles.getUfDataDir(app), "android_compatibility.info");
        UnifixHost.waitFor("the range", cache::exists);
        assertEquals("{\"unifix_version\":\"1.6.2\",\"min_api\":21,\"max_api\":33}", UniFixDataFiles.readFileString(cache.getPath()));
        // The range 21–33 is not compatible, while 21–35 below is. So the API level these tests
        // run at lies above 33 and at most 35.
        assertFalse(CompatibilityInfoCache.isCompatible(app));

        // no answer: the range is kept, and asked again before the next update query
        server.stop();
        CompatibilityInfoCache.queryAndCache(app);
        assertTrue(CompatibilityInfoCache.networkFailed);
        assertFalse(CompatibilityInfoCache.isCompatible(app));
        serveAtTheAssetsAddress();
        server.publishApiRange("1.6.2", 21, 35);
        // The retry queries again because the last attempt failed, and it picks up the widened
        // range.
        CompatibilityInfoCache.retryIfNetworkFailed(app);
        assertTrue(CompatibilityInfoCache.isCompatible(app));

        // a version that the server does not know: no range is kept (the library's own applies)
        server.stop();
        serveAtTheAssetsAddress();
        CompatibilityInfoCache.queryAndCache(app);
        assertFalse(cache.exists());
        assertTrue(CompatibilityInfoCache.isCompatible(app));
    }
}
