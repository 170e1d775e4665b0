/*
 * Tests ZipProxy.zipAndUploadTypeFile on report folders built under the kit's upload path. The
 * call returns null when the folder lacks a report that fits the given error type. Otherwise it
 * returns a zip of the folder's files plus a generated crashhunter.info, deleting empty files,
 * giving action_data files a .jpg name, and merging a javaOOM report with its appdump_oom JSON.
 * Two tests cover heap dumps: a fresh hprof holds the zip back for one pass and is then deleted,
 * and OOMMonitor's analysis counts the records in a dump.
 */
package com.netease.androidcrashhandler.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.jvmDumper.OOMMonitor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ZipProxyTest {
    /**
     * Upload folder taken from InitProxy.sUploadFilePath before each test.
     */
    private File up;

    @Before
    public void setUp() {
        // init runs first because up is read from InitProxy.sUploadFilePath right after it.
        NTCrashHunterKit.sharedKit().init(RuntimeEnvironment.getApplication());
        up = new File(InitProxy.sUploadFilePath);
    }

    /** A report folder; each argument is "name=content". */
    private File dir(String name, String... files) throws Exception {
        File dir = new File(up, name);
        dir.mkdirs();
        for (String f : files) {
            // Splits at the first '=' only, so the content may itself contain '=', and "name="
            // writes an empty file.
            String[] nc = f.split("=", 2);
            Files.write(new File(dir, nc[0]).toPath(), nc[1].getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    /**
     * Zips dir as the given error type into the upload folder and returns the zip, or null when
     * the type does not apply.
     */
    private File zip(String type, File dir) {
        return ZipProxy.getInstance().zipAndUploadTypeFile(type, dir.getPath(), up.getPath());
    }

    private static List<String> names(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(e.getName());
            }
        }
        // Names are sorted so they compare as one fixed list whatever order the entries were
        // written in.
        Collections.sort(names);
        return names;
    }

    private static String entry(File zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            return new Scanner(z.getInputStream(z.getEntry(name))).useDelimiter("\\A").next();
        }
    }

    @Test
    public void eachErrorTypeZipsOnlyAFolderWithItsReport() throws Exception {
        File froze = dir("froze", "heart_beat_1.tombstone=stack", "action_data_1=jpeg", "crashhunter.di={}");
        // The same folder yields null for BACKTRACE_SNAPSHOT and ANDROID_JAVA_EXCEPTION; only
        // SNAPSHOT accepts the heart_beat tombstone.
        assertNull(zip("BACKTRACE_SNAPSHOT", froze));
        assertNull(zip("ANDROID_JAVA_EXCEPTION", froze));
        File zip = zip("SNAPSHOT", froze);
        // action_data_1 comes back as action_data_1.jpg, and crashhunter.info is added.
        assertEquals("[action_data_1.jpg, crashhunter.di, crashhunter.info, heart_beat_1.tombstone]", names(zip).toString());
        // action_time in the info equals the tombstone's modification time.
        assertEquals(new File(froze, "heart_beat_1.tombstone").lastModified(),
                new JSONObject(entry(zip, "crashhunter.info")).getLong("action_time"));

        // A .stack file makes a BACKTRACE_SNAPSHOT; action_data_2 is left out of that zip, and
        // SNAPSHOT and NATIVE refuse the folder.
        File trace = dir("trace", "main.stack=frames", "action_data_2=jpeg");
        assertNull(zip("SNAPSHOT", trace));
        assertEquals("[crashhunter.info, main.stack]", names(zip("BACKTRACE_SNAPSHOT", trace)).toString());
        assertNull(zip("NATIVE", trace));
    }

    @Test
    public void javaCrashZipDropsEmptyFilesAndMergesTheOomAnalysis() throws Exception {
        File crash = dir("crash1", "100_1.aci=java.lang.IllegalStateException", "empty.txt=");
        // The zero-length file is not zipped, and it is removed from the folder as well.
        assertEquals("[100_1.aci, crashhunter.info]", names(zip("ANDROID_JAVA_EXCEPTION", crash)).toString());
        assertFalse(new File(crash, "empty.txt").exists());

        File oom = dir("crash2", "101_1.javaOOM={\"type\":\"java.lang.OutOfMemoryError\"}",
                "appdump_oom_101_1.json={\"oom_hprof_size\":42}");
        File zip = zip("ANDROID_JAVA_EXCEPTION", oom);
        // The appdump_oom JSON is folded into the javaOOM entry rather than zipped on its own, so
        // the report keeps its type and gains oom_hprof_size 42.
        assertEquals("[101_1.javaOOM, crashhunter.info]", names(zip).toString());
        JSONObject report = new JSONObject(entry(zip, "101_1.javaOOM"));
        assertEquals("java.lang.OutOfMemoryError", report.getString("type"));
        assertEquals(42, report.getInt("oom_hprof_size"));
    }

    @Test
    public void aNewHeapDumpHoldsTheOomZipBackOnce() throws Exception {
        // Places a dump named after the report's 102_1 id in JVM_OOM_STABLE_/memory/hprof-aly,
        // holding only the hprof header text.
        File hprofDir = new File(up, "JVM_OOM_STABLE_/memory/hprof-aly");
        hprofDir.mkdirs();
        File hprof = new File(hprofDir, "appdump_oom_102_1.hprof");
        Files.write(hprof.toPath(), "JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.UTF_8));
        File oom = dir("crash3", "102_1.javaOOM={\"type\":\"java.lang.OutOfMemoryError\"}");
        // First pass: the unanalysed dump holds the zip back, so the call returns null and the
        // dump is kept.
        assertNull(zip("ANDROID_JAVA_EXCEPTION", oom));
        assertTrue(hprof.exists());
        // The dump was handed to the analysis once: the next pass zips the report and drops it.
        assertEquals("[102_1.javaOOM, crashhunter.info]", names(zip("ANDROID_JAVA_EXCEPTION", oom)).toString());
        assertFalse(hprof.exists());
    }

    @Test
    public void theHeapAnalysisCountsEveryRecordOfALargeDump() throws Exception {
        File hprof = new File(up, "big.hprof");
        // Writes a minimal dump: the header string, a 4-byte identifier size and an 8-byte
        // timestamp. Two records follow, each a tag byte, a 4-byte time and a 4-byte length, then
        // that many zero bytes.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(hprof))) {
            out.writeBytes("JAVA PROFILE 1.0.2\0");
            out.writeInt(4);
            out.writeLong(0);
            // The 20000-byte body is tagged 0x0c and the 8-byte one 0x01; a count of 2 shows the
            // reader stepped over the large body by its length.
            for (int length : new int[]{20000, 8}) {
                out.writeByte(length == 8 ? 0x01 : 0x0c);
                out.writeInt(0);
                out.writeInt(length);
                out.write(new byte[length]);
            }
        }
        File oomDir = new File(up, "JVM_OOM_STABLE_");
        // The result is read from memory/hprof-aly under the OOM folder, named after the dump as
        // big.json.
        OOMMonitor.INSTANCE.triggerAnalysisFromZip(oomDir.getPath(), hprof.getPath(), "crash4");
        JSONObject result = new JSONObject(new String(Files.readAllBytes(
                new File(oomDir, "memory/hprof-aly/big.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, result.getInt("oom_record_count"));
        assertEquals(20000, result.getJSONObject("oom_record_bytes_by_tag").getLong("0x0c"));
    }
}
