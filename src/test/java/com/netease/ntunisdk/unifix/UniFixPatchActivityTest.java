/*
 * Runs the whole forced-update path against a local update server. publish() lays out versions 1
 * and 2 plus a diff, UpdateGame boots the host, and refuseTheDiffAndTakeTheFullApk() sends the
 * custom update call. That helper then opens the UniFixPatchActivity the host starts and accepts
 * the full-apk offer that follows the failed merge. The first test follows the checked apk to the
 * package installer and to the reports the server receives. The second sets an abi so the same apk
 * is split as a hotfix and the process restarts. Each test must publish and boot before calling
 * the shared helper, since the update call needs a booted host.
 */
package com.netease.ntunisdk.unifix;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static com.netease.ntunisdk.unifix.UpdateGame.dialog;
import static com.netease.ntunisdk.unifix.UpdateGame.tap;
import static com.netease.ntunisdk.unifix.UpdateGame.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UniFixPatchActivityTest {
    /**
     * The custom update request the game sends through ntExtendFunc; its channel is the same one
     * that events() filters the plug-in's answers by.
     */
    private static final String UPDATE = "{\"methodId\":\"unifixCustomUpdate\",\"channel\":\"channel_unifix\",\"tag\":\"u1\"}";
    /** The publisher's fallback: after one failed merge, offer the full apk in the app. */
    private static final String FALLBACK = "\"fallback_strategy\":{\"download_failed_threshold\":1,\"download_failed_action\":2,"
            + "\"merge_failed_threshold\":1,\"merge_failed_action\":2,\"crash_on_start_threshold\":1,\"crash_on_start_action\":2}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();

    /** Version 1 is the installed apk; version 2 comes as a diff from it, which the patcher stand-in refuses. */
    private File publish(UpdateGame game, String settings) throws Exception {
        // Version 2's full apk holds a dex and an arm64-v8a library, which the second test's abi
        // prop relies on; each entry is 1000 zero bytes from zip().
        File v2 = UpdateGame.zip(tmp.newFile("v2.apk"), "classes.dex", "lib/arm64-v8a/libgame.so");
        // Version 1 is the running app's own apk with no settings, so the installed build is what
        // the server calls version 1.
        game.server.publish("g0", 1, "1.0", new File(app.getPackageResourcePath()), null);
        // Version 2's settings carry the digests of the certificate UpdateGame gives the app, so
        // the signature check on the downloaded apk can pass.
        game.server.publish("g0", 2, "2.0", v2, UpdateGame.signed(settings));
        // The diff goes from version 1 to version 2 and is a zip with a single entry.
        game.server.publishDiff("g0", 2, 1, UpdateGame.zip(tmp.newFile("d.patch"), "patch"));
        // The caller keeps v2 to compare its length with what the file provider reports for the
        // installed file.
        return v2;
    }

    /** The forced update opens the screen; the diff is downloaded and checked, the merge fails and the full apk is offered. */
    private ActivityController<UniFixPatchActivity> refuseTheDiffAndTakeTheFullApk(UpdateGame game) throws Exception {
        // Sending the update makes the host start the patch screen; started() then takes that
        // intent from the application's queue, waiting up to 15 seconds.
        game.call(UPDATE);
        Intent intent = UpdateGame.started(15);
        assertEquals(UniFixPatchActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its layout is in place
        // for the lookups below.
        ActivityController<UniFixPatchActivity> controller = Robolectric.buildActivity(UniFixPatchActivity.class, intent).setup();
        Activity screen = controller.get();
        // the screen shows its background and its progress bar
        ImageView background = screen.findViewById(screen.getResources().getIdentifier("unifixImageView", "id", app.getPackageName()));
        View bar = screen.findViewById(screen.getResources().getIdentifier("progressBarTextLayout", "id", app.getPackageName()));
        // Both views must be shown and the image must have a drawable within five seconds.
        assertTrue(await(() -> background.isShown() && background.getDrawable() != null && bar.isShown(), 5));
        // Up to 15 seconds are allowed for the download, the check and the failed merge to end in
        // a dialog.
        assertTrue(await(() -> dialog() != null, 15));
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("could not be applied"));
        // OK accepts the full apk; the controller is returned so callers can pause and resume the
        // screen later.
        tap("OK");
        return controller;
    }

    @Test
    public void theRefusedDiffIsReplacedByTheFullApkWhichIsCheckedAndInstalled() throws Exception {
        // Closing the game exits the host and stops the server, so the next test can bind the same
        // port.
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            File v2 = publish(game, "{\"forced_installation\":1," + FALLBACK + "}");
            game.boot();
            ActivityController<UniFixPatchActivity> screen = refuseTheDiffAndTakeTheFullApk(game);
            // The offer just tapped may still be the latest dialog, so the wait below asks for a
            // dialog other than it.
            Dialog fallback = dialog();
            assertTrue(await(() -> dialog() != null && dialog() != fallback, 15));
            // The check result is read from the screen's own window, not from the dialog.
            assertTrue(texts(screen.get().getWindow().getDecorView()).contains("Check passed"));
            tap("OK");

            // Tapping OK on the check result starts the installer's ACTION_VIEW intent within five
            // seconds.
            Intent install = UpdateGame.started(5);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // the installer finds the apk through the app's file provider
            try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertEquals("g0-2.0.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // The size equals v2's length, so the provider serves the full apk and not the
                // diff.
                assertEquals(v2.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }
            assertTrue(await(() -> game.states().contains(6), 5));
            // the player comes back without installing: a forced update asks again
            Dialog asked = dialog();
            // pause() then resume() plays the player's return from the installer; a forced update
            // must show a fresh dialog, not the one saved in asked.
            screen.pause().resume();
            assertTrue(dialog() != asked && texts(dialog().getWindow().getDecorView()).contains("Install it now?"));
            // The states heard serve as the assertion message, so a failure shows the whole list.
            assertTrue(game.states().toString(), game.states().containsAll(java.util.Arrays.asList(0, 1, 2, 4)));
            // the server heard the downloads start (5), the merge fail (2, 7) and the full apk pass (0)
            Set<Integer> statuses = new HashSet<>();
            // Reports arrive on their own, so statuses keeps growing across polls of
            // server.reports().
            await(() -> {
                for (JSONObject report : game.server.reports()) {
                    statuses.add(report.optInt("unifix_status"));
                }
                return statuses.containsAll(java.util.Arrays.asList(0, 2, 5, 7));
            }, 5);
            // The wait's own result is not used; this assertion repeats its condition and prints
            // the statuses seen.
            assertTrue(statuses.toString(), statuses.containsAll(java.util.Arrays.asList(0, 2, 5, 7)));
        }
    }

    @Test
    public void aHotfixApkIsSplitAndTheAppRestartsIntoIt() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            // overlay_installation 0 takes the hotfix way instead of installing the apk over the
            // app.
            publish(game, "{\"forced_installation\":1,\"overlay_installation\":0," + FALLBACK + "}");
            game.boot();
            // a hotfix needs the abi the game runs (the test device's apk has no native libraries)
            game.call("{\"methodId\":\"unifixSetProp\",\"channel\":\"channel_unifix\",\"unifix_key\":\"current_abi\",\"unifix_val\":\"arm64-v8a\"}");
            refuseTheDiffAndTakeTheFullApk(game);

            // The restart is a launcher intent that the app starts after the split, waited for up
            // to 15 seconds.
            Intent restart = UpdateGame.started(15);
            assertNotNull(restart);
            assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
            // ShadowProcess records the kill of the current pid without ending the test's JVM.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            // the next start loads version 2
            String config = new String(Files.readAllBytes(new File(app.getDir("uf", 0), "unifixApkConfig.info").toPath()));
            assertEquals(2, new JSONObject(config).getInt("new_apk_version_code"));
            // The first patch event the game heard carries status 2.
            assertEquals(2, game.events("unifixPatchEvent").get(0).getInt("status"));
        }
    }
}
