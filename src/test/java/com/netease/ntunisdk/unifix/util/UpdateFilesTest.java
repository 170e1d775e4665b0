/*
 * Tests the work the update's worker thread does on files: MD5 checks of downloads, step-progress
 * reporting and its throttling, extraction of the device ABI's libraries from a patched apk, and
 * the wipe that follows a reset. Results are read from two places: the messages the worker sends
 * to the UI handler, taken through host.next(), and the callbacks the game hears, through
 * host.heard(). Every test uses its own UnifixHost and temporary folder, and tearDown stops the
 * host so static state and downloads do not carry over.
 */
package com.netease.ntunisdk.unifix.util;

import static com.netease.ntunisdk.unifix.UniFixHandlerThread.MSG_APK_MATCH_RESULT;
import static com.netease.ntunisdk.unifix.UniFixHandlerThread.MSG_PATCH_FINISH;
import static com.netease.ntunisdk.unifix.UniFixHandlerThread.MSG_SPLIT_EXTRA_DONE;
import static com.netease.ntunisdk.unifix.UniFixHandlerThread.MSG_SPLIT_OPTIMIZE_DONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Message;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.UniFixHandlerThread;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnifixHost host = new UnifixHost();

    @After
    public void tearDown() {
        host.stop();
    }

    static String md5(byte[] bytes) throws Exception {
        // Zero-padded to 32 hex digits, so a digest starting with a zero byte still gives the full
        // string that the code compares with.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** The hash checks that follow a download, as DownloadUtil queues them on the worker. */
    @Test
    public void theDownloadedFilesHashCheckReachesTheScreenAndTheGame() throws Exception {
        StepProgressReporter.enabled = true;
        byte[] bytes = "the new apk".getBytes(StandardCharsets.UTF_8);
        File apk = tmp.newFile("new.apk");
        Files.write(apk.toPath(), bytes);
        UniFixHandlerThread worker = host.worker();

        // The right MD5, so the check succeeds and the result comes as MSG_PATCH_FINISH.
        worker.matchApk(md5(bytes), apk.getPath());
        assertTrue(host.next(MSG_PATCH_FINISH).getData().getBoolean("isEqualsApkMd5"));
        // The MD5 of other bytes, so the diff check fails; matchDiff takes the file's name and its
        // folder separately.
        worker.matchDiff(md5("another file".getBytes(StandardCharsets.UTF_8)), apk.getName(), apk.getParent());
        assertFalse(host.next(MSG_APK_MATCH_RESULT).getData().getBoolean("isEqualsDiffMd5"));

        List<String> steps = new ArrayList<>();
        for (JSONObject j : host.heard("unifixStepProgress")) {
            // optString yields an empty error for reports without one, hence the trailing space in
            // the expected entries.
            steps.add(j.getString("step") + " " + j.getString("progress") + " " + j.optString("error"));
        }
        // Each check reports 0.00 at its start; a success ends at 100.00, a failure at -1.00 with
        // its reason.
        assertEquals("[apk_match 0.00 , apk_match 100.00 , diff_match 0.00 , diff_match -1.00 diff md5 not match]",
                steps.toString());
    }

    /** A step's middle reaches the game at most once a second; its start, end and errors always do. */
    @Test
    public void stepProgressIsThrottledButNotItsEndsOrErrors() throws Exception {
        StepProgressReporter.enabled = true;
        // This first "over" report is not in the expected list; the closing one at the end is.
        StepProgressReporter.report(null, "over", 0f, null);
        StepProgressReporter.report("apk", "download", 10f, null);
        // Follows 10 within a second and is neither a start, an end nor an error, so it is
        // dropped.
        StepProgressReporter.report("apk", "download", 20f, null);
        // Passes despite the throttle because it carries an error.
        StepProgressReporter.report("apk", "download", 30f, "download error code=120005");
        // A step of another type counts as a new start, so it passes too.
        StepProgressReporter.report("so", "parse", 40f, null);
        StepProgressReporter.report("apk", "download", 100f, null);
        StepProgressReporter.report(null, "over", 0f, null);
        List<String> heard = new ArrayList<>();
        for (JSONObject j : host.heard("unifixStepProgress")) {
            heard.add(j.optString("type") + " " + j.getString("step") + " " + j.getString("progress"));
        }
        // The "over" report has no type, so its entry starts with an empty field and a space.
        assertEquals("[apk download 10.00, apk download 30.00, so parse 40.00, apk download 100.00,  over 0.00]", heard.toString());
    }

    /** The check's progress ticks stop short of 100 (the result tells the end); no file is no match. */
    @Test
    public void hashProgressNeverSaysDoneAndAMissingFileDoesNotMatch() throws Exception {
        List<Float> ticks = new ArrayList<>();
        // The file does not exist and the expected MD5 is that of empty input, so even a hash of
        // nothing must not count as a match.
        FileVerifier verifier = new FileVerifier(tmp.getRoot() + "/none.apk", md5(new byte[0]), ticks::add);
        assertFalse(verifier.verify());
        verifier.totalSize = 4;
        verifier.bytesRead = 4;
        // With every byte read (4 of 4) the tick still stops at 99.99; only the verify result says
        // the check is complete.
        verifier.new ProgressTask().run();
        assertEquals("[99.99]", ticks.toString());
    }

    /** The patched apk's libraries of the device's ABI, as UniFixBase has them extracted. */
    @Test
    public void theLibrariesOfTheDevicesAbiAreExtractedWithProgress() throws Exception {
        // The device prefers arm64-v8a but the apk has none, so extraction falls back to
        // armeabi-v7a and skips x86.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        File dir = tmp.newFolder("uf");
        // The apk sits one folder below dir, and the library count is written to dir, two levels
        // above it.
        File apk = UnifixHost.zip(new File(dir, "a1b2/new.apk"), "classes.dex", "dex",
                "lib/x86/liba.so", "x86 a", "lib/armeabi-v7a/liba.so", "arm a", "lib/armeabi-v7a/libb.so", "arm b");
        File out = new File(apk.getParent(), "out");

        host.worker().splitApk(host.activity, apk.getPath(), out.getPath());
        // One progress message for each of the two libraries, at 40 and then 80.
        assertEquals(40, host.next(MSG_SPLIT_EXTRA_DONE).arg1);
        assertEquals(80, host.next(MSG_SPLIT_EXTRA_DONE).arg1);
        // arg1 0 marks a finished extraction; the failure test below gets -1.
        assertEquals(0, host.next(MSG_SPLIT_OPTIMIZE_DONE).arg1);
        assertEquals("arm b", new String(Files.readAllBytes(new File(out, "lib/armeabi-v7a/libb.so").toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(out, "lib/x86").exists());
        assertEquals(2, new JSONObject(new String(Files.readAllBytes(new File(dir, "unifixOther.info").toPath()),
                StandardCharsets.UTF_8)).getInt("split_apk_lib_sum"));
    }

    /** An apk whose entry climbs out of the output dir is refused, and the screen hears the failure. */
    @Test
    public void anEntryOutsideTheOutputDirFailsTheExtraction() throws Exception {
        ShadowBuild.setSupportedAbis(new String[]{"armeabi-v7a"});
        // The only entry's name climbs three folders up from lib/armeabi-v7a.
        File apk = UnifixHost.zip(new File(tmp.getRoot(), "uf/h/new.apk"), "lib/armeabi-v7a/../../../evil.so", "x");
        host.worker().splitApk(host.activity, apk.getPath(), new File(apk.getParent(), "out").getPath());
        // The whole extraction fails with -1 instead of skipping the entry.
        assertEquals(-1, host.next(MSG_SPLIT_OPTIMIZE_DONE).arg1);
        assertFalse(new File(tmp.getRoot(), "evil.so").exists());
    }

    /** UnifixReset4Test sets the flag; the next start wipes the update's files but keeps the ABIs. */
    @Test
    public void theResetFlagLeadsToAWipeThatKeepsTheAbis() throws Exception {
        Context ctx = host.activity;
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unifixReset4Test\",\"channel\":\"channel_unifix\"}");
        // The reset request answers synchronously, so no wait is needed before reading the result.
        assertTrue(host.heard("unifixReset4Test").get(0).getBoolean("result"));
        assertTrue(ResetFlagController.getResetFlag(ctx));

        JSONArray abis = new JSONArray().put("arm64-v8a");
        UniFixSoUtils.saveOtherConfigValue(ctx, "abis", abis);
        // One file in each update folder: the .so root, uf, the Unity info file, uf_ver, uf_data
        // and uf_unity_info.
        File[] kept = {new File(UniFixSoUtils.getSoUfRootDir(ctx), "c1/lib/a.so"), new File(ctx.getDir("uf", 0), "unifixApkConfig.info"),
                UnityTools.getUnityInfoFile(ctx), new File(ctx.getDir("uf_ver", 0), "apk_ver.info"),
                new File(ctx.getDir("uf_data", 0), "eb.info"), new File(ctx.getDir("uf_unity_info", 0), "x")};
        for (File f : kept) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[]{1});
        }
        host.worker().sendStartUpdate(ctx);
        // The wipe runs on the worker; the uf_unity_info file is the one awaited before all of
        // them are checked.
        UnifixHost.waitFor("the wipe", () -> !new File(ctx.getDir("uf_unity_info", 0), "x").exists());
        for (File f : kept) {
            assertFalse(f.toString(), f.exists());
        }
        // The saved ABI list survives the wipe unchanged.
        assertEquals(abis.toString(), String.valueOf(UniFixSoUtils.getOtherConfigValue(ctx, "abis")));
        // A key that was never saved reads as null.
        assertNull(UniFixSoUtils.getOtherConfigValue(ctx, "none"));
    }
}
