/*
 * Sets up the device and the files that the hotfix tests share. The constructor rewrites the
 * package record that Robolectric's package manager answers with, giving version 1, "1.0" and one
 * signature, and then resets every process-wide static through newProcess. writePatch and
 * writeSoFix put config files and libraries into the app's private dirs, where UniFixLoader looks
 * for them. launchRecords seeds the launch recorder's preferences and creates this run's recorder,
 * and tryLoad runs the loader. The tests call launchRecords before tryLoad, and call newProcess
 * between two starts inside one test.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;

import com.netease.ntunisdk.atr.AppTimeRecorder;
import com.netease.ntunisdk.unifix_hotfix_library.util.CompatibilityRangeReader;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchTimeUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The device and the data of the hotfix tests: the installed package (version 1 "1.0", one signing
 * certificate), patch files as the update engine places them, launch records, and a new process.
 */
public final class HotfixFixture {
    /**
     * writePatch copies MD5 and SHA1 into the patch config as sign_md5 and sign_sha1. In
     * UniFixLoaderTest a patch that carries them passes the checks, while one whose sign_md5 is
     * "00" records a match failure.
     */
    public static final String MD5 = "7cfdd07889b3295d6a550914ab35e068";
    public static final String SHA1 = "11966ab9c099f8fabefac54c08d5be2bd8c903af";
    /**
     * The one abi that writeSoFix names as current_abi and puts a library under. A patch written
     * for any other abi, such as x86, passes the version checks but is never installed.
     */
    public static final String ABI = "armeabi-v7a";

    /**
     * All dirs come from this application's getDir, so every helper and every test sees the same
     * app_uf, app_so_uf and app_uf_data folders.
     */
    public final Application app = RuntimeEnvironment.getApplication();

