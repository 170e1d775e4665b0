/*
 * Checks the download plug-in's test job. ntInit copies orbit_test_job.json into the external
 * files directory, naming a README target there. The test serves a temporary folder with
 * FileServer, rewrites the job's host and port to that server, and calls testOrbitV3. That call
 * shows an AlertDialog whose ScrollView holds a TextView log. The log is polled until it reports
 * the end of the download, then the job's result code and the downloaded bytes are checked.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.server.FileServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdkDownloadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initCopiesTheTestJobAndTestOrbitV3RunsItOnItsScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkMgr.getInst().ntInit(code -> { });
        File job = new File(activity.getExternalFilesDir(null), "orbit_test_job.json");
        String text = new String(Files.readAllBytes(job.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(activity.getExternalFilesDir(null) + "/orbit_test/README.md"));

        // a tester points the job at a server of their own
        File www = tmp.newFolder();
        byte[] readme = "# readme\n".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(www, "README.md").toPath(), readme);
        // pom.xml is served with the same bytes so the folder holds more than the one file.
        Files.write(new File(www, "pom.xml").toPath(), readme);
        FileServer server = new FileServer(www, 0);
        try {
            // The job text is rewritten on disk before the call, because testOrbitV3 reads the job
            // from that file.
            Files.write(job.toPath(), text.replace("orbit-files.example:18400", "127.0.0.1:" + server.port()).getBytes(StandardCharsets.UTF_8));
            SdkMgr.getInst().ntExtendFunc("{\"channel\":\"download\",\"methodId\":\"testOrbitV3\"}");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertNotNull(dialog);
            TextView screen = (TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
            // Polls for up to 1600 × 25 ms = 40 seconds, idling the main looper each round so that
            // log lines posted from the download appear in the TextView.
            for (int i = 0; i < 1600 && !screen.getText().toString().contains("__DOWNLOAD_END__"); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(screen.getText().toString(), screen.getText().toString().contains("\"code\":0,\"type\":\"job\""));
            assertArrayEquals(readme, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "orbit_test/README.md").toPath()));
        } finally {
            // The server is stopped even when an assert fails.
            server.stop();
        }
    }
}
