/*
 * Runs an update query end to end against a local UpdateServer and checks what the game is told.
 * setUp gives the installed package a signing certificate whose digests are SIGN_MD5 and
 * SIGN_SHA1, and sets the share props that UniFixBase.init would leave. publish then puts versions
 * 1.0 and 2.0 and a diff from 1 to 2 on the server. queryAndTell runs queryUpdate, passes its code
 * to sendUpdateInfo, and returns the last unifixCheckUpdate message the host heard. Tests change
 * the published settings by publishing version 2 again with null in place of the apk file. They
 * read the queryUpdateApkMatch message to learn which check refused an answer.
 */
package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixUpdateManager;
import com.netease.ntunisdk.unifix_hotfix_library.util.CacheCleaner;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixDataFiles;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameCallbacksTest {
    /** The digests of the app's signing certificate (the bytes 01 02 03 04 05). */
    static final String SIGN_MD5 = "7cfdd07889b3295d6a550914ab35e068";
    static final String SIGN_SHA1 = "11966ab9c099f8fabefac54c08d5be2bd8c903af";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnifixHost host = new UnifixHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Robolectric's package manager hands out this PackageInfo, so setting signingInfo on it
        // changes the signature that the code under test reads for the app.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature("0102030405")});
        installed.signingInfo = signing;
        server = new UpdateServer(tmp.newFolder(), 0);
        // The uniconfig and report URLs are built from this channel path, and post_url_path points
        // at the same report endpoint.
        base = server.url() + "/api/v1/project/g0/channel/netease/";
        // what UniFixBase.init leaves
        ShareFunc.setPropInt("version_code", 1);
        ShareFunc.setPropInt("base_version_code", 1);
        ShareFunc.setPropStr("version_name", "1.0");
        ShareFunc.setPropStr("base_version_name", "1.0");
        ShareFunc.setPropStr("post_url_path", base + "report");
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    /** Version 2.0 of the app is published with a diff from the running 1.0, with these settings. */
    private void publish(JSONObject settings) throws Exception {
        File v1 = new File(tmp.newFolder(), "g0-1.0.apk");
        // Version 1.0 is published as a copy of the running app's own package file, so the
        // installed apk and the published 1.0 are the same bytes.
        Files.copy(Paths.get(app.getPackageResourcePath()), v1.toPath());
        server.publish("g0", 1, "1.0", v1, null);
        // Version 2.0 is a zip with a single classes.dex entry. The put calls add diff_arithmetic
        // 2 and both digests to the caller's settings object and return that same object.
        server.publish("g0", 2, "2.0", UnifixHost.zip(new File(tmp.newFolder(), "g0-2.0.apk"), "classes.dex", "2.0"),
                settings.put("diff_arithmetic", 2).put("sign_md5", SIGN_MD5).put("sign_sha1", SIGN_SHA1));
        File diff = tmp.newFile();
        Files.write(diff.toPath(), "diff".getBytes(StandardCharsets.UTF_8));
        // The diff is the four UTF-8 bytes of "diff", which is where the download_size of 4 in the
        // first test comes from.
        server.publishDiff("g0", 2, 1, diff);
    }

    /** The query as UniFixBase's worker runs it, then the update info that UniFixBase sends on its result. */
    private JSONObject queryAndTell() {
        // The code that queryUpdate returns decides what sendUpdateInfo reports. The result is
        // read back from the messages the host heard, not from a return value.
        int code = UniFixUpdateManager.getInstance().queryUpdate(host.activity, base + "uniconfig", base + "report",
                UniFixUtils.getDir(host.activity));
        UpdateInfoCallback.sendUpdateInfo(host.activity, (SdkBase) SdkMgr.getInst().getSdkInstMap().get("channel_unifix"), code);
        return last("unifixCheckUpdate");
    }

    private JSONObject last(String methodId) {
        // With nothing heard, size() - 1 is -1 and get throws, so a missing message fails the test
        // at once.
        List<JSONObject> heard = host.heard(methodId);
        return heard.get(heard.size() - 1);
    }

    /** The game hears that the answer matched the app, and what the update is. */
    @Test
    public void theGameHearsTheMatchAndTheUpdate() throws Exception {
        publish(new JSONObject().put("prompt_network", 1));
        JSONObject info = queryAndTell();
        JSONObject match = last("queryUpdateApkMatch");
        // Code and message are joined into one string so a failing assertion shows both.
        assertEquals("0 no_error", match.getInt("code") + " " + match.getString("errMsg"));
        assertEquals(2, info.getInt("update_type"));
        assertTrue(info.getBoolean("has_dialog_tip"));
        assertTrue(info.getBoolean("can_ignore_the_update"));
        // Both sizes are the 4-byte diff; nothing has been downloaded yet, so all of it remains.
        assertEquals(4, info.getLong("download_size"));
        assertEquals(4, info.getLong("remaining_download_size"));
        assertEquals("2 2.0", info.getJSONObject("apkUpdateInfo").getInt("new_version_code") + " "
                + info.getJSONObject("apkUpdateInfo").getString("new_version_name"));
    }

    /** An answer signed for another app is refused, and the game hears which check failed. */
    @Test
    public void anAnswerForAnotherSignerIsRefused() throws Exception {
        publish(new JSONObject());
        // Only the first two hex digits of the SHA-1 are replaced. SIGN_SHA1 begins with 11, so
        // the result differs while the MD5 still matches, and the refusal can only come from the
        // SHA-1 check.
        server.publish("g0", 2, "2.0", null, new JSONObject().put("diff_arithmetic", 2).put("sign_md5", SIGN_MD5)
                .put("sign_sha1", "00" + SIGN_SHA1.substring(2)));
        // A refused answer must leave the game with update_type 0.
        assertEquals(0, queryAndTell().getInt("update_type"));
        JSONObject match = last("queryUpdateApkMatch");
        assertEquals("26 sign_sha1_not_match", match.getInt("code") + " " + match.getString("errMsg"));
    }

    /** A forced update says whether a failure may be passed over; a wifi-only one is not offered on mobile data. */
    @Test
    public void forcedAndWifiOnlyUpdates() throws Exception {
        publish(new JSONObject().put("forced_installation", 1).put("fault_tolerance", 1));
        JSONObject forced = queryAndTell();
        assertEquals(3, forced.getInt("update_type"));
        assertTrue(forced.getBoolean("tolerance"));

        server.publish("g0", 2, "2.0", null, new JSONObject().put("diff_arithmetic", 2).put("network_limitation", 0)
                .put("sign_md5", SIGN_MD5).put("sign_sha1", SIGN_SHA1));
        // The published settings stay the same: net_type 1 yields update_type 0 and net_type 0
        // yields 2, so only the network type decides.
        ShareFunc.setPropInt("net_type", 1);
        assertEquals(0, queryAndTell().getInt("update_type"));
        ShareFunc.setPropInt("net_type", 0);
        assertEquals(2, queryAndTell().getInt("update_type"));
    }

    /** A patched version that the game reset is not offered again while it is the same apk. */
    @Test
    public void aResetApkVersionIsNotOfferedAgain() throws Exception {
        publish(new JSONObject());
        assertEquals(2, queryAndTell().getInt("update_type"));
        // The query stored the new apk's hash, and VersionInfoStore must have recorded that same
        // hash for version 2.
        assertEquals(ShareFunc.getPropStr("new_apk_md5"), VersionInfoStore.getApkHash(app, 2));
        // the patched 2.0 runs when the game resets the update; the next start runs 1.0 again
        ShareFunc.setPropInt("version_code", 2);
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"unifixReset\",\"channel\":\"channel_unifix\"}");
        UnifixHost.waitFor("the reset", () -> !host.heard("unifixReset").isEmpty());
        assertTrue(host.heard("unifixReset").get(0).getBoolean("result"));
        assertEquals(2, VersionInfoStore.getApkIgnoreVersion(app));
        // Going back to version_code 1 stands for the next start, which runs 1.0 again.
        ShareFunc.setPropInt("version_code", 1);

        assertEquals(0, queryAndTell().getInt("update_type"));
        JSONObject match = last("queryUpdateApkMatch");
        // Version 2 is now the ignored version, so the match check refuses it with code 2.
        assertEquals("2 not_allow_unifix", match.getInt("code") + " " + match.getString("errMsg"));
    }

    /** CleanupData clears the update's data, leaves the marker for the next start, answers and restarts. */
    @Test
    public void cleanupDataClearsAnswersAndRestarts() throws Exception {
        // An apk config file is placed in the update directory so the cleanup can be seen to
        // remove it.
        File patch = new File(UniFixUtils.getDir(app), "unifixApkConfig.info");
        Files.write(patch.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"cleanupData\",\"channel\":\"channel_unifix\",\"restartAfterCleanup\":true}");
        UnifixHost.waitFor("the answer", () -> !host.heard("cleanupData").isEmpty());
        assertTrue(host.heard("cleanupData").get(0).getBoolean("result"));
        assertFalse(patch.exists());
        // The cleanup marker must remain in the uf data dir after the other data is cleared.
        assertTrue(new File(UniFixDataFiles.getUfDataDir(app), CacheCleaner.CLEANUP_MARKER).exists());
        // The restart is posted later, so the test peeks until it appears and then consumes it
        // with getNextStartedActivity.
        UnifixHost.waitFor("the restart", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("com.netease.ntunisdk.unifix.UniFixLiteActivity", restart.getComponent().getClassName());
    }
}
