/*
 * Drives DownloadManager end to end under Robolectric. Each test puts random files in a served
 * folder, sends JSON requests through process, and records every reply in a Recorder. A job
 * request ends with an onFinish whose filename is __DOWNLOAD_END__, which awaitEnd waits for; any
 * other request gets one onFinish, which answer picks up. Per-client options such as netlimit are
 * set with downloadsetoptions before the job they shape. Tests check result codes, file contents
 * on disk and the server's request log.
 */
package com.dev.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.utils.LifeCycleUtil;
import com.netease.ntunisdk.server.FileServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The server serves files from this folder; out is where jobs write their output.
     */
    private File www;
    private File out;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        www = tmp.newFolder("www");
        out = tmp.newFolder("out");
        server = new FileServer(www, 0);
        DownloadManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadsEachFileToItsPathAndEndsTheJob() throws Exception {
        byte[] a = serve("a.bin", 100000);
        byte[] b = serve("dir/b.bin", 5000);
        // b.bin carries a hash that is not an MD5 string, and the test still expects it to
        // succeed; it is written under sub/ rather than dir/.
        Recorder rec = run(job("d1", "c1", file("a.bin", "a.bin", a.length, md5(a)), file("dir/b.bin", "sub/b.bin", b.length, "NotMD5")));
        JSONObject end = rec.awaitEnd();
        assertEquals(0, end.get("code"));
        assertEquals("job", end.get("type"));
        assertTrue(end.getBoolean("finished"));
        // The end record has an empty filepath, while task records below repeat their path in
        // filename.
        assertEquals("", end.get("filepath"));
        List<JSONObject> tasks = rec.of("task");
        assertEquals(2, tasks.size());
        for (JSONObject task : tasks) {
            assertEquals(0, task.get("code"));
            assertTrue(task.getBoolean("finished"));
            assertEquals(task.get("filepath"), task.get("filename"));
            assertEquals("d1", task.get("downloadid"));
        }
        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(out, "sub/b.bin").toPath()));
        // A finished file leaves no .orbit.tmp sibling behind.
        assertFalse(new File(out, "a.bin.orbit.tmp").exists());
        JSONObject last = rec.progress.get(rec.progress.size() - 1);
        // The last progress reports both files together: 100000 + 5000 = 105000 bytes out of
        // 105000.
        assertEquals(105000L, last.get("size"));
        assertEquals(105000L, last.get("bytes"));
        // no config at configurl: the default config is used, and said so once
        assertEquals(1, rec.notices(4));
    }


    @Test
    public void aSecondScreenOpenedAtTheStartKeepsTheAppInTheForeground() {
        // Both activities are created before the lifecycle listener is registered, so it sees only
        // their start and stop calls. After first stops, second is still started, and the app must
        // not count as background.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        LifeCycleUtil.registerLifeCycle(RuntimeEnvironment.getApplication());
        first.start();
        second.start();
        first.stop();
        assertFalse(LifeCycleUtil.isBackground);
    }

    @Test
    public void missingFilesAndInvalidJobsEndInTheirErrorStates() throws Exception {
        byte[] a = serve("a.bin", 1000);
        // gone.bin is never served, so its task gets 404 and code 16 while a.bin succeeds; one
        // failed task makes the job end with code 6.
        Recorder rec = run(job("d2", "c2", file("a.bin", "a.bin", a.length, ""), file("gone.bin", "gone.bin", 10, "")));
        assertEquals(6, rec.awaitEnd().get("code"));
        for (JSONObject task : rec.of("task")) {
            boolean gone = task.getString("filepath").endsWith("gone.bin");
            assertEquals(gone ? 16 : 0, task.get("code"));
            assertEquals(gone ? 404 : 200, task.getInt("httpcode"));
            assertEquals(!gone, task.getBoolean("finished"));
        }
        // Priority 10 is refused before any download: the code is 1, the error names [priority],
        // and x.bin is never created.
        JSONObject badPriority = run(job("d3", "c2", file("a.bin", "x.bin", 0, "")).put("priority", 10)).awaitEnd();
        assertEquals(1, badPriority.get("code"));
        assertTrue(badPriority.getString("error").contains("[priority]"));
        // An empty downfile with no downlist is refused with code 1.
        JSONObject noFiles = run(job("d4", "c2").put("downfile", new JSONArray())).awaitEnd();
        assertEquals(1, noFiles.get("code"));
        assertEquals("invalid downfile or downlist", noFiles.get("error"));
        assertFalse(new File(out, "x.bin").exists());
    }

    @Test
    public void cancelEndsTheJobAndLeavesTmpFilesThatQueryCountsAndCleanRemoves() throws Exception {
        serve("big.bin", 200000);
        // netlimit slows this client to about 20000 bytes a second, so the cancel lands while
        // big.bin is still partial; usetmpdir is also set for this client.
        options("c3", new JSONObject().put("netlimit", 20000).put("usetmpdir", true));
        JSONObject request = job("d5", "c3", file("big.bin", "big.bin", 200000, ""));
        Recorder rec = run(request);
        // Waits until at least one read of 8192 bytes has been reported.
        rec.awaitBytes(8192);
        // This cancel names only the client, not the downloadid; the job answers on its own
        // recorder with code 8.
        Recorder cancel = run(new JSONObject().put("methodId", "downloadcancel").put("client", "c3"));
        assertEquals(8, rec.awaitEnd().get("code"));
        assertFalse(new File(out, "big.bin").exists());

        // The query reuses the job request, so it names the same files and client.
        JSONObject query = answer(new JSONObject(request.toString()).put("methodId", "downloadQueryTmp"));
        long bytes = query.getLong("bytes");
        assertEquals(200000L, query.get("total_size"));
        assertTrue("tmp bytes " + bytes, bytes > 0 && bytes < 200000);
        // progress is bytes over 200000, rounded to four places: 50000 bytes gives round(2500.0) /
        // 10000 = 0.25.
        assertEquals(Math.round(bytes / 20.0) / 10000.0, query.getDouble("progress"), 0);

        // After cleaning by client and downloadid, the same query finds 0 tmp bytes.
        assertEquals(0, answer(new JSONObject().put("methodId", "downloadCleanTmp").put("client", "c3").put("downloadid", "d5")).get("code"));
        assertEquals(0L, answer(new JSONObject(request.toString()).put("methodId", "downloadQueryTmp")).get("bytes"));
        // nothing left to cancel
        JSONObject none = run(new JSONObject().put("methodId", "downloadcancel").put("client", "c3")).awaitNotice();
        // A second cancel with no running job gets one notice with code 10, while the first cancel
        // never got an answer of its own.
        assertEquals(10, none.get("code"));
        assertTrue(cancel.finishes.isEmpty());
    }

    @Test
    public void netLimitHoldsForTheClientAndAnInterruptedFileResumesWithARange() throws Exception {
        serve("a.bin", 8000);
        serve("b.bin", 8100);
        serve("c.bin", 7900);
        // Allows 6000 bytes a second for client c4, shared by all of its files.
        options("c4", new JSONObject().put("netlimit", 6000));
        long start = System.currentTimeMillis();
        // three files at once keep to the limit within one read (8192 bytes)
        assertEquals(0, run(job("d8", "c4", file("a.bin", "a.bin", 8000, ""), file("b.bin", "b.bin", 8100, ""),
                file("c.bin", "c.bin", 7900, ""))).awaitEnd().get("code"));
        // 24000 bytes in all, minus one 8192-byte read that may pass before throttling, need at
        // least (24000 - 8192) * 1000 / 6000 = 2634 ms.
        assertTrue(System.currentTimeMillis() - start >= (24000 - 8192) * 1000 / 6000);

        byte[] data = serve("big.bin", 60000);
        // The faster limit lets the cancel below come after about 16000 of the 60000 bytes.
        options("c4", new JSONObject().put("netlimit", 16000));
        JSONObject request = job("d6", "c4", file("big.bin", "big.bin", data.length, md5(data)));
        Recorder rec = run(request);
        rec.awaitBytes(16000);
        // This cancel names the downloadid as well as the client.
        run(new JSONObject().put("methodId", "downloadcancel").put("client", "c4").put("downloadid", "d6"));
        assertEquals(8, rec.awaitEnd().get("code"));

        options("c4", new JSONObject().put("netlimit", 0));
        // The same request, run again with netlimit 0, finishes and the MD5 still matches; the
        // server log must show a 206 for big.bin, so the remaining bytes came through a range
        // request.
        assertEquals(0, run(request).awaitEnd().get("code"));
        assertArrayEquals(data, Files.readAllBytes(new File(out, "big.bin").toPath()));
        assertTrue(server.log().toString(), server.log().contains("GET /big.bin 206"));
    }

    @Test
    public void duplicatesFailAndFilesAlreadyOnDiskAreNotFetched() throws Exception {
        byte[] a = serve("a.bin", 3000);
        byte[] b = serve("b.bin", 2000);
        // b.bin already sits at its output path with the right bytes.
        Files.write(new File(out, "b.bin").toPath(), b);
        // a.bin is listed twice with different outputs; the second entry, a2.bin, is the
        // duplicate.
        Recorder rec = run(job("d7", "c5", file("a.bin", "a.bin", a.length, md5(a)), file("a.bin", "a2.bin", a.length, md5(a)),
                file("b.bin", "b.bin", b.length, md5(b))));
        assertEquals(6, rec.awaitEnd().get("code"));
        for (JSONObject task : rec.of("task")) {
            String path = task.getString("filepath");
            // Only a2.bin fails, with code 3, and the assertion message is the path.
            assertEquals(path, path.endsWith("a2.bin") ? 3 : 0, task.get("code"));
            if (path.endsWith("b.bin")) {
                // The file already on disk is reported as coming from Disk, and the server is
                // never asked for it.
                assertEquals("Disk", task.get("via"));
            }
        }
        assertFalse(server.log().contains("GET /b.bin 200"));
        assertFalse(new File(out, "a2.bin").exists());
    }

    @Test
    public void aFileThatFailsItsCheckIsRetriedThenFails() throws Exception {
        serve("a.bin", 3000);
        // A hash that does not match the random content that is served.
        JSONObject end = run(job("d8", "c6", file("a.bin", "a.bin", 3000, "0123456789abcdef0123456789abcdef"))).awaitEnd();
        assertEquals(6, end.get("code"));
        int gets = 0;
        for (String line : server.log()) {
            gets += line.startsWith("GET /a.bin") ? 1 : 0;
        }
        // Three GETs in all, the first try plus two retries; after that the task fails, the job
        // ends with code 6 and no file is kept.
        assertEquals(3, gets);
        assertFalse(new File(out, "a.bin").exists());
    }

    @Test
    public void noNetworkAtTheStartEndsTheJob() throws Exception {
        serve("a.bin", 10);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the job ends with code 7 and the server never sees a request for
        // a.bin.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(7, run(job("d9", "c7", file("a.bin", "a.bin", 10, ""))).awaitEnd().get("code"));
        assertFalse(server.log().toString(), server.log().toString().contains("a.bin"));
    }

    @Test
    public void mergeModeFetchesAdjacentPartsWithOneRange() throws Exception {
        byte[] pack = serve("pack.bin", 9000);
        // Three parts of pack.bin, at offsets 0, 3000 and 7000 with sizes 3000, 4000 and 2000,
        // touch end to end and cover bytes 0 to 9000.
        JSONObject request = job("d10", "c8", part(0, 3000, "p0"), part(3000, 4000, "p1"), part(7000, 2000, "p2")).put("mergemode", true);
        assertEquals(0, run(request).awaitEnd().get("code"));
        assertArrayEquals(Arrays.copyOfRange(pack, 0, 3000), Files.readAllBytes(new File(out, "p0").toPath()));
        assertArrayEquals(Arrays.copyOfRange(pack, 3000, 7000), Files.readAllBytes(new File(out, "p1").toPath()));
        assertArrayEquals(Arrays.copyOfRange(pack, 7000, 9000), Files.readAllBytes(new File(out, "p2").toPath()));
        int gets = 0;
        for (String line : server.log()) {
            gets += line.startsWith("GET /pack.bin") ? 1 : 0;
        }
        // mergemode fetches all three with a single GET and splits the bytes by offset.
        assertEquals(1, gets);
    }

    @Test
    public void aLongDownlistRunsInBatchesAndAnInvalidOneStartsNone() throws Exception {
        byte[] pack = serve("pack.bin", 600);
        JSONArray entries = new JSONArray();
        for (int i = 0; i < 600; i++) {
            // Part i is byte i of pack.bin, one byte long, written to parts/i.
            entries.put(part(i, 1, "parts/" + i));
        }
        File list = new File(out, "list.json");
        Files.write(list.toPath(), entries.toString().getBytes("UTF-8"));
        // The list is passed as a file path with its count and size instead of inline in downfile.
        JSONObject request = job("d11", "c9").put("downlist", new JSONObject().put("filelist", list.getPath()).put("count", 600).put("size", 600));
        request.remove("downfile");
        // A copy with priority 0 and its own downloadid is refused with code 1.
        JSONObject bad = run(new JSONObject(request.toString()).put("downloadid", "d12").put("priority", 0)).awaitEnd();
        assertEquals(1, bad.get("code"));
        // The pause gives any started download time to reach the server before the empty log is
        // checked.
        Thread.sleep(500);
        assertEquals("nothing fetched for an invalid job", 0, server.log().size());
        Recorder rec = run(request);
        JSONObject end = rec.awaitEnd();
        assertEquals(0, end.get("code"));
        // All 600 parts succeed, 600 bytes in total, and each has its own task record.
        assertEquals(600, end.get("success"));
        assertEquals(600L, end.get("size"));
        // parts/599 holds exactly pack[599].
        assertEquals(pack[599], Files.readAllBytes(new File(out, "parts/599").toPath())[0]);
        assertEquals(600, rec.of("task").size());
    }

    @Test
    public void ramModeHandsOverTheBytesDecompressedWhenAsked() throws Exception {
        byte[] plain = "the same words again and again and again".getBytes("UTF-8");
        Deflater deflater = new Deflater();
        deflater.setInput(plain);
        deflater.finish();
        byte[] buf = new byte[256];
        // The repeated text deflates to well under the 256-byte buffer, so one deflate call
        // returns the whole zlib stream.
        byte[] packed = Arrays.copyOf(buf, deflater.deflate(buf));
        Files.write(new File(www, "z.bin").toPath(), packed);
        // No filepath is given: rammode hands the downloaded bytes back in the task's data field,
        // inflated because decompress_type is zlib.
        JSONObject request = job("d13", "c10", new JSONObject().put("targeturl", server.url("z.bin")).put("size", packed.length)
                .put("hash", md5(packed))).put("rammode", true).put("decompress_type", "zlib");
        Recorder rec = run(request);
        assertEquals(0, rec.awaitEnd().get("code"));
        assertArrayEquals(plain, (byte[]) rec.of("task").get(0).get("data"));
    }

    @Test
    public void anAppendModeJobTakesFilesUntilItIsCanceled() throws Exception {
        byte[] a = serve("a.bin", 3000);
        // An appendmode job with no files stays open, waiting for downloadappend requests.
        JSONObject request = job("d14", "c11").put("appendmode", true);
        request.remove("downfile");
        Recorder rec = run(request);
        // awaitBytes(0) returns on the first progress report of any size, which shows the job has
        // started.
        rec.awaitBytes(0);
        Recorder append = run(new JSONObject().put("methodId", "downloadappend").put("downloadid", "d14").put("requestid", "r1")
                .put("downfile", new JSONArray().put(file("a.bin", "a.bin", a.length, md5(a)))));
        // Polls for up to 1600 x 25 ms = 40 s for the appended file's task record.
        for (int i = 0; i < 1600 && rec.of("task").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(0, rec.of("task").get(0).get("code"));
        assertArrayEquals(a, Files.readAllBytes(new File(out, "a.bin").toPath()));
        run(new JSONObject().put("methodId", "downloadappendcancel").put("downloadid", "d14"));
        // Cancelling the append first and then the client's job ends the job with code 8 and one
        // code-10 notice; the append request itself gets no answer.
        run(new JSONObject().put("methodId", "downloadcancel").put("client", "c11"));
        assertEquals(8, rec.awaitEnd().get("code"));
        assertEquals(1, rec.notices(10));
        assertTrue(append.finishes.isEmpty());
    }

    // ---- helpers

    private byte[] serve(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content the same every time for a given size.
        new Random(size).nextBytes(data);
        File f = new File(www, path);
        // Creates the folders for nested paths such as dir/b.bin.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    private JSONObject file(String path, String outPath, long size, String hash) throws Exception {
        // One downfile entry: the served url, an output path under out, and the expected size and
        // hash.
        return new JSONObject().put("targeturl", server.url(path)).put("filepath", new File(out, outPath).getPath())
                .put("size", size).put("hash", hash);
    }

    private JSONObject job(String downloadid, String client, JSONObject... files) throws Exception {
        // Every job uses priority 3 and type patch; configurl points at none.cfg, which no test
        // serves, so the default config applies.
        return new JSONObject().put("methodId", "download").put("projectid", "test").put("downloadid", downloadid)
                .put("client", client).put("type", "patch").put("priority", 3).put("configurl", server.url("none.cfg"))
                .put("downfile", new JSONArray(Arrays.asList(files)));
    }

    private JSONObject part(long offset, long size, String outPath) throws Exception {
        // Parts share pack.bin, carry no hash, and add their byte offset.
        return file("pack.bin", outPath, size, "").put("offset", offset);
    }

    private static void options(String client, JSONObject options) throws Exception {
        answer(new JSONObject().put("methodId", "downloadsetoptions").put("client", client).put("options", options));
    }

    /** The answer (onFinish) to a request that is not a download. */
    private static JSONObject answer(JSONObject request) throws Exception {
        // Waits up to 40 s for the single onFinish and checks that it echoes the request's
        // methodId.
        Recorder rec = run(request);
        for (int i = 0; i < 1600 && rec.finishes.isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertEquals(1, rec.finishes.size());
        assertEquals(request.getString("methodId"), rec.finishes.get(0).get("methodId"));
        return rec.finishes.get(0);
    }

    private static Recorder run(JSONObject request) {
        Recorder rec = new Recorder();
        // process returns before the job is done, and replies reach the recorder later, which is
        // why the helpers poll.
        DownloadManager.process(request.toString(), rec);
        return rec;
    }

    private static String md5(byte[] data) throws Exception {
        // %032x pads with leading zeros, which BigInteger drops: a digest starting with byte 0
        // still gives 32 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Collects every reply; its methods are synchronized because replies arrive while the test
     * thread reads the lists.
     */
    static class Recorder implements DownloadJobCallback {
        final List<JSONObject> finishes = new ArrayList<>();
        final List<JSONObject> progress = new ArrayList<>();
        /**
         * Released once, by the job's end record, which is then held in end.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        volatile JSONObject end;

        @Override
        public synchronized void onProgress(JSONObject data) {
            progress.add(data);
        }

        @Override
        public synchronized void onFinish(JSONObject data) {
            finishes.add(data);
            // Only the end record, whose filename is __DOWNLOAD_END__, releases awaitEnd.
            if ("__DOWNLOAD_END__".equals(data.optString("filename"))) {
                end = data;
                ended.countDown();
            }
        }

        JSONObject awaitEnd() throws InterruptedException {
            assertTrue("job end", ended.await(20, TimeUnit.SECONDS));
            return end;
        }

        void awaitBytes(long bytes) throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                synchronized (this) {
                    // Compares against the newest progress report only, for up to 400 x 25 ms = 10
                    // s.
                    if (!progress.isEmpty() && progress.get(progress.size() - 1).optLong("bytes") >= bytes) {
                        return;
                    }
                }
                Thread.sleep(25);
            }
            throw new AssertionError("no progress to " + bytes);
        }

        JSONObject awaitNotice() throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                synchronized (this) {
                    if (!finishes.isEmpty()) {
                        // Returns the first reply of any kind.
                        return finishes.get(0);
                    }
                }
                Thread.sleep(25);
            }
            throw new AssertionError("no answer");
        }

        synchronized List<JSONObject> of(String type) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject j : finishes) {
                // For the job type, records with an empty filename are notices and are left out,
                // so of("job") keeps the end record.
                if (type.equals(j.optString("type")) && !(type.equals("job") && j.optString("filename").isEmpty())) {
                    list.add(j);
                }
            }
            return list;
        }

        synchronized int notices(int code) {
            int n = 0;
            for (JSONObject j : finishes) {
                // A notice is a job-type reply with an empty filename; this counts those with the
                // given code.
                n += "job".equals(j.optString("type")) && j.optString("filename").isEmpty() && code == j.optInt("code") ? 1 : 0;
            }
            return n;
        }
    }
}