    public HotfixFixture() {
        // getInternalMutablePackageInfo returns the record itself, not a copy, so these edits are
        // what the loader reads back. Version 1 and "1.0" must match writePatch's
        // old_apk_version_code and old_apk_version_name, and writeSoFix's base_apk_version_code.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "1.0";
        installed.setLongVersionCode(1);
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature("0102030405")});
        installed.signingInfo = signing;
        // Static fields outlive a test within the same Robolectric sandbox, so every fixture
        // begins as a fresh process would.
        newProcess();
    }

    /** What a new process starts with: the old one's recorder has ended, nothing is cached or selected. */
    public static void newProcess() {
        // A recorder left by an earlier start still owns a handler thread that can write launch
        // records. Without this stop, it could overwrite the preferences that the next test seeds.
        AppTimeRecorder old = AppTimeRecorder.instance;
        if (old != null) {
            Handler handler = old.handler;
            CountDownLatch stopped = new CountDownLatch(1);
            // The posted task runs after everything already queued on that thread. It then drops
            // whatever is still pending and releases the latch. If post returns false, the looper
            // has already quit and there is nothing to wait for.
            if (handler.post(() -> {
                handler.removeCallbacksAndMessages(null);
                stopped.countDown();
            })) {
                try {
                    // The wait is capped at 5 seconds, and the reset below goes ahead whether or
                    // not the latch was released.
                    stopped.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // With the singleton cleared, the next AppTimeRecorder.getInstance builds a new recorder,
        // which reads the stored records again.
        AppTimeRecorder.instance = null;
        // Each cached answer is dropped so that the next tryLoad reads its files again.
        // copiedSoVersionCode goes back to 0, so a later value of 7 proves that this run copied
        // the so fix.
        CompatibilityRangeReader.clearCache();
        UnityTools.cachedIsUnityProject = null;
        LaunchTimeUtil.lastLaunchTime = 0;
        UniFixSoUtils.copiedSoFlag = false;
        UniFixSoUtils.copiedSoVersionCode = 0;
    }

    public void tryLoad() {
        new UniFixLoader().tryLoad(app, app, true);
    }

    public File dir(String name) {
        // getDir creates the folder if it is missing. The tests use "uf", "so_uf" and "uf_data".
        return app.getDir(name, Context.MODE_PRIVATE);
    }

    /** A patch from version 1 to 2 that passes every check, with its one library for abi. */
    public JSONObject writePatch(String abi) throws Exception {
        // Every field is set to pass: the old version matches the installed one, bundle_identifier
        // is the app's own package and the sign digests are MD5 and SHA1. A test breaks one check
        // by changing a single field of the returned object and writing it back.
        JSONObject config = new JSONObject().put("allow_unifix_backup", 1).put("online_status", 1)
                .put("new_apk_name", "patch.apk").put("new_apk_md5", "m1").put("diff_md5", "d1")
                .put("old_apk_version_code", 1).put("old_apk_version_name", "1.0")
                .put("new_apk_version_code", 2).put("new_apk_version_name", "2.0")
                .put("bundle_identifier", app.getPackageName()).put("sign_md5", MD5).put("sign_sha1", SHA1);
        write(new File(dir("uf"), "unifixApkConfig.info"), config);
        // split_apk_lib_sum is 1, matching the single libgame.so written below.
        write(new File(dir("uf"), "unifixOther.info"), new JSONObject().put("unifix_status", 1).put("split_apk_lib_sum", 1));
        File patchDir = patchDir();
        // An earlier writePatch in the same test may have left x86 libraries or an optimize_dex
        // folder. Clearing the folder makes the optimize_dex assertions reflect this patch only.
        delete(patchDir);
        // patch.apk is a real zip holding a single one-byte resources.arsc entry.
        zip(new File(patchDir, "patch.apk"), "resources.arsc");
        // The abi argument decides whether the library matches the device; writePatch("x86") is
        // the case that does not.
        write(new File(patchDir, "lib/" + abi + "/libgame.so"), "elf");
        // The config is returned so that a test can change a field and rewrite
        // unifixApkConfig.info.
        return config;
    }

    public File patchDir() {
        // The folder is named after new_apk_md5 "m1". Its hashCode is 109 * 31 + 49 = 3428, which
        // is d64 in hex, so the patch lives in app_uf/d64.
        return new File(dir("uf"), Integer.toHexString("m1".hashCode()));
    }

    /** A so fix for the installed version in app_so_uf/so_ver_a, as the update engine leaves it. */
    public void writeSoFix() throws Exception {
        // The folder name so_ver_a is also the config's current_ctrl. LaunchCrashInfo bans a so
        // fix by this name.
        File soDir = new File(dir("so_uf"), "so_ver_a");
        // base_apk_version_code and full_fix_apk_version_code are both 1 so the fix applies to the
        // installed package. so_version_code 7 is what UniFixLoaderTest expects in
        // UniFixSoUtils.copiedSoVersionCode after a load.
        write(new File(soDir, "unifixSoConfig.info"), new JSONObject().put("so_fix_flag", 1)
                .put("base_apk_version_code", 1).put("full_fix_apk_version_code", 1).put("full_fix_apk_version_name", "1.0")
                .put("so_version_code", 7).put("so_version_name", "7.0").put("last_so_running_version_code", 0)
                .put("compatible", true).put("current_ctrl", "so_ver_a").put("current_abi", ABI));
        write(new File(soDir, "lib/" + ABI + "/libgame.so"), "elf");
    }

    /** Launch records of the runs before this one (ms each lived, newest first) and this run's recorder. */
    public void launchRecords(int... lived) {
        // CNT counts the earlier records plus this run's, and PTR is the next slot. The arguments
        // go into descending slots, so the newest record sits just below PTR. For example,
        // launchRecords(1200, 800, 2900) stores CNT 4, PTR 3, RECORD_2 1200, RECORD_1 800 and
        // RECORD_0 2900. With no arguments it stores CNT 1 and PTR 0.
        SharedPreferences.Editor editor = app.getSharedPreferences(AppTimeRecorder.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt("CNT", lived.length + 1).putInt("PTR", lived.length);
        for (int i = 0; i < lived.length; i++) {
            editor.putInt("RECORD_" + (lived.length - 1 - i), lived[i]);
        }
        // commit writes synchronously, so the recorder created next already sees these values.
        editor.commit();
        // This creates this run's recorder. It must come after the commit and before tryLoad,
        // which looks at the recorder's records.
        AppTimeRecorder.getInstance(app);
    }

    public static JSONObject read(File file) throws Exception {
        // The whole file is read as UTF-8 JSON. A missing file throws, which is how tests fail
        // when an expected file was never written.
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static void write(File file, Object content) throws Exception {
        // Parent folders are created first. Files.write replaces any earlier contents of the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are deleted before their folder because a folder that is not empty cannot be
        // deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    public static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry holds one byte; the tests only need the entry names to exist.
                out.write(1);
                out.closeEntry();
            }
        }
    }
}
