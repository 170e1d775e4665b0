/*
 * Runs update sessions through the UpdateGame harness. The harness boots the game in a temporary
 * folder, sends extend-function calls, and records state codes, game events, and the queries and
 * reports its server receives. Each test publishes versions, patches or .so files before boot or
 * between calls. It then checks the state sequence, the event payloads, the dialog text, and which
 * screen is started.
 */
package com.netease.ntunisdk.unifix;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static com.netease.ntunisdk.unifix.UpdateGame.dialog;
import static com.netease.ntunisdk.unifix.UpdateGame.tap;
import static com.netease.ntunisdk.unifix.UpdateGame.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The update session (UniFixBase, its worker thread, UniFixUpdateManager): each query result and what it leads to. */
@RunWith(RobolectricTestRunner.class)
public class UniFixBaseTest {
    /**
     * Starts a custom update session; another call differs only in its tag, to tell the callbacks
     * apart.
     */
    private static final String UPDATE = "{\"methodId\":\"unifixCustomUpdate\",\"channel\":\"channel_unifix\",\"tag\":\"u1\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs one update session and returns the state codes it sent. */
    private static List<Integer> session(UpdateGame game) throws InterruptedException {
        // Earlier sessions' states stay in the list, so the size before the call marks where this
        // session begins. The wait ends once a 6 appears at or after that index, and the sublist
        // holds only this session's codes.
        int before = game.states().size();
        game.call(UPDATE);
        await(() -> game.states().lastIndexOf(6) >= before, 10);
        return game.states().subList(before, game.states().size());
    }

    @Test
    public void aServerErrorOrNoNewerVersionEndsTheSession() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            game.boot();
            // nothing published: the server answers an error
            assertEquals(Arrays.asList(0, 1, 6), session(game));
            assertTrue(game.events("unifixPatchEvent").isEmpty());
            assertEquals(1, game.server.received("uniconfig").size());

