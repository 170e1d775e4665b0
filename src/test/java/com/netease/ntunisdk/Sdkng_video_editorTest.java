/*
 * Robolectric tests that run the plug-in as a game would: each test sends a JSON request through
 * SdkMgr.ntExtendFunc, plays the user by opening the started activities and clicking their views,
 * and hands results back through handleOnActivityResult or handleOnRequestPermissionsResult, as
 * the host does. Answers reach the game callback set in setUp and collect in heard, which await
 * polls while pumping the main looper. The static rows of MediaStoreStandIn and the
 * WallpaperDevice state are reset before each test, and every activity opened through open() is
 * torn down after it.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.nglivewallpaper.NgLiveWallPaperService;
import com.netease.unisdk.nglivewallpaper.NgLiveWallPaperService2;
import com.netease.unisdk.nglivewallpaper.WallpaperDevice;
import com.netease.unisdk.ngvideoeditor.core.TestMp4;
import com.netease.unisdk.ngvideoeditor.core.VideoEditorActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoEditorForPadActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPickerActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPickerForPadActivity;
import com.netease.unisdk.ngvideoeditor.core.VideoPlayerActivity;
import com.netease.unisdk.ngvideoeditor.lib.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The plug-in's jobs as the game runs them: calls through the host, answers from the game callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Sdkng_video_editorTest.DecodedClips.class)
public class Sdkng_video_editorTest {
    /**
     * Appended after the other fields of each request, with its leading comma, to name the channel
     * the call is for.
     */
    private static final String CHANNEL = ",\"channel\":\"ng_video_editor\"";

    /**
     * A thread-safe list, because answers may arrive from worker threads while await iterates over
     * it.
     */
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();
    /**
     * Raw payloads that reached the callback off the main looper's thread; the editing test
     * requires it to stay empty.
     */
    private final List<String> heardOffTheMainThread = new CopyOnWriteArrayList<>();
    /**
     * Every controller built by open(), so that tearDown can destroy each screen a test opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private Activity game;

    /** The device decodes the clips that the editor writes: their first frame. */
    @Implements(MediaMetadataRetriever.class)
    public static class DecodedClips extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Only files named like the editor's output clips get a 640×360 first frame before the
            // normal lookup; the paths registered by deviceVideo are left as they are.
            if (new File(path).getName().startsWith("ng_video_")) {
                addFrame(path, 0, Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
            }
            super.setDataSource(path);
        }
    }

    /** The device's media store: mp4 rows (_id, _data, duration in ms, mime_type). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, because Robolectric builds the provider instance from the class; setUp clears it
         * for each test.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "duration", "mime_type"});
            for (Object[] row : rows) {
                // When selection arguments are given, the first one is matched against mime_type
                // (row[3]); null arguments return every row.
                if (args == null || args[0].equals(row[3])) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // An empty activity that is set up through resume and stands in for the game's host
        // screen.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.setGameCallback((name, data) -> {
            // The update plug-in's events (channel_unifix) are not this plug-in's answers.
            if ("extendFuncCall".equals(name) && !data.contains("\"channel_unifix\"")) {
                // Only payloads on a thread other than the main looper's are recorded here; all of
                // them still go into heard below.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    heardOffTheMainThread.add(data);
                }
                try {
                    heard.add(new JSONObject(data));
                } catch (org.json.JSONException e) {
                    // Fails the test from inside the callback, so a malformed answer can't pass
                    // unnoticed.
                    throw new AssertionError("not JSON: " + data);
                }
            }
        });
        SdkMgr.init(game);
        // Initialises the SDK with an empty callback; idle() then runs whatever init work it
        // posted to the main looper.
        SdkMgr.getInst().ntInit(code -> { });
        idle();
        // Both stores are static and outlive a test, so they are emptied before the provider is
        // registered.
        MediaStoreStandIn.rows.clear();
        WallpaperDevice.reset();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy in lifecycle order for each screen that is still open.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void editVideoTrimsTheChosenRangeAndAnswersTheClipAndItsCover() throws Exception {
        // Twelve seconds, longer than the 8-second maxEditingTime in the request below.
        File video = deviceVideo("trip.mp4", 12);
        // With storage granted, the call goes straight to the picker; the denied case is tested
        // separately.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("{\"methodId\":\"NtEditVideo\",\"maxEditingTime\":8" + CHANNEL + "}");

        VideoPickerForPadActivity picker = pick(VideoPickerForPadActivity.class);
        Intent edit = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoEditorForPadActivity.class.getName(), edit.getComponent().getClassName());
        // The picker hands the chosen file's path to the editor under the extra "Edit_video_path".
        assertEquals(video.getPath(), edit.getStringExtra("Edit_video_path"));
        VideoEditorForPadActivity editor = open(VideoEditorForPadActivity.class, edit);
        editor.findViewById(R.id.finish_btn).performClick();

        JSONObject answer = await("videoPath");
        assertEquals("NtEditVideo", answer.getString("methodId"));
        File clip = new File(answer.getString("videoPath"));
        assertEquals(new File(game.getFilesDir(), "ng_ve"), clip.getParentFile());
        assertTrue(clip.getName().matches("ng_video_\\d+\\.mp4"));
        // The editor's default range: the first maxEditingTime seconds.
        assertEquals(8.0, TestMp4.seconds(clip), 0.001);
        File cover = new File(answer.getString("thumbnailPath"));
        // A clip named ng_video_123.mp4 must come with the cover ng_thumbnail_123.png.
        assertEquals(clip.getName().replace("ng_video_", "ng_thumbnail_").replace(".mp4", ".png"), cover.getName());
        assertEquals(300, BitmapFactory.decodeFile(cover.getPath()).getWidth());
        assertTrue(editor.isFinishing());
        assertTrue(picker.isFinishing());
        // The editor's screen is torn down, and the game told, on the main thread.
        assertTrue(heardOffTheMainThread.toString(), heardOffTheMainThread.isEmpty());
    }

    @Test
    public void onApi33PlusADeniedStorageRequestStillOpensThePickerAndClosingItAnswers() throws Exception {
        call("{\"methodId\":\"NtEditVideo\",\"maxEditingTime\":20" + CHANNEL + "}");
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        // Code 40 is the permission request and 39 the picker; the denial is fed back under the
        // same code, and the picker must still start.
        assertEquals(40, request.requestCode);
        SdkMgr.getInst().handleOnRequestPermissionsResult(40, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(39, pick.requestCode);
        VideoPickerForPadActivity picker = open(VideoPickerForPadActivity.class, pick.intent);
        // This test registers no videos, so it waits for the empty-list tip.
        waitFor(() -> picker.findViewById(R.id.no_tip).getVisibility() == View.VISIBLE);

        picker.findViewById(R.id.close).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result goes back to the host by hand, as the game would forward it.
        SdkMgr.getInst().handleOnActivityResult(39, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("click_cancel_trim", await("user_action").getString("user_action"));
    }

    @Test
    public void onAPortraitPhoneTheEditorsCancelAnswersAndOtherResultsDoNot() throws Exception {
        deviceVideo("trip.mp4", 12);
        // Setting the ng_video_editor_flag meta-data to "1" should bring up the phone picker and
        // editor instead of the pad ones.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.metaData.putString("ng_video_editor_flag", "1");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        call("{\"methodId\":\"NtEditVideo\",\"maxEditingTime\":20" + CHANNEL + "}");

        // A result for someone else (here the wallpaper chooser's) is not the picker's cancel.
        SdkMgr.getInst().handleOnActivityResult(7, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(heard.isEmpty());

        pick(VideoPickerActivity.class);
        Intent edit = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoEditorActivity.class.getName(), edit.getComponent().getClassName());
        VideoEditorActivity editor = open(VideoEditorActivity.class, edit);
        // frame_list is expected in the phone editor's layout.
        assertNotNull(editor.findViewById(R.id.frame_list));
        editor.findViewById(R.id.cancel_btn).performClick();
        assertEquals("click_cancel_select_video", await("user_action").getString("user_action"));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void playVideoAnswersItsCloseAndStopsTheProgressTimer() throws Exception {
        File video = deviceVideo("trip.mp4", 10);
        // Snapshot of the timer threads alive before the call, so only the ones the player starts
        // are checked.
        Set<Thread> before = timerThreads();
        call("{\"methodId\":\"NtPlayVideo\",\"videoPath\":\"" + video.getPath() + "\",\"isLivePhotoNeeded\":false" + CHANNEL + "}");
        Intent play = shadowOf(game).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = open(VideoPlayerActivity.class, play);
        // isLivePhotoNeeded false hides the live-wallpaper button.
        assertEquals(View.GONE, player.findViewById(R.id.set_live_wall_btn).getVisibility());
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertFalse(timers.isEmpty());

        player.findViewById(R.id.player_close).performClick();
        assertEquals("close_play_video", await("user_action").getString("user_action"));
        assertTrue(player.isFinishing());
        // Each new timer thread gets up to two seconds to end after the close.
        for (Thread timer : timers) {
            timer.join(2000);
            assertFalse(timer.isAlive());
        }
    }

    @Test
    public void thePlayersLivePhotoButtonSetsAShortVideoAsTheWallpaperAndRefusesALongOne() throws Exception {
        File video = deviceVideo("trip.mp4", 10);
        VideoPlayerActivity player = play(video);
        player.findViewById(R.id.set_live_wall_btn).performClick();
        assertEquals("1", await("btnClick").getString("btnClick"));
        ShadowActivity.IntentForResult chooser = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
        // The user sets the wallpaper the chooser was asked for; the result then goes to the
        // player, which started the chooser.
        chooseWallpaper(chooser.intent);
        shadowOf(player).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        JSONObject result = await("createLivePhotoResult");
        assertEquals("NTShortVideoCreateLivePhotoNotification", result.getString("methodId"));
        assertEquals(video.getPath(), result.getString("videoPath"));
        assertEquals("1", result.getString("createLivePhotoResult"));

        heard.clear();
        // 31 seconds is refused, while 10 seconds above was accepted.
        File longVideo = deviceVideo("long.mp4", 31);
        VideoPlayerActivity longPlayer = play(longVideo);
        longPlayer.findViewById(R.id.set_live_wall_btn).performClick();
        result = await("createLivePhotoResult");
        assertEquals("0", result.getString("createLivePhotoResult"));
        assertEquals("VideoOverLength", result.getString("errorInfo"));
        assertEquals(longPlayer.getString(R.string.ng_ve_video_too_long), ShadowToast.getTextOfLatestToast());
        // Drains every intent the game started for a result; none may carry the chooser's code 7.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(game).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(7, started.requestCode);
        }
    }

    @Test
    public void setLiveWallPaperStoresThePathAndAnswersWhetherTheWallpaperChanged() throws Exception {
        File video = deviceVideo("trip.mp4", 10);
        call("{\"methodId\":\"NtSetLiveWallPaper\",\"videoPath\":\"" + video.getPath() + "\"" + CHANNEL + "}");
        // The path must already be stored, before the chooser answers.
        assertEquals(video.getPath(), game.getSharedPreferences("ng_ve_live_wall", Context.MODE_PRIVATE).getString("path", null));
        ShadowActivity.IntentForResult chooser = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(7, chooser.requestCode);
        ComponentName first = chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(NgLiveWallPaperService.class.getName(), first.getClassName());
        chooseWallpaper(chooser.intent);
        // The chooser's result reaches the host under code 7, as the game would forward it.
        SdkMgr.getInst().handleOnActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("1", await("createLivePhotoResult").getString("createLivePhotoResult"));
        assertEquals(game.getString(com.netease.unisdk.ngvideoeditor.livewallpaper.lib.R.string.set_wallpaper_success),
                ShadowToast.getTextOfLatestToast());

        // The next one goes to the other service, so that the system sees a new wallpaper; the
        // user backs out of the chooser.
        heard.clear();
        // The lower-case methodId must be accepted as well.
        call("{\"methodId\":\"ntsetlivewallpaper\",\"videoPath\":\"" + video.getPath() + "\"" + CHANNEL + "}");
        chooser = shadowOf(game).getNextStartedActivityForResult();
        ComponentName second = chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(NgLiveWallPaperService2.class.getName(), second.getClassName());
        SdkMgr.getInst().handleOnActivityResult(7, Activity.RESULT_CANCELED, null);
        // RESULT_CANCELED yields "0" even though the request was otherwise valid.
        assertEquals("0", await("createLivePhotoResult").getString("createLivePhotoResult"));
    }

    // ---- the device and the user

    /** A video on the device's storage, listed in the media store; the device reads its length and first frame. */
    private File deviceVideo(String name, int seconds) throws Exception {
        File video = TestMp4.write(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), seconds);
        // Ids run 1, 2, … in order of registration; the content URI with that id gets a 320×180
        // first frame.
        long id = MediaStoreStandIn.rows.size() + 1L;
        MediaStoreStandIn.rows.add(new Object[]{id, video.getPath(), seconds * 1000L, "video/mp4"});
        ShadowMediaMetadataRetriever.addFrame(game, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id), 0,
                Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        // Duration metadata in milliseconds as text, e.g. 12 seconds becomes "12000".
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(seconds * 1000));
        return video;
    }

    /** The picker that the editor started: the user taps the first video, the game hands on the result. */
    private <T extends Activity> T pick(Class<T> pickerClass) throws Exception {
        // The picker must have been started for a result under code 39.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(39, pick.requestCode);
        assertEquals(pickerClass.getName(), pick.intent.getComponent().getClassName());
        T picker = open(pickerClass, pick.intent);
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        // Waits until the grid is shown and its first cell is bound, which may take several looper
        // passes.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img).performClick();
        assertTrue(picker.isFinishing());
        // The result is handed back under code 39 as the host would forward it.
        SdkMgr.getInst().handleOnActivityResult(39, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    private VideoPlayerActivity play(File video) throws Exception {
        call("{\"methodId\":\"NtPlayVideo\",\"videoPath\":\"" + video.getPath() + "\",\"isLivePhotoNeeded\":true" + CHANNEL + "}");
        return open(VideoPlayerActivity.class, shadowOf(game).getNextStartedActivity());
    }

    /** The system's chooser: the user sets the live wallpaper that it was asked for. */
    private void chooseWallpaper(Intent chooser) throws Exception {
        WallpaperDevice.choose(game, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs work
        // posted meanwhile.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    private void call(String json) {
        // Sends the request, then runs everything it posted to the main looper.
        SdkMgr.getInst().ntExtendFunc(json);
        idle();
    }

    /**
     * Returns the first collected answer that holds the key, not the latest one, so tests clear
     * heard before a key can repeat.
     */
    private JSONObject await(String key) throws Exception {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject answer : heard) {
                if (answer.has(key)) {
                    found[0] = answer;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; between checks it sleeps 20 ms and runs the main looper, so work
        // from other threads and posted tasks can both advance.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private static void idle() {
        // Runs every task that is due on Robolectric's main looper, which doesn't run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads "Timer-" plus a number, which is how the player's
            // progress timer is found.
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
