/*
 * Drives the update plug-in end to end through UpdateGame. Each test builds a game over a fresh
 * temporary folder and boots the host. It then sends JSON calls on channel "channel_unifix" and
 * reads the answers that UpdateGame records per methodId. Files the plug-in reads at boot (a
 * launch crash record, the application info, the apk config) are written before boot() so that
 * boot sees them. After the calls, the tests query LaunchCrashInfo, ResetFlagController,
 * VersionInfoStore and CacheCleaner directly to prove that each call changed the stored state and
 * did not just answer.
 */
package com.netease.ntunisdk;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.UpdateGame;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.ResetFlagController;
import com.netease.ntunisdk.unifix.util.VersionInfoStore;
import com.netease.ntunisdk.unifix_hotfix_library.util.CacheCleaner;
import com.netease.ntunisdk.unifix_hotfix_library.util.LaunchCrashInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The update plug-in as the game calls it through the host (channel "channel_unifix"). */
@RunWith(RobolectricTestRunner.class)
public class SdkUniFixTest {
    /**
     * Each test gets its own directory for UpdateGame, so no state carries over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The Robolectric application context, used both to seed files and to query the stores the
     * plug-in writes to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Calls the plug-in and waits for its answer. */
    private static JSONObject ask(UpdateGame game, String methodId, String fields) throws Exception {
        // Counting the answers first fixes the index of the new one. With two earlier
        // unifixGetProp answers, before is 2 and the reply to this call is get(2), never an older
        // answer.
        int before = game.events(methodId).size();
        // fields is pasted raw inside the object, so it must be empty or start with a comma, as
        // every caller passes it.
        game.call("{\"methodId\":\"" + methodId + "\",\"channel\":\"channel_unifix\"" + fields + "}");
        // The methodId is the assertion message, so a timeout names the call that went unanswered.
        assertTrue(methodId, await(() -> game.events(methodId).size() > before, 5));
        return game.events(methodId).get(before);
    }

    private static String contents(File file) {
        // A missing or unreadable file reads as "", so the polling condition that uses this stays
        // false instead of throwing.
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void theGamesCallsAreAnswered() throws Exception {
        // Closing the game through try-with-resources happens even when an assertion fails.
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // the loader recorded a crash at the launch of version 2
            File crash = LaunchCrashInfo.getApkLaunchCrashFile(app, 1, 2);
            // The crash file's directory may not exist yet in a fresh app.
            crash.getParentFile().mkdirs();
            Files.write(crash.toPath(), "{\"old_apk_version_code\":1,\"new_apk_version_code\":2,\"launch_crash_time\":5}".getBytes());
            game.boot();
            // The set call is sent without waiting for an answer; the following get proves the
            // value was stored.
            game.call("{\"methodId\":\"unifixSetProp\",\"channel\":\"channel_unifix\",\"unifix_key\":\"UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT\",\"unifix_val\":\"Skip\"}");
            assertEquals("Skip", ask(game, "unifixGetProp", ",\"unifix_key\":\"UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT\"").getString("unifix_val"));
            // For an unknown key the caller's own unifix_val comes back, here 7 in and 7 out, so
            // it acts as a default.
            assertEquals(7, ask(game, "unifixGetProp", ",\"unifix_key\":\"no_such_key\",\"unifix_val\":7").getInt("unifix_val"));

            JSONObject info = ask(game, "unifixVersionInfo", "").getJSONObject("unifix_version_info_json");
            assertEquals(1, info.getInt("version_code"));
            assertEquals("1.0", info.getString("base_version_name"));
            assertEquals("1.6.2", info.getString("unifix_level"));
            assertEquals(2, ask(game, "unifixLaunchCrashInfo", "").getJSONObject("apkCrashInfo").getInt("version_code"));

            // A limit of 5 is accepted and is then readable through LaunchCrashInfo.
            assertTrue(ask(game, "setLaunchCrashRollbackConfig", ",\"launch_repeated_crash_max_times\":5,\"survive_time\":8000").getBoolean("result"));
            assertEquals(Integer.valueOf(5), LaunchCrashInfo.getLaunchCrashRollbackConfig(app).maxRepeatedCrashTimes);
            // A limit of 11 is refused with errMsg "invalid param".
            JSONObject refused = ask(game, "setLaunchCrashRollbackConfig", ",\"launch_repeated_crash_max_times\":11");
            assertEquals("invalid param", refused.getString("errMsg"));

            assertTrue(ask(game, "unifixReset4Test", "").getBoolean("result"));
            assertTrue(ResetFlagController.getResetFlag(app));
            // the update's first report has written its last record (a cleanup meanwhile would race it)
            File appInfo = new File(UniFixUtils.getDir(app), "unifixApplication.info");
            await(() -> contents(appInfo).contains("unifix_patch_and_hotfix_event"), 5);
            // Cleanup must both answer true and leave the marker that CacheCleaner reports.
            assertTrue(ask(game, "cleanupData", "").getBoolean("result"));
            assertTrue(CacheCleaner.hasCleanupMarker(app));

            // a call for another channel is not the update plug-in's
            int heard = game.heard.size();
            game.call("{\"methodId\":\"unifixVersionInfo\",\"channel\":\"channel_other\"}");
            // The condition never holds, so this only waits out its limit of 1 to give the host
            // time to answer if it were going to.
            await(() -> false, 1);
            assertEquals(heard, game.heard.size());
        }
    }

