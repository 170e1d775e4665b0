/*
 * Checks what the update plug-in sends its server, through a booted UpdateGame: the launch report
 * (status 3) with its app key, version and bundle, an ip prop that reaches the update query only
 * in encrypted form, and a second boot on the same day that sends no second launch report.
 */
package com.netease.ntunisdk.unifix.model;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.UpdateGame;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the update plug-in tells its server about the app. */
@RunWith(RobolectricTestRunner.class)
public class PostRequestHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int launchReports(UpdateGame game) {
        // Counts the reports with status 3, the launch reports, among all the server has received.
        int count = 0;
        for (JSONObject report : game.server.reports()) {
            count += report.optInt("unifix_status") == 3 ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theLaunchIsReportedOnceADayAndTheIpTravelsEncrypted() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            game.boot();
            assertTrue(await(() -> launchReports(game) == 1, 10));
            // The launch report is taken as the first report the server received.
            JSONObject launch = game.server.reports().get(0);
            assertEquals("g0-unifix-app-key", launch.getString("appkey"));
            assertEquals(1, launch.getInt("version_code"));
            assertEquals("com.netease.onmyoji", launch.getString("bundle_identifier"));

            // The ip is set before the custom update, so the query that update sends carries it.
            game.call("{\"methodId\":\"unifixSetProp\",\"channel\":\"channel_unifix\",\"unifix_key\":\"ip\",\"unifix_val\":\"10.0.0.7\"}");
            game.call("{\"methodId\":\"unifixCustomUpdate\",\"channel\":\"channel_unifix\"}");
            assertTrue(await(() -> game.states().contains(6), 10));
            JSONObject query = game.server.received("uniconfig").get(0);
            // The plain field is absent; the server's record of the query holds the value it
            // decrypted.
            assertFalse(query.has("ip"));
            assertEquals("10.0.0.7", query.getString("decrypted_ip"));

            // the game starts again the same day: its launch was reported already
            SdkMgr.getInst().exit();
            // Booting again after exit() restarts the game in the same process and on the same
            // day.
            game.boot();
            // Three seconds pass with no second launch report.
            assertFalse(await(() -> launchReports(game) > 1, 3));
        }
    }
}
