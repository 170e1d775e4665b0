/*
 * copy has to run before show can find a job file: it expands the asset once, and show then reads
 * that file, or uses the JSON it is given, and passes the job to DownloadManager.process after
 * init. Each report becomes one text line, which line() logs at once and appends to the TextView
 * on the main thread.
 */
package com.dev.fileread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONObject;

/**
 * The downloader's test screen. copy() puts the test job that ships in the assets
 * (orbit_test_job.json; "${files}" in it becomes the app's external files dir) into that dir,
 * where a tester can edit it. show() runs that job, or the one given, through DownloadManager and
 * lists what the job reports, in a dialog and in the log.
 */
public class DownFileReader {
    private static final String TAG = "DownFileReader";
    public static final String JOB_FILE = "orbit_test_job.json";

    public static void copy(Context context) {
        File out = jobFile(context);
        // An existing file is left alone so a tester's edits survive, and with no external dir
        // there is nowhere to copy to.
        if (out == null || out.isFile()) {
            return;
        }
        try (InputStream in = context.getAssets().open(JOB_FILE); BufferedSource source = Okio.buffer(Okio.source(in));
             OutputStream os = new FileOutputStream(out)) {
            // getParent is the external files dir, so ${files} becomes that dir's path.
            os.write(source.readUtf8().replace("${files}", out.getParent()).getBytes("UTF-8"));
            Log.i(TAG, "test job copied to " + out);
        } catch (IOException e) {
            Log.w(TAG, "no test job copied: " + e);
        }
    }

    public static void show(Context context, String jobJson) {
        String job = jobJson;
        if (job == null) {
            File file = jobFile(context);
            try (BufferedSource source = Okio.buffer(Okio.source(file))) {
                job = source.readUtf8();
            } catch (IOException | NullPointerException e) {
                Log.w(TAG, "no test job at " + file + ": " + e);
                return;
            }
        }
        final TextView text = new TextView(context);
        // Only an Activity can host the dialog; with other contexts the TextView is never shown
        // and the lines reach only the log.
        if (context instanceof Activity) {
            ScrollView scroll = new ScrollView(context);
            scroll.addView(text);
            new AlertDialog.Builder(context).setTitle("Orbit test").setView(scroll)
                    .setNegativeButton(android.R.string.ok, null).show();
        }
        // line() posts through this handler so the TextView is touched only on the main thread,
        // whatever thread the reports arrive on.
        final Handler main = new Handler(Looper.getMainLooper());
        // init has to come before process; it also hands the context to ContextRef.
        DownloadManager.init(context);
        line(main, text, "job: " + job);
        DownloadManager.process(job, new DownloadJobCallback() {
            @Override
            public void onProgress(JSONObject data) {
                // Missing fields show as 0 or an empty string, which is what optLong and optString
                // give.
                line(main, text, "progress " + data.optLong("bytes") + "/" + data.optLong("size") + " " + data.optString("state"));
            }

            @Override
            public void onFinish(JSONObject data) {
                line(main, text, "finish " + data);
            }
        });
    }

    private static void line(Handler main, final TextView text, final String line) {
        Log.i(TAG, line);
        main.post(() -> text.append(line + "\n"));
    }

    private static File jobFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir == null ? null : new File(dir, JOB_FILE);
    }
}