    @Test
    public void inTheDefaultModeTheUpdateStartsAtInitAndItsStatesWaitForInitFinish() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // "0" selects the default mode, where the update starts on its own during init.
            game.boot("IS_UNIFIX_CUSTOM_UPDATE", "0");
            // The test waits for state 6 to show up among the states the game received.
            assertTrue(await(() -> game.states().contains(6), 10));
            // -1 marks "not seen"; the final check needs both indexes to be found.
            int finishInit = -1;
            int started = -1;
            for (int i = 0; i < game.heard.size(); i++) {
                JSONObject data = game.heard.get(i).optJSONObject("data");
                if ("finishInit".equals(game.heard.get(i).getString("name"))) {
                    finishInit = i;
                } else if (started < 0 && data != null && "unifix_state_callback".equals(data.optString("methodId"))) {
                    started = i;
                }
            }
            assertTrue(finishInit >= 0 && started > finishInit);
            // The default update made exactly one request to the server's uniconfig.
            assertEquals(1, game.server.received("uniconfig").size());
            // the game's own update calls are refused
            assertEquals("cannot use CheckUpdate in the default update", ask(game, "unifixCheckUpdate", "").getString("errMsg"));

            // only 1 is the custom mode: any other value updates by default
            SdkMgr.getInst().exit();
            game.boot("IS_UNIFIX_CUSTOM_UPDATE", "2");
            // A second uniconfig request proves that "2" also ran the default update.
            assertTrue(await(() -> game.server.received("uniconfig").size() == 2, 10));
        }
    }

    @Test
    public void aPatchedVersionIsReportedAndResetLocally() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // the last launch ran version 1; the loader has since made the patch to version 2 effective
            File dir = app.getDir("uf", 0);
            // The last launch's record says version 1; the event is a JSON string nested inside
            // the outer object.
            Files.write(new File(dir, "unifixApplication.info").toPath(),
                    "{\"unifix_patch_and_hotfix_event\":\"{\\\"versionCode\\\":1}\"}".getBytes());
            File config = new File(dir, "unifixApkConfig.info");
            // The config marks a patch to version 2 as in effect, so the boot sees a change from 1
            // to 2.
            Files.write(config.toPath(), "{\"is_unifix\":1,\"unifix_effective\":1,\"new_apk_version_code\":2,\"new_apk_version_name\":\"2.0\"}".getBytes());
            game.boot();
            JSONObject change = game.events("unifixVersionChangeEvent").get(0);
            assertEquals(1, change.getInt("changeCode"));
            assertEquals(1, change.getInt("lastTimeVerCode"));
            assertEquals(2, change.getInt("presentVerCode"));
            assertEquals(2, ask(game, "unifixVersionInfo", "").getJSONObject("unifix_version_info_json").getInt("version_code"));

            // the game rolls the patch back: version 2 is ignored from now on
            assertTrue(ask(game, "unifixReset", "").getBoolean("result"));
            assertEquals(2, VersionInfoStore.getApkIgnoreVersion(app));
            assertEquals(1, new JSONObject(new String(Files.readAllBytes(config.toPath()))).getInt("is_rollback"));
            assertFalse(game.events("unifixVersionChangeEvent").size() > 1);
        }
    }
}
