/*
 * Runs UniFixLoader.tryLoad against files laid out by HotfixFixture, then reads what the load left
 * behind. That means unifixApplication.info (application_match_failed, new_apk_md5),
 * unifixApkConfig.info (is_unifix, has_run_in_main_process, allow_unifix_backup),
 * LaunchCrashInfo's records and UniFixSoUtils' statics. An optimize_dex folder inside the patch
 * folder shows that every check passed and the dex install began. Each test seeds launch records
 * before tryLoad, because a run of short earlier launches makes the loader roll a patch back or
 * ban a so fix.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import static com.netease.ntunisdk.unifix_hotfix_library.HotfixFixture.read;
import static com.netease.ntunisdk.unifix_hotfix_library.HotfixFixture.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * UniFixLoader.tryLoad as UFProxyApplication calls it at a start in the main process. Robolectric
 * has no dex runtime, so the dex install that follows the passed checks fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class UniFixLoaderTest {
    /**
     * A new fixture per test resets the process statics and the installed package record.
     */
    private final HotfixFixture fixture = new HotfixFixture();

    private JSONObject applicationInfo() throws Exception {
        return read(new File(fixture.dir("uf"), "unifixApplication.info"));
    }

    private JSONObject apkConfig() throws Exception {
        return read(new File(fixture.dir("uf"), "unifixApkConfig.info"));
    }

    @Test
    public void withoutPatchConfigSelectsTheSoFixOfTheInstalledVersion() throws Exception {
        fixture.writeSoFix();
        fixture.launchRecords();
        fixture.tryLoad();
        assertEquals(7, UniFixSoUtils.copiedSoVersionCode);
        assertEquals("armeabi-v7a", read(UniFixSoUtils.getOtherConfigFile(fixture.app)).getJSONArray("abis").get(0));
        // its dex step failed, so the copied root config is dropped again
        assertFalse(UniFixSoUtils.getUniFixSoConfigFile(fixture.app).exists());
    }

    @Test
    public void checksVersionDigestAndLibrariesBeforeTheDexInstall() throws Exception {
        fixture.launchRecords();
        // writePatch writes a passing config, and the test then overwrites it with
        // old_apk_version_name "0.9", which no longer matches the installed "1.0".
        write(new File(fixture.dir("uf"), "unifixApkConfig.info"), fixture.writePatch(HotfixFixture.ABI).put("old_apk_version_name", "0.9"));
        fixture.tryLoad();
        assertEquals(1, applicationInfo().getInt("application_match_failed"));

        write(new File(fixture.dir("uf"), "unifixApkConfig.info"), fixture.writePatch(HotfixFixture.ABI).put("sign_md5", "00"));
        fixture.tryLoad();
        assertEquals(1, applicationInfo().getInt("application_match_failed"));

        // With the version and signature right but only an x86 library, application_match_failed
        // is 0 and no optimize_dex is made. The library check stops the load before the dex step.
        fixture.writePatch("x86");
        fixture.tryLoad();
        assertEquals(0, applicationInfo().getInt("application_match_failed"));
        assertFalse(new File(fixture.patchDir(), "optimize_dex").exists());

        fixture.writePatch(HotfixFixture.ABI);
        fixture.tryLoad();
        assertEquals(0, applicationInfo().getInt("application_match_failed"));
        assertTrue(new File(fixture.patchDir(), "optimize_dex").isDirectory());
        // is_unifix stays 0 because the dex install fails under Robolectric.
        // has_run_in_main_process is set all the same.
        assertEquals(0, apkConfig().getInt("is_unifix"));
        assertEquals(1, apkConfig().getInt("has_run_in_main_process"));
    }

    @Test
    public void sdkRangeOfTheLibraryVersionGatesTheLoad() throws Exception {
        fixture.launchRecords();
        File range = new File(fixture.dir("uf_data"), "android_compatibility.info");
        // The range file names unifix_version "1.6.2" with API 21 to 34. The patch's
        // old_apk_version_code 0 would fail the version check. Yet no unifixApplication.info
        // appears, so with this range the load stops before that check.
        write(range, new JSONObject().put("unifix_version", "1.6.2").put("min_api", 21).put("max_api", 34));
        write(new File(fixture.dir("uf"), "unifixApkConfig.info"), fixture.writePatch(HotfixFixture.ABI).put("old_apk_version_code", 0));
        fixture.tryLoad();
        assertFalse(new File(fixture.dir("uf"), "unifixApplication.info").exists());

        // The range reader caches the file, so a second start needs newProcess, which clears it,
        // and fresh launch records.
        HotfixFixture.newProcess();
        fixture.launchRecords();
        // With unifix_version "1.6.1", the same mismatched patch now reaches the version check and
        // records the failure.
        write(range, new JSONObject().put("unifix_version", "1.6.1").put("min_api", 21).put("max_api", 34));
        fixture.tryLoad();
        assertEquals(1, applicationInfo().getInt("application_match_failed"));
    }

    @Test
    public void repeatedLaunchCrashRollsThePatchBack() throws Exception {
        fixture.writePatch(HotfixFixture.ABI);
        // Three earlier launches lived 1200, 800 and 2900 ms. The loader treats them as launch
        // crashes: it sets allow_unifix_backup to 0, stores the crash under the patch's
        // new_apk_version_code 2, keeps the times in the given order and skips the dex install.
        fixture.launchRecords(1200, 800, 2900);
        fixture.tryLoad();
        assertEquals(0, apkConfig().getInt("allow_unifix_backup"));
        assertEquals(3, applicationInfo().getInt("application_match_failed"));
        assertEquals("m1", applicationInfo().getString("new_apk_md5"));
        JSONObject record = LaunchCrashInfo.getApkLaunchCrashInfo(fixture.app);
        assertEquals(2, record.getInt("version_code"));
        assertEquals("[1200, 800, 2900]", record.getString("survive_time"));
        assertFalse(new File(fixture.patchDir(), "optimize_dex").exists());
    }

    @Test
    public void launchesThatLivedOrExitedWithoutCrashKeepThePatch() throws Exception {
        fixture.writePatch(HotfixFixture.ABI);
        // A single 3500 ms launch among three keeps the patch, where 1200, 800 and 2900 roll it
        // back.
        fixture.launchRecords(1200, 3500, 800);
        fixture.tryLoad();
        assertNull(LaunchCrashInfo.getApkLaunchCrashInfo(fixture.app));

        ActivityManager am = (ActivityManager) fixture.app.getSystemService(Context.ACTIVITY_SERVICE);
        for (int i = 0; i < 3; i++) {
            // Robolectric reports three exits of the app, pids 100 to 102, that the user
            // requested. With these, the same short launches that rolled the patch back above are
            // not taken as crashes.
            shadowOf(am).addApplicationExitInfo(fixture.app.getPackageName(), 100 + i, ApplicationExitInfo.REASON_USER_REQUESTED, 0);
        }
        HotfixFixture.newProcess();
        // A fresh patch, with its library and config, for the second start.
        fixture.writePatch(HotfixFixture.ABI);
        fixture.launchRecords(1200, 800, 2900);
        fixture.tryLoad();
        assertNull(LaunchCrashInfo.getApkLaunchCrashInfo(fixture.app));
        assertEquals(1, apkConfig().getInt("allow_unifix_backup"));
    }

    @Test
    public void channelThatDisablesRollbackKeepsThePatchButRecordsTheCrash() throws Exception {
        String baseApk = fixture.app.getPackageManager().getApplicationInfo(fixture.app.getPackageName(), 0).sourceDir;
        // ralc.info names the installed apk's sourceDir as base_apk_path and sets
        // disable_rollback. The crash is still recorded, but allow_unifix_backup stays 1.
        write(new File(fixture.dir("uf_data"), "ralc.info"), new JSONObject().put("base_apk_path", baseApk).put("disable_rollback", true));
        fixture.writePatch(HotfixFixture.ABI);
        fixture.launchRecords(1200, 800, 2900);
        fixture.tryLoad();
        assertEquals("[1200, 800, 2900]", LaunchCrashInfo.getApkLaunchCrashInfo(fixture.app).getString("survive_time"));
        assertEquals(1, apkConfig().getInt("allow_unifix_backup"));
    }

    @Test
    public void repeatedLaunchCrashBansTheSoFix() throws Exception {
        // Three launches of 100, 200 and 300 ms under a so fix ban so_ver_a by name and reset its
        // so_fix_flag to 0.
        fixture.writeSoFix();
        fixture.launchRecords(100, 200, 300);
        fixture.tryLoad();
        assertTrue(LaunchCrashInfo.isSoLaunchCrashBanned(fixture.app, "so_ver_a"));
        assertEquals("[100, 200, 300]", LaunchCrashInfo.getSoLaunchCrashInfo(fixture.app).getString("survive_time"));
        assertEquals(0, read(new File(fixture.dir("so_uf"), "so_ver_a/unifixSoConfig.info")).getInt("so_fix_flag"));
    }
}
