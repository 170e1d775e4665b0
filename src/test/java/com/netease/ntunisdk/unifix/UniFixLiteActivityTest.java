/*
 * Starts UniFixLiteActivity against the UpdateGame harness and checks what the screen shows and
 * does: its background, the dialog that follows the server's answer, the props and crash-hunter
 * keys it sets, and the exit path. launch() makes the harness listen, builds the activity, and
 * waits until the server has a uniconfig query and a dialog is open. Every test therefore starts
 * from a finished query.
 */
package com.netease.ntunisdk.unifix;

import static com.netease.ntunisdk.unifix.UpdateGame.await;
import static com.netease.ntunisdk.unifix.UpdateGame.dialog;
import static com.netease.ntunisdk.unifix.UpdateGame.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.unifix.util.UniFixUtils;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;

/** The app's launcher: the screen of the Lite package that boots the host and asks for the update. */
@RunWith(RobolectricTestRunner.class)
public class UniFixLiteActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Activity launch(UpdateGame game) throws InterruptedException {
        game.listen();
        Activity launcher = Robolectric.buildActivity(UniFixLiteActivity.class).setup().get();
        assertTrue(await(() -> !game.server.received("uniconfig").isEmpty() && dialog() != null, 10));
        return launcher;
    }

    @Test
    public void theLauncherShowsItsBackgroundAndTheUpdateItMustTake() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            Activity launcher = launch(game);
            assertTrue(UniFixLiteActivity.sIsLitePackage);
            // no Lite background in the assets: the update screen's picture stands in
            ViewGroup container = launcher.findViewById(UniFixResources.Ids.backgroundContainer);
            // The container's first child is an ImageView. Only its bitmap's width and height are
            // compared with the asset's, not the pixels.
            Bitmap shown = ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap();
            try (InputStream in = launcher.getAssets().open("unifix_background_picture.png")) {
                Bitmap asset = BitmapFactory.decodeStream(in);
                assertEquals(asset.getWidth(), shown.getWidth());
                assertEquals(asset.getHeight(), shown.getHeight());
            }
            // the launcher exists to update: a server error leaves only restart or exit
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("not valid for this package"));
            // JF_GAMEID comes from the host's config once the launcher has booted it.
            assertEquals("g0", SdkMgr.getInst().getPropStr("JF_GAMEID"));
            // the crash hunter runs with the keys of the host's config, which the plug-in got with its context
            NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
            assertEquals("g0 g0-crash-hunter-key", kit.getParam("project") + " " + kit.getParam("appkey"));
        }
    }

    @Test
    public void aPatchMergedBeforeOnlyAsksForARestart() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            Context app = RuntimeEnvironment.getApplication();
            File v2 = UpdateGame.zip(tmp.newFile("v2.apk"), "classes.dex");
            File diff = UpdateGame.zip(tmp.newFile("d.patch"), "patch");
            // Version 1 is the running package itself. Version 2 is published with a signed empty
            // JSON and a diff from 1 to 2.
            game.server.publish("g0", 1, "1.0", new File(app.getPackageResourcePath()), null);
            game.server.publish("g0", 2, "2.0", v2, UpdateGame.signed("{}"));
            game.server.publishDiff("g0", 2, 1, diff);
            // the last launch merged version 2 from that diff
            String md5 = UpdateGame.hex("MD5", Files.readAllBytes(v2.toPath()));
            File dir = app.getDir("uf", 0);
            File merged = new File(dir, UniFixUtils.getHashHex(md5) + "/g0-2.0.apk");
            merged.getParentFile().mkdirs();
            Files.copy(v2.toPath(), merged.toPath());
            Files.write(new File(dir, "unifixApkConfig.info").toPath(), new JSONObject().put("new_apk_name", "g0-2.0.apk")
                    .put("new_apk_md5", md5).put("diff_md5", UpdateGame.hex("MD5", Files.readAllBytes(diff.toPath())))
                    .put("new_apk_version_code", 2).toString().getBytes());
            launch(game);
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("Restart the game to use the new version"));
            // The restart dialog comes without any report carrying unifix_status 5.
            assertTrue(game.server.reports().stream().noneMatch(report -> report.optInt("unifix_status") == 5));
        }
    }

    @Test
    public void backExitsTheAppThroughTheHost() throws Exception {
        try (UpdateGame game = new UpdateGame(tmp.newFolder())) {
            game.server.publish("g0", 2, "2.0", UpdateGame.zip(tmp.newFile("v2.apk"), "classes.dex"), null);
            Activity launcher = launch(game);
            // a Lite package takes every update as forced
            assertTrue(texts(dialog().getWindow().getDecorView()).contains("Download the full package"));

            // Swaps in a SecurityManager that allows every permission but turns System.exit into a
            // SecurityException carrying the status. The test reads the exit code without the JVM
            // stopping, and finally restores the previous manager.
            SecurityManager device = System.getSecurityManager();
            String exit = null;
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkPermission(Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                // The exception thrown by checkExit unwinds back here, so the message holds the
                // status the host passed to System.exit.
                launcher.onBackPressed();
            } catch (SecurityException e) {
                exit = e.getMessage();
            } finally {
                System.setSecurityManager(device);
            }
            assertEquals("exit 0", exit);
            // the host's exit reached the plug-in, which ended the update session
            assertEquals("exit", game.heard.get(game.heard.size() - 1).getString("name"));
            // UniFixBase.instance is null again after the exit, so a later session builds a new
            // one.
            assertNull(UniFixBase.instance);
        }
    }
}
