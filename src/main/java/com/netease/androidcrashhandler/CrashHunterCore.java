/*
 * Writes one small json event into a report folder and replaces any earlier event there, so the
 * folder's zip can tell which error it holds, when it happened and in which process.
 */
package com.netease.androidcrashhandler;

import android.os.Process;

import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import org.json.JSONObject;

/** Records an event (its type, time and process) in the report folder that holds its files. */
public class CrashHunterCore {
    public static final String EVENT_FILE = "crashhunter.event";
    private static final CrashHunterCore INSTANCE = new CrashHunterCore();

    public static CrashHunterCore getInstance() {
        return INSTANCE;
    }

    /**
     * Failures are only logged, so a crash handler calling this keeps going; str2File creates dir
     * if it is missing.
     */
    public void handleEvent(String type, String dir) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("time", System.currentTimeMillis());
            event.put("pid", Process.myPid());
            CUtil.str2File(event.toString(), dir, EVENT_FILE, true);
            LogUtils.i("trace", "CrashHunterCore [handleEvent] " + type + " " + dir);
        } catch (Exception e) {
            LogUtils.e("trace", "CrashHunterCore [handleEvent] " + e);
        }
    }
}
