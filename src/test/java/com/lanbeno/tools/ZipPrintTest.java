/*
 * Exercises ZipPrint both through getApkHash and through main, whose JSON result is read from
 * standard error. getApkHash returns two 32-digit hex parts joined by '#'. The tests show that the
 * first part ignores META-INF entries and that the second is the MD5 of everything from the
 * central directory to the end of the file. The error codes cover no arguments, no -i input, and a
 * zeroed central-directory CRC.
 */
package com.lanbeno.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a three-entry zip with one entry under META-INF, giving the first hash part an entry
     * to skip.
     */
    private File apk() throws Exception {
        File f = tmp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex body".getBytes());
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("signature".getBytes());
            zip.putNextEntry(new ZipEntry("res/raw/a.txt"));
            zip.write("aaaa".getBytes());
        }
        return f;
    }

    /**
     * Swaps System.err for a buffer around ZipPrint.main and restores it in finally, so a throwing
     * main cannot leave later output captured; returns the trimmed text.
     */
    private static String run(String... args) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            ZipPrint.main(args);
        } finally {
            System.setErr(err);
        }
        return out.toString().trim();
    }

    @Test
    public void printsTheHashJsonOfAnApk() throws Exception {
        File apk = apk();
        String hash = ZipPrint.getApkHash(apk.getPath(), false);
        // With -v the whole output must be exactly one JSON line holding the same hash that
        // getApkHash returns.
        assertEquals("{\"code\": 0, \"msg\": \"suc\", \"result\": \"" + hash + "\"}", run("-i", apk.getPath(), "-v"));
        String[] parts = hash.split("#");
        assertEquals(32, parts[0].length());
        assertEquals(32, parts[1].length());
        // META-INF entries do not count: another signature leaves the first hash alone.
        File other = tmp.newFile("other.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex body".getBytes());
            zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
            zip.write("another signature".getBytes());
            zip.putNextEntry(new ZipEntry("res/raw/a.txt"));
            zip.write("aaaa".getBytes());
        }
        assertEquals(parts[0], ZipPrint.getApkHash(other.getPath(), false).split("#")[0]);
    }

    @Test
    public void errorCodes() throws Exception {
        assertEquals("{\"code\": -2, \"msg\": \"command params error\"}", run());
        assertEquals("{\"code\": -1, \"msg\": \"no apk input, use -i\"}", run("-v"));
        // A central-directory CRC of zero for an entry with content is reported as -3.
        File apk = apk();
        byte[] b = Files.readAllBytes(apk.toPath());
        // Finds each central-directory header by its signature bytes PK 1 2 and zeroes bytes 16 to
        // 19 after it, the entry's CRC-32. The local headers, signed PK 3 4, keep their CRCs.
        for (int i = 0; i + 4 < b.length; i++) {
            if (b[i] == 0x50 && b[i + 1] == 0x4b && b[i + 2] == 1 && b[i + 3] == 2) {
                for (int k = 16; k < 20; k++) {
                    b[i + k] = 0;
                }
            }
        }
        Files.write(apk.toPath(), b);
        // Without -v only containment of the error line is checked.
        assertTrue(run("-i", apk.getPath()).contains("{\"code\": -3, \"msg\": \"crc invalid\"}"));
    }

    @Test
    public void theSecondHashCoversTheCentralDirectoryOfAnApkWithAComment() throws Exception {
        File apk = tmp.newFile("channel.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex body".getBytes());
            zip.setComment("channel=ch1");
        }
        byte[] b = Files.readAllBytes(apk.toPath());
        // The end-of-central-directory record is 22 bytes plus the comment, so with the
        // 11-character comment it starts 33 bytes before the end. Its field at offset 16 is the
        // little-endian start of the central directory.
        int eocd = b.length - 22 - "channel=ch1".length();
        int cd = ByteBuffer.wrap(b, eocd + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // The expected second part covers the central directory, the end record and the comment;
        // %032x keeps leading zeros, so it always has 32 digits.
        byte[] rest = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(b, cd, b.length));
        assertEquals(String.format("%032x", new BigInteger(1, rest)), ZipPrint.getApkHash(apk.getPath(), false).split("#")[1]);
    }
}
