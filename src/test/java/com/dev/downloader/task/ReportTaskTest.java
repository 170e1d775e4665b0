/*
 * Runs one downloading job and one refused job, and waits until both have saved an End report. It
 * then has ReportTask.resendAll post every saved report to the url named in the served config. The
 * served folder's reports.log is read back as one JSON array per line, and each End report's
 * status and success must match its job. Afterwards no saved report may remain.
 */
package com.dev.downloader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.ReportInfo;
import com.netease.ntunisdk.server.FileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aJobsReportsAreSavedThenPostedToTheConfigsReportUrl() throws Exception {
        DownloadManager.init(RuntimeEnvironment.getApplication());
        File www = tmp.newFolder();
        // 2000 zero bytes; the job gives no size or hash for this file.
        Files.write(new File(www, "a.bin").toPath(), new byte[2000]);
        FileServer server = new FileServer(www, 0);
        try {
            // Written after the server starts, because the report url must include the server's
            // address.
            Files.write(new File(www, "r.cfg").toPath(),
                    new JSONObject().put("report", new JSONObject().put("enable", true).put("url", server.url("reports.log")))
                            .toString().getBytes(StandardCharsets.UTF_8));
            JSONObject job = new JSONObject().put("methodId", "download").put("projectid", "rep").put("downloadid", "r1")
                    .put("type", "patch").put("configurl", server.url("r.cfg")).put("downfile", new JSONArray()
                            .put(new JSONObject().put("targeturl", server.url("a.bin")).put("filepath", new File(tmp.getRoot(), "a.bin").getPath())));
            // Released when the job's end record arrives.
            final CountDownLatch end = new CountDownLatch(1);
            DownloadJobCallback callback = new DownloadJobCallback() {
                @Override
                public void onProgress(JSONObject data) {
                }

                @Override
                public void onFinish(JSONObject data) {
                    if ("__DOWNLOAD_END__".equals(data.optString("filename"))) {
                        end.countDown();
                    }
                }
            };
            DownloadManager.process(job.toString(), callback);
            assertTrue(end.await(20, TimeUnit.SECONDS));
            // a job that the parameter check refuses (no files)
            DownloadManager.process(job.put("downloadid", "r2").put("downfile", new JSONArray()).toString(), callback);
            // Polls for up to 800 x 25 ms = 20 s until two saved files end in _2.json, one End
            // report per job.
            for (int i = 0; i < 800 && saved().stream().filter(f -> f.getName().endsWith("_2.json")).count() < 2; i++) {
                Thread.sleep(25);
            }

            // The log is read straight after resendAll returns, so the test relies on the posts
            // having finished by then.
            ReportTask.resendAll();
            List<String> wheres = new ArrayList<>();
            for (String line : Files.readAllLines(new File(www, "reports.log").toPath(), StandardCharsets.UTF_8)) {
                JSONArray batch = new JSONArray(line);
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject report = batch.getJSONObject(i);
                    // r2 was refused, so its End report carries status 1 and success 0, while r1's
                    // carries status 0 and success 1.
                    boolean refused = "r2".equals(report.get("downloadid"));
                    wheres.add(report.getString("downloadid") + report.getString("where"));
                    if ("End".equals(report.get("where"))) {
                        assertEquals(refused ? 1 : 0, report.getInt("status"));
                        assertEquals(refused ? 0 : 1, report.getInt("success"));
                    }
                }
            }
            // The End reports of both jobs must have been posted.
            assertTrue(wheres.toString(), wheres.contains("r1End") && wheres.contains("r2End"));
            // Sending removes every saved report.
            assertTrue(saved().isEmpty());
        } finally {
            server.stop();
        }
    }

    /** The report files waiting to be sent (an End report ends in _2.json). */
    private static List<File> saved() {
        List<File> files = new ArrayList<>();
        // Reports sit two levels down: first subfolders of the report folder, then the files in
        // each.
        File[] months = ReportInfo.getFolder(null).listFiles();
        // listFiles gives null for a missing folder, and the loop conditions treat that as empty.
        for (int i = 0; months != null && i < months.length; i++) {
            File[] reports = months[i].listFiles();
            for (int j = 0; reports != null && j < reports.length; j++) {
                files.add(reports[j]);
            }
        }
        return files;
    }
}
