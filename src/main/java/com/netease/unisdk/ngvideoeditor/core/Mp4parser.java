/*
 * Cuts a time range out of an mp4 by copying samples with the mp4parser muxer. cropVideo opens the
 * source from a path or a content uri and takes the start from the first track that has key
 * frames. For every track it then picks the sample range [from, to) that covers the start and end
 * times, and writes the clipped tracks to dstPath with DefaultMp4Builder. Tracks and the uri
 * stream are closed in finally on every path, and a failure deletes the output file.
 */
package com.netease.unisdk.ngvideoeditor.core;

import android.content.Context;
import android.net.Uri;

import com.netease.unisdk.ngvideoeditor.utils.L;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.RandomAccessSource;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Trims an mp4 without re-encoding: every track keeps its samples from the start time to the end
 * time, and the result is written as a new mp4. A video can only start on a key frame, so the
 * start moves back to the key frame at or before it.
 */
public class Mp4parser {

    private static final String TAG = "Mp4parser";

    /**
     * Reads the file at srcPath, or the content at srcUri when the path cannot be read. False when
     * nothing could be read or written, or the range holds no samples.
     */
    public static boolean cropVideo(Context context, String srcPath, Uri srcUri, String dstPath, float startSec, float endSec) {
        List<Track> tracks = new ArrayList<>();
        FileInputStream uriStream = null;
        try {
            Movie source;
            // The readability check decides the source: an unreadable or null path falls through
            // to the uri.
            if (srcPath != null && new File(srcPath).canRead()) {
                source = MovieCreator.build(srcPath);
            } else if (srcUri != null) {
                // A file or a provider's file descriptor: both read as a FileInputStream.
                uriStream = (FileInputStream) context.getContentResolver().openInputStream(srcUri);
                FileChannel channel = uriStream.getChannel();
                source = MovieCreator.build(channel, new ChannelSource(channel), srcUri.toString());
            } else {
                L.e(TAG, "cropVideo: no source");
                return false;
            }
            tracks.addAll(source.getTracks());

            double start = startSec;
            // Only the first track with sync samples moves the start, and that one start is then
            // used for all tracks so they stay aligned.
            for (Track track : tracks) {
                long[] syncSamples = track.getSyncSamples();
                if (syncSamples != null && syncSamples.length > 0) {
                    start = syncTimeAtOrBefore(track, start);
                    break;
                }
            }
            L.d(TAG, "cropVideo %s [%f, %f] from %f", srcPath, start, endSec, startSec);

            Movie clip = new Movie();
            clip.setMatrix(source.getMatrix());
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                long from = -1;
                long to = durations.length;
                long time = 0;
                for (int i = 0; i < durations.length; i++) {
                    double seconds = time / timescale;
                    // Sample i starts at time / timescale seconds, and the first sample starting
                    // at or after start opens the range.
                    if (from < 0 && seconds >= start) {
                        from = i;
                    }
                    // The first sample starting at or after endSec closes the range, exclusively.
                    // Example: with timescale 1000 and 40 ms samples, start 1.0 and end 2.0 give
                    // from = 25 and to = 50, the samples starting at 1.00 through 1.96 s.
                    if (seconds >= endSec) {
                        to = i;
                        break;
                    }
                    time += durations[i];
                }
                // A track with no sample in the range is dropped rather than added empty; the
                // check to > from also drops everything when start is at or after endSec.
                if (from >= 0 && to > from) {
                    clip.addTrack(new ClippedTrack(track, from, to));
                }
            }
            if (clip.getTracks().isEmpty()) {
                L.e(TAG, "cropVideo: no samples in the range");
                return false;
            }

            Container out = new DefaultMp4Builder().build(clip);
            // The output stream is closed in its own finally so the file is not left open when
            // writing fails.
            FileOutputStream fos = new FileOutputStream(dstPath);
            try {
                out.writeContainer(fos.getChannel());
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            L.e(TAG, "cropVideo Exception : " + e);
            // Removes a partly written output. It also runs for failures before the write, and its
            // result is ignored.
            new File(dstPath).delete();
            return false;
        } finally {
            // Every source track is closed on all paths, including the early returns above.
            for (Track track : tracks) {
                closeQuietly(track);
            }
            closeQuietly(uriStream);
        }
    }

    /**
     * The time of the last key frame (sync sample, numbered from 1) that starts at or before time.
     */
    private static double syncTimeAtOrBefore(Track track, double time) {
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        double timescale = track.getTrackMetaData().getTimescale();
        // With no key frame at or before time, the result stays 0.
        double result = 0;
        long sampleTime = 0;
        int next = 0;
        for (int i = 0; i < durations.length && next < syncSamples.length; i++) {
            // Sync sample numbers start at 1, so sample i matches number i + 1. The numbers are
            // consumed in ascending order, one per match.
            if (syncSamples[next] == i + 1) {
                // The walk stops at the first key frame after time. Example: with 40 ms samples,
                // key frames at samples 1 and 31 lie at 0.0 and 1.2 s; a time of 1.0 returns 0.0,
                // and a time of 1.5 returns 1.2.
                if (sampleTime / timescale > time) {
                    break;
                }
                result = sampleTime / timescale;
                next++;
            }
            sampleTime += durations[i];
        }
        return result;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                L.w(TAG, "close : " + e.getMessage());
            }
        }
    }

    /**
     * The samples of a content uri, read from its file channel.
     */
    private static class ChannelSource implements RandomAccessSource {
        private final FileChannel channel;

        ChannelSource(FileChannel channel) {
            this.channel = channel;
        }

        @Override
        public ByteBuffer get(long offset, long size) throws IOException {
            // The whole requested range is read into one heap buffer of int size.
            ByteBuffer buffer = ByteBuffer.allocate((int) size);
            while (buffer.hasRemaining()) {
                // Positional reads leave the channel's own position unchanged. A short read
                // continues at the next offset until the buffer is full, and reaching end of file
                // first throws.
                if (channel.read(buffer, offset + buffer.position()) < 0) {
                    throw new IOException("end of file at " + (offset + buffer.position()));
                }
            }
            buffer.flip();
            return buffer;
        }

        /**
         * Empty because the channel belongs to the uri stream, which cropVideo closes itself.
         */
        @Override
        public void close() {
        }
    }
}
