/*
 * Parses the heap dump in one forward pass. It reads the zero-terminated version string, the id
 * size and the dump time, then each record's tag, time offset and length; it skips the record body
 * and adds its length to a total per tag. The json goes to <oomDir>/memory/hprof-aly under the
 * dump's name with .json. A dump that cannot be read, or whose header ends too early, writes
 * nothing.
 */
package com.netease.androidcrashhandler.jvmDumper;

import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Analyses a heap dump left by an OutOfMemoryError: reads its HPROF header and sums its top-level
 * records by tag, then writes the result as json next to the other analyses, under the dump's own
 * name, so that the next crash report of that process picks it up.
 */
public enum OOMMonitor {
    INSTANCE;

    private static final String TAG = "trace";

    /**
     * @param oomDir    the heap monitor's folder (JVM_OOM_STABLE_)
     * @param hprofPath the heap dump
     * @param crashDir  the crash report that asked for it
     */
    public void triggerAnalysisFromZip(String oomDir, String hprofPath, String crashDir) {
        File hprof = new File(hprofPath);
        JSONObject result = new JSONObject();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(hprof)))) {
            StringBuilder version = new StringBuilder();
            // Stops at the terminating zero byte, or at end of file (-1).
            for (int b; (b = in.read()) > 0; ) {
                version.append((char) b);
            }
            int idSize = in.readInt();
            long dumpTime = in.readLong();
            JSONObject records = new JSONObject();
            long recordCount = 0;
            // read() returns -1 only at the end, so a complete file ends the loop here; a record
            // header cut short throws EOFException and drops the whole analysis.
            for (int tag; (tag = in.read()) >= 0; recordCount++) {
                in.readInt(); // time offset
                // Lengths are unsigned 32-bit: the mask turns a negative int such as -1 into
                // 4294967295 instead of a negative count.
                long length = in.readInt() & 0xffffffffL;
                String key = String.format("0x%02x", tag);
                records.put(key, records.optLong(key) + length);
                long left = length;
                while (left > 0) {
                    // skip may return 0 before the end is reached; reading one byte then tells a
                    // real end (-1) from a stall and counts that byte as skipped.
                    long n = in.skip(left);
                    if (n <= 0) {
                        if (in.read() < 0) {
                            break;
                        }
                        n = 1;
                    }
                    left -= n;
                }
                // A body cut short by end of file ends the scan; its tag and its full declared
                // length were already counted.
                if (left > 0) {
                    break;
                }
            }
            result.put("oom_hprof", hprof.getName());
            result.put("oom_hprof_size", hprof.length());
            result.put("oom_hprof_version", version.toString());
            result.put("oom_id_size", idSize);
            result.put("oom_dump_time", dumpTime);
            result.put("oom_record_count", recordCount);
            result.put("oom_record_bytes_by_tag", records);
            result.put("oom_crash_dir", crashDir);
        } catch (Exception e) {
            LogUtils.e(TAG, "OOMMonitor [triggerAnalysisFromZip] " + hprofPath + ": " + e);
            return;
        }
        String name = hprof.getName();
        // Example: heap_1234_5.hprof becomes heap_1234_5.json; any other name just gets .json
        // appended.
        name = (name.endsWith(".hprof") ? name.substring(0, name.length() - 6) : name) + ".json";
        String out = new File(oomDir, "memory" + File.separator + "hprof-aly").getPath();
        CUtil.str2File(result.toString(), out, name, true);
        LogUtils.i(TAG, "OOMMonitor [triggerAnalysisFromZip] wrote " + out + File.separator + name);
    }
}
