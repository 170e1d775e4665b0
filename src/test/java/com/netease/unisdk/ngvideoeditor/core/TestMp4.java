/*
 * Builds small mp4 files with mp4parser's DefaultMp4Builder from an in-memory VideoTrack, and
 * measures them back with MovieCreator. VideoTrack holds count samples of 500 ticks on a 1000
 * timescale, so each sample lasts 0.5 s. Every fourth sample is a sync sample, which puts key
 * frames at 0, 2, 4 ... s. write(file, 12) thus gives 24 samples, a 12 s track and 6 key frames,
 * and seconds reads that back as 12.0.
 */
package com.netease.unisdk.ngvideoeditor.core;

import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test data: mp4 files with one video track of half-second samples and a key frame every 2 s. */
public final class TestMp4 {
    private TestMp4() {
    }

    public static File write(File file, int seconds) throws Exception {
        // The parent folders are made so that FileOutputStream can open a file in a folder that
        // does not exist yet.
        file.getParentFile().mkdirs();
        Movie movie = new Movie();
        movie.addTrack(new VideoTrack(seconds * 2));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The whole container is written through the stream's channel. The try block closes
            // the stream even if building fails.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        return file;
    }

    /** The length of the longest track, in seconds. */
    public static double seconds(File file) throws Exception {
        Movie movie = MovieCreator.build(file.getPath());
        double longest = 0;
        for (Track track : movie.getTracks()) {
            // The duration is in timescale ticks: 24 samples x 500 = 12000, and 12000 / 1000 =
            // 12.0 s. The double cast keeps a value such as 3500 / 1000 at 3.5 instead of 3.
            longest = Math.max(longest, (double) track.getDuration() / track.getTrackMetaData().getTimescale());
            track.close();
        }
        return longest;
    }

    private static class VideoTrack extends AbstractTrack {
        /**
         * One avc1 entry, with only its size set, is shared by every sample and returned as the
         * track's only sample entry.
         */
        private final VisualSampleEntry entry = new VisualSampleEntry("avc1");
        private final TrackMetaData meta = new TrackMetaData();
        private final List<Sample> samples = new ArrayList<>();
        private final long[] durations;
        private final long[] syncSamples;

        VideoTrack(int count) {
            super("video");
            entry.setWidth(64);
            entry.setHeight(36);
            meta.setTimescale(1000);
            meta.setWidth(64);
            meta.setHeight(36);
            durations = new long[count];
            // (count + 3) / 4 is count / 4 rounded up, one slot for each index 0, 4, 8 ... For
            // example, 24 samples give 6 slots, and 5 samples give 2 slots (indices 0 and 4).
            syncSamples = new long[(count + 3) / 4];
            for (int i = 0; i < count; i++) {
                durations[i] = 500;
                // Each sample is 4 bytes whose first byte is its index, so no two neighbouring
                // samples are identical. The byte cast wraps once the index passes 127.
                samples.add(new SampleImpl(ByteBuffer.wrap(new byte[]{(byte) i, 1, 2, 3}), entry));
                if (i % 4 == 0) {
                    // Sync sample numbers are 1-based, so index 0 is stored as 1, index 4 as 5,
                    // and so on.
                    syncSamples[i / 4] = i + 1;
                }
            }
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.<SampleEntry>singletonList(entry);
        }

        @Override
        public long[] getSampleDurations() {
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return syncSamples;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return meta;
        }

        @Override
        public String getHandler() {
            return "vide";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        /**
         * Nothing to release: all sample data is held in memory.
         */
        @Override
        public void close() {
        }
    }
}
