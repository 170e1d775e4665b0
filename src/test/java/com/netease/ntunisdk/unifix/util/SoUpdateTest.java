/*
 * Drives the .so library update end to end against a local UpdateServer, checking what it
 * downloads, merges, reports and refuses. setUp builds an installed apk carrying liba and libb,
 * registers the device ABI and points the .so query at the server. It also fills the ShareFunc
 * properties that the reports read. publishNewLibA stages a newer liba under version 3, query()
 * runs the version check, and runOnPatchScreen opens UniFixPatchActivity and waits for the final
 * report. Each test builds a fresh UnifixHost whose constructor resets shared static state, and
 * tearDown stops both the host and the server so the next test starts clean.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoUpdateTest {
    /**
     * Used everywhere the device ABI must agree: the lib folder inside the apk, the saved "abis"
     * list, the published library and the platform the query sends.
     */
    static final String ABI = "armeabi-v7a";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built per test instance, so its constructor's reset of static state runs before setUp.
     */
    private final UnifixHost host = new UnifixHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private File published;
    /**
     * Codes passed to UniFixPatchActivity.updateStateListener, kept as strings so a test compares
     * the whole sequence with one toString, such as "[3, 5]".
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the installed apk carries two libraries of the device's abi
        File apk = UnifixHost.zip(tmp.newFile("base.apk"), "classes.dex", "dex",
                "lib/" + ABI + "/liba.so", "old a", "lib/" + ABI + "/libb.so", "b");
        // Robolectric's package record is edited in place, so the app reports the zip above as its
        // installed apk and the code reads the unchanged libraries from it.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.applicationInfo.sourceDir = apk.getPath();
        UniFixSoUtils.saveOtherConfigValue(app, "abis", new JSONArray().put(ABI));
        published = tmp.newFolder("published");
        server = new UpdateServer(published, 0);
        // Every .so query of the test goes to the local server, under project g0.
        SoFixUtils.cachedSoUrl = server.url() + "/api/v2/project/g0/so";
        // what UniFixBase.init and unifixVersionInfo leave for the reports
        ShareFunc.setPropStr("project", "g0");
        ShareFunc.setPropStr("channel_id", "netease");
        ShareFunc.setPropInt("version_code", 1);
        ShareFunc.setPropInt("base_version_code", 1);
        ShareFunc.setPropStr("version_name", "1.0");
        ShareFunc.setPropInt("current_so_version", 1);
        // Set after the host's reset, which clears this listener.
        UniFixPatchActivity.updateStateListener = (code, msg) -> states.add(code + "");
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /**
     * Returns the zip that the server serves for the new liba, so a test can overwrite it between
     * the query and the download.
     */
    private File publishNewLibA() throws Exception {
        File so = new File(tmp.newFolder(), "liba.so");
        Files.write(so.toPath(), "new a".getBytes(StandardCharsets.UTF_8));
        // Version 3 ("1.0.3") targets version code 1, the installed one, and asks for a status-bar
        // notice with this title and text.
        server.publish("g0", 3, "1.0.3", null, new JSONObject().put("for_version_code", 1)
                .put("notification_prompt", 1).put("prompt_title", "Update").put("prompt_content", "New resources are ready"));
        server.publishSo("g0", 3, ABI, so);
        return new File(published, "g0/3/so/" + ABI + "/liba.so.zip");
    }

    /** What UniFixUpdateManager asks after the apk query: the .so update of the running version. */
    private int query() {
        // In these tests 0 means an update is offered and -1 that none is; the first argument is
        // the running .so version, 3 in the rollback test.
        return SoFixUtils.handleVersionConflict(app, SoFixUtils.getSoUrl(app), 1, 1, 1, 1);
    }

    private void runOnPatchScreen() throws InterruptedException {
        Robolectric.buildActivity(UniFixPatchActivity.class,
                new Intent(app, UniFixPatchActivity.class).putExtra("uncontrollable_ver_force", 11)).setup();
        // Status 9 is the last report of a finished run, so this waits out the whole download and
        // merge.
        UnifixHost.waitFor("the .so fix's end", () -> statuses(server.received("so/report")).contains(9));
    }

    /** The unifix_status of each report received, oldest first. */
    static List<Integer> statuses(List<JSONObject> reports) {
        List<Integer> out = new ArrayList<>();
        for (JSONObject r : reports) {
            // optInt gives 0 for a report without the field, so such reports still keep their
            // place in the list.
            out.add(r.optInt("unifix_status"));
        }
        return out;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The newer .so version is queried, its changed library downloaded, checked and merged. */
    @Test
    public void aNewerSoIsDownloadedCheckedAndMergedWithTheInstalledOnes() throws Exception {
        // Step progress is off after each reset; it must be on before publishing so every step
        // reaches the game.
        StepProgressReporter.enabled = true;
        publishNewLibA();
        assertEquals(0, query());
        // The first request on "so" is the version query; it must carry the ABI and the running
        // .so version 1.
        JSONObject asked = server.received("so").get(0);
        assertEquals(ABI, asked.getString("platform"));
        assertEquals(1, asked.getInt("so_version_code"));
        // The query stores the offered version (3) for the later download.
        assertEquals(3, ShareFunc.getPropInt("new_so_version_code", 0));

        runOnPatchScreen();
        assertEquals("[3, 5]", states.toString());
        String ctrl = SoFixUtils.getSoUpdateCurrentCtrl();
        File lib = new File(UniFixSoUtils.getSoUfRootDir(app), ctrl + "/lib/" + ABI);
        // liba comes from the download, while libb is copied from the installed apk: the merge
        // combines the changed library with the unchanged ones.
        assertEquals("new a", read(new File(lib, "liba.so")));
        assertEquals("b", read(new File(lib, "libb.so")));
        // The version config written in the new ctrl folder names that folder as current, so the
        // next start can load it.
        JSONObject ready = new JSONObject(read(new File(UniFixSoUtils.getSoUfRootDir(app), ctrl + "/unifixSoConfig.info")));
        assertEquals(3, ready.getInt("so_version_code"));
        assertEquals(ctrl, ready.getString("current_ctrl"));
        // started, downloaded, merged, and the time it took
        assertEquals("[5, 1, 6, 9]", statuses(server.received("so/report")).toString());
        List<String> steps = new ArrayList<>();
        for (JSONObject j : host.heard("unifixStepProgress")) {
            // Only finished steps are kept, so each step appears once in the order it ended.
            if (j.getString("progress").equals("100.00")) {
                steps.add(j.getString("step"));
            }
        }
        assertEquals("[parse, download, match, unzip, merge, success]", steps.toString());
        // the update asked for a notice in the status bar
        UnifixHost.waitFor("the notice", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size() == 1);
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("New resources are ready", notice.extras.getString(Notification.EXTRA_TEXT));
    }

    /** A library that changed on its way fails the MD5 check: reported, nothing merged. */
    @Test
    public void aDownloadThatDoesNotMatchItsMd5IsReportedAndNotMerged() throws Exception {
        File zip = publishNewLibA();
        assertEquals(0, query());
        // Overwrites the served zip after the query has recorded its MD5, so the download no
        // longer matches.
        UnifixHost.zip(zip, "liba.so", "tampered");
        runOnPatchScreen();
        // Only the first state code is heard; the one that followed a merge in the first test
        // never comes.
        assertEquals("[3]", states.toString());
        assertTrue(statuses(server.received("so/report")).toString(), statuses(server.received("so/report")).containsAll(Arrays.asList(2, 4)));
        // No version config is written, so the next start keeps running the installed libraries.
        assertFalse(new File(UniFixSoUtils.getSoUfRootDir(app), SoFixUtils.getSoUpdateCurrentCtrl() + "/unifixSoConfig.info").exists());
    }

    /** A running .so version that the server withdrew is flagged to go back; nothing new is staged. */
    @Test
    public void aWithdrawnRunningSoIsRolledBack() throws Exception {
        // Version 3 is written as already running, both in its ctrl folder and in the main config
        // file.
        JSONObject running = new JSONObject().put("current_ctrl", "so_ver_3").put("so_version_code", 3).put("so_fix_flag", 1);
        File config = new File(UniFixSoUtils.getSoUfRootDir(app), "so_ver_3/unifixSoConfig.info");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), running.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(UniFixSoUtils.getUniFixSoConfigFile(app).toPath(), running.toString().getBytes(StandardCharsets.UTF_8));

        // The server has no version 3 published, so the check with a running version of 3 returns
        // -1.
        assertEquals(-1, SoFixUtils.handleVersionConflict(app, SoFixUtils.getSoUrl(app), 3, 1, 1, 1));
        JSONObject flagged = new JSONObject(read(config));
        // The config is marked to go back and the flag that enabled version 3 is cleared.
        assertEquals(1, flagged.getInt("so_fix_version_need_go_back"));
        assertEquals(0, flagged.getInt("so_fix_flag"));
        assertEquals(null, SoFixUtils.getSoUpdateCurrentCtrl());
    }

    /**
     * UnifixReset records the running .so version as ignored: the same content is not offered
     * again, new content under that version is. A damaged record blocks once, then is repaired.
     */
    @Test
    public void aResetSoVersionIsSkippedUntilItsContentChanges() throws Exception {
        publishNewLibA();
        assertEquals(0, query());
        // the next start runs the merged version
        JSONObject running = new JSONObject().put("current_ctrl", SoFixUtils.getSoUpdateCurrentCtrl()).put("so_version_code", 3)
                .put("so_content_tag", ShareFunc.getPropStr("so_update_content_tag")).put("so_content_tag_version", 2);
        Files.write(UniFixSoUtils.getUniFixSoConfigFile(app).toPath(), running.toString().getBytes(StandardCharsets.UTF_8));
        // The reset is requested through the SDK's extend call, as the game would make it, and
        // answers asynchronously.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unifixReset\",\"channel\":\"channel_unifix\"}");
        UnifixHost.waitFor("the reset", () -> !host.heard("unifixReset").isEmpty());
        assertTrue(host.heard("unifixReset").get(0).getBoolean("result"));

        // The same version with the same content is now skipped, and nothing is staged.
        assertEquals(-1, query());
        assertEquals(null, SoFixUtils.getSoUpdateCurrentCtrl());
        File record = VersionInfoStore.getSoVerFile(app);
        // A record that is not JSON makes the next check return -1 once and is rewritten as format
        // 2 with ignore_ver 0.
        Files.write(record.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1, query());
        assertEquals("{\"format_version\":2,\"ignore_ver\":0}", read(record));

        // Version 3 is ignored again, but new library content is published under the same version
        // number, so the query offers it and clears the ignore record.
        VersionInfoStore.setSoIgnoreVersion(app, 3);
        File so = new File(tmp.newFolder(), "liba.so");
        Files.write(so.toPath(), "newer a".getBytes(StandardCharsets.UTF_8));
        server.publishSo("g0", 3, ABI, so);
        assertEquals(0, query());
        assertEquals(0, VersionInfoStore.getSoIgnoreVersion(app));
    }

    /** A .so version that crashed the launch too often is banned: not offered, and the server hears why. */
    @Test
    public void aSoVersionBannedForLaunchCrashesIsNotOffered() throws Exception {
        publishNewLibA();
        assertEquals(0, query());
        // Marks version 3 as banned for launch crashes for the ctrl folder that the query staged.
        LaunchCrashInfo.setSoLaunchCrashBanned(app, 1, 1, 3, SoFixUtils.getSoUpdateCurrentCtrl());
        assertEquals(-1, query());
        UnifixHost.waitFor("the report", () -> !server.received("so/report").isEmpty());
        // The first report on "so/report" carries the refusal: status 8, reason 3 and the refused
        // version 3.
        JSONObject report = server.received("so/report").get(0);
        assertEquals(8, report.getInt("unifix_status"));
        assertEquals(3, report.getInt("not_update_reason"));
        assertEquals(3, report.getInt("target_so_version_code"));
    }
}
