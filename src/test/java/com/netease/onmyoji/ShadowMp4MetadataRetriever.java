/*
 * Extends Robolectric's media retriever with values read from real mp4 files. Each setDataSource
 * parses the file's movie box with mp4parser into this instance's header map, then passes the
 * source on to Robolectric's retriever. extractMetadata and getFrameAtTime answer from
 * Robolectric's registered data first and fall back to the header. A source that is not a readable
 * mp4 leaves the map empty, so only registered data answers.
 */
package com.netease.onmyoji;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's media retriever (Robolectric shadow, named in robolectric.properties): what a device
 * reads from an mp4 file's header, its duration and its video's width, height and rotation, where
 * nothing was registered with Robolectric's ShadowMediaMetadataRetriever. It has no video decoder:
 * a frame of a clip is a blank picture of the clip's size, as shown.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowMp4MetadataRetriever extends ShadowMediaMetadataRetriever {
    /**
     * Values keyed by MediaMetadataRetriever's METADATA_KEY codes, as strings, for the current
     * source only.
     */
    private final Map<Integer, String> header = new HashMap<>();

    @Implementation
    @Override
    protected void setDataSource(String path) {
        read(new File(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // A file URI is read directly. Any other URI is looked up for its _data column, which is
        // the file path that StartApp's MediaStoreOfClips returns.
        if ("file".equals(uri.getScheme())) {
            read(new File(uri.getPath()));
        } else {
            // A media store item: the file behind it.
            try (Cursor c = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    read(new File(c.getString(c.getColumnIndexOrThrow("_data"))));
                }
            } catch (RuntimeException ignored) {
                // no such item
            }
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected String extractMetadata(int keyCode) {
        String value = super.extractMetadata(keyCode);
        // A value registered with Robolectric wins over the one read from the file.
        return value != null ? value : header.get(keyCode);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        String width = header.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        // A null width means no video track was read, so Robolectric's answer, possibly null,
        // stands.
        if (frame != null || width == null) {
            return frame;
        }
        int w = Integer.parseInt(width);
        int h = Integer.parseInt(header.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // A rotation of 90 or 270 swaps the sides: a 1920 by 1080 track turned 90 gives a 1080 by
        // 1920 bitmap.
        boolean turned = header.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).matches("90|270");
        return Bitmap.createBitmap(turned ? h : w, turned ? w : h, Bitmap.Config.ARGB_8888);
    }

    /** The movie header's duration (ms) and the first video track's size and rotation. */
    private void read(File file) {
        header.clear();
        if (!file.isFile()) {
            return;
        }
        try (IsoFile iso = new IsoFile(file)) {
            MovieBox movie = iso.getMovieBox();
            if (movie == null) {
                return;
            }
            header.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
                    Long.toString(movie.getMovieHeaderBox().getDuration() * 1000 / movie.getMovieHeaderBox().getTimescale()));
            for (TrackBox track : movie.getBoxes(TrackBox.class)) {
                // Only the first track whose handler type is "vide" is read; the break skips any
                // others.
                if ("vide".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                    TrackHeaderBox tkhd = track.getTrackHeaderBox();
                    Matrix m = tkhd.getMatrix();
                    // The track header's matrix is compared with mp4parser's rotation matrices;
                    // any other matrix counts as 0 degrees.
                    int rotation = Matrix.ROTATE_90.equals(m) ? 90 : Matrix.ROTATE_180.equals(m) ? 180 : Matrix.ROTATE_270.equals(m) ? 270 : 0;
                    header.put(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                    // The track header's width and height are fractional numbers, truncated to
                    // whole pixels.
                    header.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, Integer.toString((int) tkhd.getWidth()));
                    header.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, Integer.toString((int) tkhd.getHeight()));
                    header.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, Integer.toString(rotation));
                    break;
                }
            }
        } catch (Exception e) {
            // A parse error leaves nothing half-read in the map.
            header.clear();
        }
    }
}