            // the installed version is the newest: the game hears it runs the base version
            game.server.publish("g0", 1, "1.0", new File(app.getPackageResourcePath()), null);
            assertEquals(Arrays.asList(0, 1, 6), session(game));
            JSONObject event = game.events("unifixPatchEvent").get(0);
            assertEquals(1, event.getInt("status"));
            assertEquals(1, event.getInt("newVersionCode"));
            assertNull(dialog());
        }
    }

    @Test
    public void aVersionWithoutPatchOffersTheFullApk() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // A zip with a single classes.dex entry serves as version 2's apk. No patch is
            // published, so the dialog offers the full package.
            File v2 = UpdateGame.zip(tmp.newFile("v2.apk"), "classes.dex");
            game.server.publish("g0", 2, "2.0", v2, null);
            game.boot();
            // an optional update: the player declines it and asks not to be reminded
            game.call(UPDATE);
            assertTrue(await(() -> dialog() != null, 10));
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("Download the full package"));
            tap("Do not remind me again");
            tap("Do not update");
            assertTrue(await(() -> game.states().contains(6), 5));
            // Reports arrive asynchronously, so the wait polls until the latest one carries
            // unifix_status 9, the decline. Its not_update_reason 2 follows the "Do not remind me
            // again" choice.
            assertTrue(await(() -> !game.server.reports().isEmpty()
                    && game.server.reports().get(game.server.reports().size() - 1).optInt("unifix_status") == 9, 5));
            JSONObject declined = game.server.reports().get(game.server.reports().size() - 1);
            assertEquals(2, declined.getInt("not_update_reason"));
            assertEquals(2, declined.getInt("unifix_version_code"));

            // a forced update: the player can only take it, on the full apk screen
            game.server.publish("g0", 2, "2.0", v2, new JSONObject().put("forced_installation", 1));
            game.call(UPDATE);
            assertTrue(await(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Exit"), 10));
            tap("OK");
            // OK opens UniFixPatchActivity with uncontrollable_ver_force 1, the full-apk forced
            // case. The .so case below gets 11.
            Intent screen = UpdateGame.started(5);
            assertEquals(UniFixPatchActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(1, screen.getIntExtra("uncontrollable_ver_force", 0));
        }
    }

    @Test
    public void aCheckIsSilentAndTheNextUpdateTakesItsAnswerAndRefusesASecondRequest() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            game.server.publish("g0", 2, "2.0", UpdateGame.zip(tmp.newFile("v2.apk"), "classes.dex"), null);
            game.boot();
            // A check only queries: the game gets the apkUpdateInfo event, and no state code is
            // sent.
            game.call("{\"methodId\":\"unifixCheckUpdate\",\"channel\":\"channel_unifix\",\"tag\":\"c1\"}");
            assertTrue(await(() -> !game.events("unifixCheckUpdate").isEmpty(), 10));
            JSONObject check = game.events("unifixCheckUpdate").get(0).getJSONObject("apkUpdateInfo");
            assertEquals(2, check.getInt("new_version_code"));
            assertTrue(game.states().isEmpty());

            // The first update reuses the check's answer, so the server still sees a single
            // uniconfig query. The second call, tagged u2, is refused through
            // unifix_state_callback with code -1 while the first is running.
            game.call(UPDATE);
            game.call("{\"methodId\":\"unifixCustomUpdate\",\"channel\":\"channel_unifix\",\"tag\":\"u2\"}");
            assertTrue(await(() -> dialog() != null, 10));
            JSONObject refused = game.events("unifix_state_callback").get(1);
            assertEquals(-1, refused.getInt("code"));
            assertEquals("u2", refused.getString("tag"));
            assertEquals("In the process of UniFix updating", refused.getString("errMsg"));
            assertEquals(1, game.server.received("uniconfig").size());
        }
    }

    @Test
    public void aSoFixOpensTheSoUpdateScreen() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            File so = tmp.newFile("libgame.so");
            Files.write(so.toPath(), new byte[3000]);
            game.server.publish("g0", 1, "1.0", new File(app.getPackageResourcePath()), null);
            // Version 2 has no apk file, only the name 1.0.1 and the forced flag. The .so
            // published for it under arm64-v8a is what the update delivers.
            game.server.publish("g0", 2, "1.0.1", null, new JSONObject().put("forced_installation", 1));
            game.server.publishSo("g0", 2, "arm64-v8a", so);
            game.boot();
            // Setting current_abi before the update makes the so query ask for arm64-v8a, as the
            // server's received request shows.
            game.call("{\"methodId\":\"unifixSetProp\",\"channel\":\"channel_unifix\",\"unifix_key\":\"current_abi\",\"unifix_val\":\"arm64-v8a\"}");
            game.call(UPDATE);
            Intent intent = UpdateGame.started(10);
            assertEquals(11, intent.getIntExtra("uncontrollable_ver_force", 0));
            assertEquals("arm64-v8a", game.server.received("so").get(0).getString("platform"));
            // the screen runs the .so update; the device's apk has no .so files to compare, so it fails
            Robolectric.buildActivity(UniFixPatchActivity.class, intent).setup();
            assertTrue(await(() -> game.states().contains(3) && dialog() != null, 10));
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("because of an error in the update information"));
        }
    }

    @Test
    public void aWithdrawnPatchIsMarkedForRollback() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // the app runs version 2, patched onto the installed 1 (the loader made it effective); version 2 is no longer published
            File config = new File(app.getDir("uf", 0), "unifixApkConfig.info");
            // With this file in place, the query reports version code 2. Since only version 1 is
            // published, the session writes is_rollback 1 back into the same file.
            Files.write(config.toPath(), "{\"is_unifix\":1,\"unifix_effective\":1,\"new_apk_version_code\":2,\"new_apk_version_name\":\"2.0\"}".getBytes());
            game.server.publish("g0", 1, "1.0", new File(app.getPackageResourcePath()), null);
            game.boot();
            assertEquals(Arrays.asList(0, 1, 6), session(game));
            assertEquals(2, game.server.received("uniconfig").get(0).getInt("version_code"));
            assertEquals(1, new JSONObject(new String(Files.readAllBytes(config.toPath()))).getInt("is_rollback"));
        }
    }
}
