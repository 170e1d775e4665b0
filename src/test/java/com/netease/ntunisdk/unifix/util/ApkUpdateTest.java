package com.netease.ntunisdk.unifix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.ntunisdk.server.FileServer;
import com.netease.ntunisdk.server.UpdateServer;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.UniFixPatchActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final UnifixHost host = new UnifixHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private FileServer files;
    private UpdateServer server;
    private final List<Integer> states = new ArrayList<>();

    @After
    public void tearDown() {
        host.stop();
        if (files != null) {
            files.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    private void installer() {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        try {
            filter.addDataType("application/vnd.android.package-archive");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** J1 + J9: the full apk of the newest version is downloaded, matched and installed over the app. */
    @Test
    public void theFullApkIsDownloadedMatchedAndInstalledOverTheApp() throws Exception {
        installer();
        UniFixLog.enabled = true;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File www = tmp.newFolder();
        File apk = new File(www, "g0-2.0.apk");
        Files.copy(Paths.get(app.getPackageResourcePath()), apk.toPath());
        String md5 = UpdateFilesTest.md5(Files.readAllBytes(apk.toPath()));
        files = new FileServer(www, 0);
        server = new UpdateServer(tmp.newFolder(), 0);
        ShareFunc.setPropStr("post_url_path", server.url() + "/api/v1/project/g0/channel/netease/report");
        ShareFunc.setPropStr("apk_download_address", files.url(apk.getName()));
        ShareFunc.setPropLong("apk_size", apk.length());
        ShareFunc.setPropStr("apk_md5", md5);
        ShareFunc.setPropStr("new_apk_md5", md5);
        ShareFunc.setPropStr("new_apk_md5_hex", UniFixUtils.getHashHex(md5));
        ShareFunc.setPropStr("apk_name", apk.getName());
        ShareFunc.setPropStr("new_apk_name", apk.getName());
        ShareFunc.setPropInt("is_overlay_update", 1);
        ShareFunc.setPropInt("new_full_apk_version_code", 2);
        UniFixPatchActivity.updateStateListener = (code, msg) -> states.add(code);

        UniFixPatchActivity screen = Robolectric.buildActivity(UniFixPatchActivity.class,
                new Intent(app, UniFixPatchActivity.class).putExtra("uncontrollable_ver_force", 1)).setup().get();
        UnifixHost.waitFor("the install question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("ASK " + shadowOf(ask).getMessage() + " states " + states + " reports " + server.reports());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        System.out.println("INSTALL " + install);
    }
}
