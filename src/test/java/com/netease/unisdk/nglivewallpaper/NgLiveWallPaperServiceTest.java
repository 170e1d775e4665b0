/*
 * Checks the live wallpaper path from a stored video to a playing player, under Robolectric. The
 * manager stores a video path, then the service is bound and its engine is created and shown. The
 * renderer's GL callbacks are called by hand on the test thread. The test then asserts that
 * exactly one MediaPlayer was made for that path, that it plays, loops and has zero volume, and
 * that the GL thread has ended once the engine is destroyed.
 */
package com.netease.unisdk.nglivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NgLiveWallPaperServiceTest {

    @Test
    public void theEnginePlaysTheStoredVideoLoopingAndMuted() {
        // The wallpaper info is static in the shadow and can be left over from another test, so it
        // is cleared first and the device starts with a still wallpaper.
        WallpaperDevice.reset();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        String path = game.getFilesDir() + "/ng_ve/ng_video_1.mp4";
        // The callback ignores its result. The test only needs this path, which the player is
        // later expected to play.
        NgLiveWallPaperManager.setLiveWallPaper(game, path, (videoPath, success) -> { });
        // Registered before the service starts, so the player the engine makes finds media info
        // for this path: 8000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(8000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer that Robolectric creates from here on, so the assertion below
        // can count them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The system binds the service and attaches its engine to the wallpaper's surface.
        NgLiveWallPaperService service = Robolectric.setupService(NgLiveWallPaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The engine is created with its own surface holder and then made visible, in the order
        // the system calls them.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        // There is no GL device here: the renderer's calls are made as the GL thread makes them.
        Object ngEngine = ReflectionHelpers.getField(engine, "engine");
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(ngEngine, "renderer");
        // Null GL10 and EGLConfig arguments: there is no GL context to pass. The size 480 x 800 is
        // an arbitrary portrait surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        renderer.onDrawFrame(null);

        // Exactly one player: the callbacks above must not build a second one.
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // A left volume of exactly 0 (tolerance 0) is what "muted" means here.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        engine.onVisibilityChanged(false);
        engine.onDestroy();
        // mGLThread is GLSurfaceView's render thread. After the engine is hidden and destroyed it
        // must have stopped, so no thread outlives the wallpaper.
        assertFalse(ReflectionHelpers.<Thread>getField(ReflectionHelpers.getField(ngEngine, "glSurfaceView"), "mGLThread").isAlive());
    }
}
