/*
 * Drives UniFixPatchActivity without the host's update query: each test writes the props an update
 * answer would leave through ShareFunc, serves the apk and diff from a FileServer folder, and
 * reads the reports the activity posts to an UpdateServer. States reach states through the static
 * updateStateListener, dialogSaying() waits for each new alert by its message, and tap() presses a
 * button and drains the main looper. Covered are the full apk install, a diff the patcher refuses,
 * a download retried on the player's word, and the fallback strategy sending the player to the
 * browser or to the full apk in the app after download, merge or launch failures.
 */
package com.netease.ntunisdk.unifix.util;

import static com.netease.ntunisdk.unifix.util.SoUpdateTest.statuses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.netease.ntunisdk.server.FileServer;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;
import com.netease.ntunisdk.unifix.model.FallbackConfig;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Stopped in tearDown; its activity is the one the crash fallback test runs on.
     */
    private final UnifixHost host = new UnifixHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private File www;
    private FileServer files;
    private UpdateServer server;
    /**
     * Filled by the listener set in setUp, in the order the activity reports the codes.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        www = tmp.newFolder();
        files = new FileServer(www, 0);
        server = new UpdateServer(tmp.newFolder(), 0);
        // Reports from the activity go to this server's report path for project g0.
        ShareFunc.setPropStr("post_url_path", server.url() + "/api/v1/project/g0/channel/netease/report");
        // The listener is static, so each setUp replaces the one the previous test left.
        UniFixPatchActivity.updateStateListener = (code, msg) -> states.add(code);
        // the device's package installer
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // The installer as UpdateGame registers it, so the first test's install intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    @After
    public void tearDown() {
        host.stop();
        files.stop();
        server.stop();
    }

    /** The new apk as the update's answer names it (UniFixUpdateManager stores these props). */
    private File newApk() throws Exception {
        // The running app's own apk is copied in as version 2, under the name the file provider
        // URI and the fallback URLs use.
        File apk = new File(www, "g0-2.0.apk");
        Files.copy(Paths.get(app.getPackageResourcePath()), apk.toPath());
        // new_apk_md5_hex is derived from this md5 by UniFixUtils.getHashHex, and the first test
        // expects that hex as a path segment of the install URI.
        String md5 = UpdateFilesTest.md5(Files.readAllBytes(apk.toPath()));
        ShareFunc.setPropStr("new_apk_md5", md5);
        ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(md5));
        ShareFunc.setPropStr("new_apk_name", apk.getName());
        ShareFunc.setPropLong("new_apk_size", apk.length());
        ShareFunc.setPropInt("new_apk_version_code", 2);
        return apk;
    }

    /** The diff from the running version (diff_arithmetic 1: the native patcher). */
    private void diff(String config) throws Exception {
        // The diff cases need the full apk props as well, since the merge fallback downloads the
        // full apk.
        newApk();
        // The diff is plain text; its md5 and size are set from these bytes, so download and match
        // succeed and only the patch step fails.
        byte[] diff = "a diff from 1.0 to 2.0".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(www, "from-1.patch").toPath(), diff);
        ShareFunc.setPropStr("diff_address", files.url("from-1.patch"));
        ShareFunc.setPropStr("diff_md5", UpdateFilesTest.md5(diff));
        ShareFunc.setPropLong("diff_size", diff.length);
        ShareFunc.setPropInt("diff_arithmetic", 1);
        // config_info_str takes each test's settings, such as fault_tolerance or
        // forced_installation.
        ShareFunc.setPropStr("config_info_str", config);
    }

    private ActivityController<UniFixPatchActivity> openPatchScreen(int force) {
        // uncontrollable_ver_force is 1 in the full apk test, 0 in the other tests that open the
        // screen, and 5 for the second screen of the in-app test.
        return Robolectric.buildActivity(UniFixPatchActivity.class,
                new Intent(app, UniFixPatchActivity.class).putExtra("uncontrollable_ver_force", force)).setup();
    }

    /**
     * Remembers the dialog dialogSaying() last returned, so the next call waits for a different
     * one.
     */
    private static Dialog dialog;

    /** Waits for a new dialog with this text, as the player sees it. */
    private AlertDialog dialogSaying(String text) throws InterruptedException {
        // Needs a showing AlertDialog other than the previous one whose message contains the text;
        // a null message reads as "null".
        UnifixHost.waitFor("a dialog saying " + text, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != dialog && latest instanceof AlertDialog && latest.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) latest).getMessage()).contains(text);
        });
        dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** The statuses of the n reports that the server has received (sent on their own threads), sorted. */
    private List<Integer> reports(int n) throws InterruptedException {
        // Waits for at least n reports, then sorts their statuses because their threads send them
        // in any order.
        UnifixHost.waitFor(n + " reports", () -> server.reports().size() >= n);
        List<Integer> sorted = statuses(server.reports());
        Collections.sort(sorted);
        return sorted;
    }

    private static void tap(AlertDialog dialog, int button) {
        // The click runs its listener at once; idling the main looper then runs what it posted
        // before the next assertion.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The full apk of the newest version is downloaded, matched and installed over the app. */
    @Test
    public void theFullApkIsDownloadedMatchedAndInstalledOverTheApp() throws Exception {
        File apk = newApk();
        // The download address, size and md5 point at the copied apk, and is_overlay_update 1
        // installs it over the app.
        ShareFunc.setPropStr("apk_download_address", files.url(apk.getName()));
        ShareFunc.setPropLong("apk_size", apk.length());
        ShareFunc.setPropStr("apk_md5", ShareFunc.getPropStr("new_apk_md5"));
        ShareFunc.setPropInt("is_overlay_update", 1);
        // Forced (1), the screen asks at once whether to install.
        openPatchScreen(1);

        tap(dialogSaying("Install it now?"), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI joins the file provider's authority, the unifix_apk path, the md5 hex and the
        // apk's name.
        assertEquals("content://com.netease.onmyoji.unifix.fileProvider/unifix_apk/"
                + UniFixUtils.getHashHex(ShareFunc.getPropStr("new_apk_md5")) + "/" + apk.getName(), install.getDataString());
        // The read grant lets the installer open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // downloading, done; the reports: download started, matched, the time it took
        assertEquals("[2, 4]", states.toString());
        assertEquals("[0, 5, 11]", reports(3).toString());
        // The timing report is found by the index of 11 in the unsorted statuses, which follow the
        // order of server.reports().
        JSONObject timing = server.reports().get(statuses(server.reports()).indexOf(11));
        assertTrue(timing.getBoolean("success") && timing.getBoolean("only_download"));
        assertTrue(timing.getLong("download_end") >= timing.getLong("download_start"));
    }

    /** The diff is downloaded and matched; the patcher cannot patch, so the player may retry or go on. */
    @Test
    public void aDiffThatCannotBePatchedLeavesTheChoiceToThePlayer() throws Exception {
        // With fault_tolerance 1 the refusal's negative button lets the game go on, state 6.
        diff("{\"fault_tolerance\":1}");
        openPatchScreen(0);

        tap(dialogSaying("could not be applied"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[2, 6]", states.toString());
        // download started, matched, the time it took, not patched (2, 7)
        assertEquals("[0, 2, 5, 7, 11]", reports(5).toString());
        // patch_result_code -1 in the timing report stands for the refused patch.
        assertEquals(-1, server.reports().get(statuses(server.reports()).indexOf(11)).getInt("patch_result_code"));
    }

    /** A failed download asks to retry; the retry downloads again and goes on to the match. */
    @Test
    public void aFailedDownloadIsRetriedOnThePlayersWord() throws Exception {
        diff("{\"fault_tolerance\":0}");
        // Moving the diff away makes its URL fail, so the first download fails; it is put back
        // before the retry.
        File patch = new File(www, "from-1.patch");
        File away = new File(www, "away");
        assertTrue(patch.renameTo(away));
        openPatchScreen(0);

        AlertDialog failed = dialogSaying("download failed");
        // The failed download's negative button reads Exit.
        assertEquals("Exit", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(away.renameTo(patch));
        tap(failed, DialogInterface.BUTTON_POSITIVE);
        dialogSaying("could not be applied");
        // the failed download (4, 7 and its time), then the retry as above
        assertEquals("[0, 2, 4, 5, 5, 7, 7, 11, 11]", reports(9).toString());
    }

    /** The answer's fallback strategy: after how many failures of a download / merge, which way (1 browser, 2 in app). */
    private static JSONObject strategy(int downloads, int downloadAction, int merges, int mergeAction) throws Exception {
        // The launch crash threshold and action are fixed at 3 and 1 in every strategy built here.
        return new JSONObject().put("download_failed_threshold", downloads).put("download_failed_action", downloadAction)
                .put("merge_failed_threshold", merges).put("merge_failed_action", mergeAction)
                .put("crash_on_start_threshold", 3).put("crash_on_start_action", 1);
    }

    private JSONObject fallbackReport() throws InterruptedException {
        // Waits for a status 10 report and returns the first one the server received.
        UnifixHost.waitFor("the fallback report", () -> statuses(server.reports()).contains(10));
        return server.reports().get(statuses(server.reports()).indexOf(10));
    }

    /** After the download failed as often as the update allows, the player is sent to the browser. */
    @Test
    public void repeatedDownloadFailuresSendThePlayerToTheBrowser() throws Exception {
        diff("{\"forced_installation\":0}");
        // Deleting the diff makes every download fail; with a download threshold of 1 the first
        // failure already hands over to the fallback.
        assertTrue(new File(www, "from-1.patch").delete());
        String url = files.url("g0-2.0.apk");
        // The fallback download names the full apk's URL and md5, and its size field is 9.
        FallbackConfig.getInstance().parseFromData(new JSONObject()
                .put("fallback_strategy", strategy(1, 1, 3, 1))
                .put("fallback_download", new JSONObject().put("url", url).put("md5", ShareFunc.getPropStr("new_apk_md5")).put("size", 9)));
        ActivityController<UniFixPatchActivity> screen = openPatchScreen(0);

        AlertDialog browser = dialogSaying("in the browser?");
        // The browser offer's negative button reads Cancel.
        assertEquals("Cancel", browser.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        tap(browser, DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url, open.getDataString());
        // fallback_browser_pending 1 records that the player left for the browser.
        assertEquals(1, ShareFunc.getPropInt("fallback_browser_pending", 0));
        JSONObject report = fallbackReport();
        // The three numbers are scene, result and action: scene 1 after download failures, result
        // 0 for the accepted offer, action 1 the browser.
        assertEquals("1 0 1", report.getInt("fallback_scene") + " " + report.getInt("fallback_result") + " " + report.getInt("fallback_action"));

        // back from the browser the offer is made again; turned down, the game goes on
        screen.pause().resume();
        tap(dialogSaying("in the browser?"), DialogInterface.BUTTON_NEGATIVE);
        // Turning the offer down clears the pending flag back to 0.
        assertEquals(0, ShareFunc.getPropInt("fallback_browser_pending", 0));
        // fallback_result 1 marks the refusal, against 0 when the offer was taken.
        UnifixHost.waitFor("the refusal's report", () -> server.reports().toString().contains("\"fallback_result\":1"));
        assertTrue(states.contains(6));
        // After the refusal the screen finishes itself.
        assertTrue(screen.get().isFinishing());
    }

    /** A diff that cannot be merged is replaced by the full apk downloaded in the app, or the game goes on. */
    @Test
    public void anUnmergeableDiffIsReplacedByTheFullApkInTheApp() throws Exception {
        // The config names the full apk's address and version 2, which the in-app fallback
        // downloads after the merge fails.
        diff(new JSONObject().put("fault_tolerance", 1).put("new_apk_address", files.url("g0-2.0.apk"))
                .put("new_apk_version_code", 2).toString());
        // overlay_installation 1 installs the full apk over the app instead of splitting it.
        ShareFunc.setPropInt("overlay_installation", 1);
        // Merge threshold 1 with action 2 makes the first failed merge offer the full apk in the
        // app.
        FallbackConfig.getInstance().parseFromData(new JSONObject()
                .put("fallback_strategy", strategy(3, 1, 1, 2)));
        openPatchScreen(0);

        // The offer's message shows the apk size as FallbackUtils.formatSize prints it.
        tap(dialogSaying("Download the full package (" + FallbackUtils.formatSize(ShareFunc.getPropLong("new_apk_size", 0))),
                DialogInterface.BUTTON_POSITIVE);
        dialogSaying("Install it now?");
        JSONObject report = fallbackReport();
        // Scene 2 after the merge failure, result 0 for the accepted offer, action 2 in the app.
        assertEquals("2 0 2", report.getInt("fallback_scene") + " " + report.getInt("fallback_result") + " " + report.getInt("fallback_action"));

        // the next failure's offer is turned down: the report says so and the game goes on
        UniFixPatchActivity.updateStateListener = (code, msg) -> states.add(-code);
        // The offer is shown on a second screen that is only created, not started, with
        // uncontrollable_ver_force 5.
        MergeFallbackExecutor.showInAppDialog(Robolectric.buildActivity(UniFixPatchActivity.class,
                new Intent(app, UniFixPatchActivity.class).putExtra("uncontrollable_ver_force", 5)).create().get());
        tap(dialogSaying("Download the full package"), DialogInterface.BUTTON_NEGATIVE);
        UnifixHost.waitFor("the refusal's report", () -> server.reports().toString().contains("\"fallback_result\":1"));
        // -6 shows that state 6 came after the refusal.
        assertTrue(states.contains(-6));
    }

    /** After repeated launch crashes (query code 19) the game offers the full package in the browser. */
    @Test
    public void repeatedLaunchCrashesSendThePlayerToTheBrowser() throws Exception {
        newApk();
        String url = files.url("g0-2.0.apk");
        FallbackConfig.getInstance().parseFromData(new JSONObject().put("fallback_strategy", strategy(3, 1, 3, 1))
                .put("fallback_download", new JSONObject().put("url", url).put("md5", ShareFunc.getPropStr("new_apk_md5")).put("size", 9)));
        // The strategy's launch crash threshold is 3 with action 1, so the crash fallback offers
        // the browser.
        CrashFallbackExecutor.execute(host.activity, true);

        tap(dialogSaying("failed to start several times"), DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the fallback download's URL.
        assertEquals(url, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("[6]", states.toString());
        JSONObject report = fallbackReport();
        // Scene 3 for launch crashes, result 0 accepted, action 1 the browser.
        assertEquals("3 0 1", report.getInt("fallback_scene") + " " + report.getInt("fallback_result") + " " + report.getInt("fallback_action"));
    }
}
