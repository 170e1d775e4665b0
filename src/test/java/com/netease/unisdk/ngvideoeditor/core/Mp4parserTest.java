/*
 * Exercises Mp4parser.cropVideo on files that TestMp4 writes. It crops a 12 s video from 3.5 s to
 * 8 s, gives it a text file under an .mp4 name, and gives it a path that does not exist together
 * with a file Uri of the real video. It checks each output's length, and checks that a failed crop
 * returns false and leaves no file.
 */
package com.netease.unisdk.ngvideoeditor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Mp4parserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aClipStartsOnTheKeyFrameBeforeItsStartAndANonVideoFails() throws Exception {
        File src = TestMp4.write(tmp.newFile("src.mp4"), 12);
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // Key frames at 0, 2, 4 ... s: a start at 3.5 s moves back to 2 s.
        assertTrue(Mp4parser.cropVideo(RuntimeEnvironment.getApplication(), src.getPath(), null, clip.getPath(), 3.5f, 8f));
        // The start moves back from 3.5 s to the key frame at 2 s and the end stays at 8 s, so the
        // clip is 8 - 2 = 6 s long.
        assertEquals(6.0, TestMp4.seconds(clip), 0.001);

        File text = tmp.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video".getBytes());
        File none = new File(tmp.getRoot(), "none.mp4");
        assertFalse(Mp4parser.cropVideo(RuntimeEnvironment.getApplication(), text.getPath(), null, none.getPath(), 0f, 4f));
        // A failed crop must not leave a partial output file behind.
        assertFalse(none.exists());
        // No readable path: the content uri is read instead.
        File fromUri = new File(tmp.getRoot(), "uri.mp4");
        assertTrue(Mp4parser.cropVideo(RuntimeEnvironment.getApplication(), "/nowhere.mp4", Uri.fromFile(src), fromUri.getPath(), 0f, 4f));
        // A start of 0 s is already on a key frame, so the clip is exactly 0 to 4 s.
        assertEquals(4.0, TestMp4.seconds(fromUri), 0.001);
    }
}
