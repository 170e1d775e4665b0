/*
 * Fetches a project config three times from a served file and once for a project that has none,
 * checking what fetchConfig returns each time. The results are, in turn, the parsed file, an
 * etag-revalidated copy, a cached copy once the file is gone, and finally the built-in default.
 */
package com.dev.downloader.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.netease.ntunisdk.server.FileServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConfigTask3Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configIsCachedWithItsEtagAndFallsBackToTheCacheThenToTheDefault() throws Exception {
        DownloadManager.init(RuntimeEnvironment.getApplication());
        File www = tmp.newFolder();
        File cfg = new File(www, "p.cfg");
        // A config with reporting on and one host mapping for cdn.example.
        Files.write(cfg.toPath(), ("{\"report\": {\"enable\": true, \"url\": \"http://reports.example/r\"},"
                + " \"host_resolve\": {\"cdn.example\": [\"m1.example\"]}}").getBytes("UTF-8"));
        FileServer server = new FileServer(www, 0);
        try {
            ConfigModel3 first = fetch("cfg1", server.url("p.cfg"));
            assertFalse(first.useDefault);
            assertEquals("http://reports.example/r", first.report.url);
            // The resolve list starts with the original host, followed by the mapped one.
            assertEquals(Arrays.asList("cdn.example", "m1.example"), first.hostResolve.map.get("cdn.example"));
            // getInstance returns the very object that the fetch produced for cfg1.
            assertEquals(first, ConfigModel3.getInstance("cfg1"));

            ConfigModel3 again = fetch("cfg1", server.url("p.cfg"));
            // The second request is answered with 304, and the values still come from the cached
            // copy.
            assertTrue(server.log().toString(), server.log().contains("GET /p.cfg 304"));
            assertEquals("http://reports.example/r", again.report.url);
            assertFalse(again.useDefault);

            assertTrue(cfg.delete());
            ConfigModel3 cached = fetch("cfg1", server.url("p.cfg"));
            // With the file deleted the server answers 404, yet the cached cfg1 config is used
            // rather than the default.
            assertTrue(server.log().contains("GET /p.cfg 404"));
            assertFalse(cached.useDefault);
            assertTrue(cached.report.enable);

            ConfigModel3 none = fetch("cfg2", server.url("p.cfg"));
            // cfg2 has no cache, so the default applies, with reporting and pcdn off.
            assertTrue(none.useDefault);
            assertFalse(none.report.enable);
            assertFalse(none.pcdn.enable);
        } finally {
            server.stop();
        }
    }

    private static ConfigModel3 fetch(String projectid, String url) throws Exception {
        return BaseModel.newInstance(new JSONObject().put("projectid", projectid).put("configurl", url)).fetchConfig();
    }
}
