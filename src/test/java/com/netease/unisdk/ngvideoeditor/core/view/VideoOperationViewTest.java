/*
 * Opens VideoEditorForPadActivity on a 22 s video that exists only in Robolectric's
 * MediaMetadataRetriever shadow. It checks that the frame strip turns pixels into time by the
 * stride that Constants.setDurationAndStride sets: a 40 px scroll seeks the video to 4000 ms, and
 * the last frame is 20 px wide. The second test reruns the whole scenario under a locale with a
 * decimal comma and expects the same numbers. The main looper is idled by hand after each step, so
 * posted layout and callbacks run before the assertions.
 */
package com.netease.unisdk.ngvideoeditor.core.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.unisdk.ngvideoeditor.core.VideoEditorForPadActivity;
import com.netease.unisdk.ngvideoeditor.core.data.Constants;
import com.netease.unisdk.ngvideoeditor.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VideoOperationViewTest {

    @Test
    public void theFrameStripsTimeScaleFollowsTheStride() throws Exception {
        // 22 s with at most 20 s to keep: a frame every 5 s, 50 px frames with 10 px gaps.
        Constants.setDurationAndStride(20);
        String path = "/sdcard/DCIM/trip.mp4";
        // The retriever reports duration as a string of milliseconds: 22000 means 22 s.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "22000");
        // The frame time is in microseconds: 20,000,000 µs is the 20 s frame, which the fifth
        // strip item shows.
        ShadowMediaMetadataRetriever.addFrame(path, 20_000_000L, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent().putExtra(VideoEditorForPadActivity.EDIT_VIDEO_PATH, path);
        ActivityController<VideoEditorForPadActivity> controller =
                Robolectric.buildActivity(VideoEditorForPadActivity.class, intent).setup();
        VideoEditorForPadActivity editor = controller.get();
        RecyclerView strip = editor.findViewById(R.id.frame_list);
        // Runs the layout and posted work left by setup, so the strip has its items before it is
        // scrolled.
        idle();

        // Scrolled by 40 of the first frame's 50 px: 4 of its 5 s are off screen, and the video
        // shows the selection's new start.
        strip.scrollBy(40, 0);
        idle();
        VideoView video = editor.findViewById(R.id.video_view);
        // 40 px of a 50 px frame is 4/5 of its 5 s, so 4 x 1000 = 4000 ms.
        assertEquals(4000, video.getCurrentPosition());

        // The last frame stands for the 2 s left over: two fifths of a frame wide.
        ImageView last = (ImageView) strip.findViewHolderForAdapterPosition(4).itemView;
        // The bitmap is set by work that does not finish on one idle. The loop sleeps and idles
        // until the bitmap appears, and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!(last.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) last.getDrawable()).getBitmap() != null)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        // 2 s of a 5 s stride is 2/5 of 50 px, which is 20 px.
        assertEquals(20, last.getLayoutParams().width);
        // Ends the activity's lifecycle, so the rerun in the locale test starts from a new
        // activity.
        controller.pause().stop().destroy();
    }

    @Test
    public void aDecimalCommaLocaleGivesTheSameTimes() throws Exception {
        Locale given = Locale.getDefault();
        // In Locale.GERMANY, 4.5 formats as "4,5". The finally block restores the default even
        // when an assertion fails, so later tests keep their locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The rerun sets the stride and metadata again itself, so nothing from the first run
            // is relied on.
            theFrameStripsTimeScaleFollowsTheStride();
        } finally {
            Locale.setDefault(given);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
