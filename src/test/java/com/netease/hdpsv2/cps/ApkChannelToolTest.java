/*
 * Runs ApkChannelTool's command line. -add writes a copy named game-<channelMark>-ch1.apk into an
 * output folder, -add2origin and -remove2origin change the APK in place, and -get prints the
 * channel to standard output, which is captured. readChannel gives null after removal. Removing a
 * channel made of multi-byte characters must bring the file back to its original length, with
 * still one zip entry.
 */
package com.netease.hdpsv2.cps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ApkChannelToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * System.out is swapped for a buffer during -get and restored in finally; the text is returned
     * untrimmed, so callers match the channel together with its newline.
     */
    private static String get(File apk) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ApkChannelTool.main(new String[]{"-get", apk.getPath()});
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    /** An APK with one entry and no channel. */
    private File apk() throws Exception {
        File apk = tmp.newFile("game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex".getBytes());
        }
        return apk;
    }

    @Test
    public void addGetRemoveAChannel() throws Exception {
        File apk = apk();
        File out = tmp.newFolder("out");
        ApkChannelTool.main(new String[]{"-add", "ch1", apk.getPath(), out.getPath()});
        File added = new File(out, "game-" + ApkChannelTool.channelMark + "-ch1.apk");
        assertTrue(added.isFile());
        assertTrue(get(added).contains("ch1\n"));
        try (ZipFile zip = new ZipFile(added)) {
            // The channel adds no zip entry: the copy still holds only classes.dex.
            assertEquals(1, zip.size());
        }
        // -add2origin writes into the APK itself.
        ApkChannelTool.main(new String[]{"-add2origin", "ch2", apk.getPath()});
        assertTrue(get(apk).contains("ch2\n"));
        ApkChannelTool.main(new String[]{"-remove2origin", "ch2", apk.getPath()});
        assertNull(ApkChannelTool.readChannel(apk));
    }

    @Test
    public void aChannelNameOfManyByteCharactersIsRemovedCleanly() throws Exception {
        File apk = apk();
        long size = apk.length();
        // Each of the three characters takes several bytes in UTF-8, so the channel's byte length
        // is larger than its character count.
        ApkChannelTool.main(new String[]{"-add2origin", "渠道一", apk.getPath()});
        assertEquals("渠道一", ApkChannelTool.readChannel(apk));
        ApkChannelTool.main(new String[]{"-remove2origin", "渠道一", apk.getPath()});
        assertNull(ApkChannelTool.readChannel(apk));
        // Removal must restore the exact original size, leaving none of the name's bytes behind.
        assertEquals(size, apk.length());
        try (ZipFile zip = new ZipFile(apk)) {
            assertEquals(1, zip.size());
        }
    }
}
