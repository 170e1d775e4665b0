/*
 * Tests ApkPatchTask without a native patcher, and PatchTask.findSigningBlockOffset. execute must
 * return -1 for a well-formed diff zip, leaving an empty target and no extracted diff entry. It
 * must return -3 for an empty diff file and -10 for bytes that are not a zip. The offset check
 * uses an APK with a comment, then the same APK with a signing block inserted before its central
 * directory. Both must give the offset where the unsigned file's central directory starts.
 */
package com.netease.hdpsv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Robolectric's class loader, like the app code that loads the patcher library.
@RunWith(RobolectricTestRunner.class)
public class ApkPatchTaskTest {
    private static final String COMMENT = "channel=ch1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes each entry with the body "body of <name>"; a null comment leaves the zip without one.
     */
    private static byte[] zip(String comment, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String e : entries) {
                zip.putNextEntry(new ZipEntry(e));
                zip.write(("body of " + e).getBytes());
            }
            zip.setComment(comment);
        }
        return bytes.toByteArray();
    }

    private File file(String name, byte[] content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * ZIP and signing-block integers are little-endian.
     */
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void withoutANativePatcherTheTaskReturnsItsCode() throws Exception {
        File old = file("old.apk", zip(null, "classes.dex"));
        File diff = file("diff.zip", zip(null, PatchTask.DIFF_ENTRY_NAME, PatchTask.REST_ENTRY_NAME));
        File target = new File(tmp.getRoot(), "new.apk");
        assertEquals(-1, new ApkPatchTask(old, diff, target, null).execute());
        assertEquals(0, target.length());
        assertFalse(new File(tmp.getRoot(), PatchTask.DIFF_ENTRY_NAME).exists());

        assertEquals(-3, new ApkPatchTask(old, file("empty.zip", new byte[0]), target, null).execute());
        assertEquals(-10, new ApkPatchTask(old, file("bad.zip", "not a zip".getBytes()), target, null).execute());
    }

    @Test
    public void signingBlockOffsetOfAnApkWithAComment() throws Exception {
        byte[] plain = zip(COMMENT, "classes.dex", "res/a.txt");
        // The end record is 22 bytes plus the 11-byte comment; its field at offset 16 is the
        // central directory's start.
        int eocd = plain.length - 22 - COMMENT.length();
        int cd = le(plain).getInt(eocd + 16);
        PatchTask task = new ApkPatchTask(null, null, null, null);
        assertEquals(cd, task.findSigningBlockOffset(file("plain.apk", plain)));

        // The same APK with a v2 signing block before its central directory.
        byte[] pair = new byte[8 + 4 + 40];
        le(pair).putLong(4 + 40).putInt(0x7109871a);
        // The size field is 52 bytes of pairs + 8 for the trailing size + 16 for the magic = 76;
        // the whole block adds the leading 8-byte size, for 84 bytes.
        long size = pair.length + 8 + 16;
        ByteBuffer block = le(new byte[(int) (8 + size)]);
        block.putLong(size).put(pair).putLong(size).put("APK Sig Block 42".getBytes());
        ByteBuffer signed = le(new byte[plain.length + block.capacity()]);
        // Copies the entries, then the block, then the central directory and end record, so
        // everything from cd on shifts by 84 bytes.
        signed.put(plain, 0, cd).put(block.array()).put(plain, cd, plain.length - cd);
        // The end record moved by 84 too, so its central-directory offset is rewritten to cd + 84;
        // the expected result stays cd, where the block now begins.
        signed.putInt(eocd + block.capacity() + 16, cd + block.capacity());
        assertEquals(cd, task.findSigningBlockOffset(file("signed.apk", signed.array())));
    }
}
