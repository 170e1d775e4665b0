/*
 * Fingerprints an APK, which is a ZIP archive, as two MD5 hashes and reports them as a one-line
 * JSON-style record on standard error. getApkHash first walks the entries through ZipFile and
 * hashes each name outside META-INF together with its CRC and sizes. It then reopens the file raw,
 * finds the end record with getEdcrOffset and getMagicIndex, reads the central directory start
 * from it and hashes every byte from there to the end. main parses -i and -v, times getApkHash and
 * passes its "first#second" string to output, which also reports argument errors.
 */
package com.lanbeno.tools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipPrint{
    /**
     * Turns each byte into two lowercase hex digits. Masking with 255 drops the sign, so -1 gives
     * "ff", and 10 gives "a", which is padded to "0a".
     */
    private static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();

        for(byte byt: bytes) {
            String temp = Integer.toHexString(byt & 255);
            if (temp.length() < 2) {
                builder.append(0);
            }

            builder.append(temp);
        }

        return builder.toString();
    }

    /**
     * Feeds the digest every byte from startPos to end of file in 1024-byte chunks; read returns
     * -1 at end of file, which ends the loop.
     */
    private static void digestRest(RandomAccessFile target, long startPos, MessageDigest digest) throws IOException {
        int len;
        byte[] buf = new byte[1024];
        target.seek(startPos);

        while((len = target.read(buf)) > 0) {
            digest.update(buf, 0, len);
        }

    }

    /**
     * Reads four bytes at off as a little-endian int, lowest byte first: bytes 01 02 00 00 give 1
     * | 2<<8 = 513. The caller must keep off+3 inside buf.
     */
    private static int get(byte[] buf, int off) {
        return buf[off] & 255 | (buf[off + 1] & 255) << 8 | (buf[off + 2] & 255) << 16 | (buf[off + 3] & 255) << 24;
    }

    /**
     * The first hash depends only on entry order, names, CRCs and sizes, not on timestamps or
     * compressed data; the second covers the central directory and end record as raw bytes.
     */
    public static String getApkHash(String apkPath, boolean isRecordPath) throws IOException, NoSuchAlgorithmException {
        ZipFile zipFile = new ZipFile(apkPath);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        Enumeration<? extends ZipEntry> enums = zipFile.entries();

        // The outer loop body runs once, since it ends in a return.
        while(true) {
            while(enums.hasMoreElements()) {
                ZipEntry zipEntry = enums.nextElement();
                String nickname = zipEntry.getName();
                // Entries under META-INF/ are left out of the first hash entirely.
                if (!nickname.startsWith("META-INF/")) {
                    md5.update(nickname.getBytes(StandardCharsets.UTF_8));
                    long crc;
                    // A zero CRC with zero size, such as an empty entry, adds one zero byte. A
                    // zero CRC with a nonzero size only reports code -3 and adds nothing beyond
                    // the name, and hashing goes on.
                    if (0L == (crc = zipEntry.getCrc())) {
                        if (0L == zipEntry.getSize()) {
                            md5.update((byte)0);
                        } else {
                            output(-3, "crc invalid", null);
                        }
                    } else {
                        // longToBytes writes each value as eight big-endian bytes.
                        md5.update(longToBytes(crc));
                        md5.update(longToBytes(zipEntry.getSize()));
                        md5.update(longToBytes(zipEntry.getCompressedSize()));
                    }

                    // The verbose line goes to standard output while the result record goes to
                    // standard error, so the two streams can be separated.
                    if (isRecordPath) {
                        System.out.println(nickname + "," + zipEntry.getSize() + "," + zipEntry.getCompressedSize() + "," + zipEntry.getCrc() + "," + zipEntry.getTime());
                    }
                }
            }

            zipFile.close();
            // digest() returns the first hash and resets md5, so the second hash starts empty and
            // covers only the bytes from the central directory on.
            String hashZip = bytesToHexString(md5.digest());
            RandomAccessFile target = new RandomAccessFile(apkPath, "r");
            long eocdrOffset = getEdcrOffset(target);
            // The array runs from the signature to end of file, so it also holds any archive
            // comment.
            byte[] eocdr = new byte[(int)(target.length() - eocdrOffset)];
            target.seek(eocdrOffset);
            target.readFully(eocdr);
            // Offset 16 of the end record holds the central directory start (4 bytes; the comment
            // length and the comment follow).
            long startPos = getInt32(eocdr, 16);
            digestRest(target, startPos, md5);
            target.close();
            String hashZipAll = bytesToHexString(md5.digest());

            return hashZip + "#" + hashZipAll;
        }
    }

    /**
     * Scans backwards from the end in non-overlapping windows of bufLen bytes until the signature
     * is found, and returns its absolute offset. With a 3000-byte file the windows start at 1976,
     * then 952. If no window holds it, startPos goes negative and seek throws an IOException.
     */
    private static long getEdcrOffset(RandomAccessFile target) throws IOException {
        int off = -1;
        // A file under 1024 bytes is read as one window covering the whole file.
        int bufLen = (int)Math.min(1024L, target.length());
        long startPos = target.length();
        byte[] buf = new byte[bufLen];

        while(off < 0) {
            startPos -= bufLen;
            target.seek(startPos);
            target.readFully(buf);
            off = getMagicIndex(buf, 101010256);
        }

        return startPos + off;
    }

    /**
     * Masks the int to an unsigned value: bytes FF FF FF FF, read as -1 by get, become 4294967295.
     */
    private static long getInt32(byte[] buf, int off) {
        return (long)get(buf, off) & 4294967295L;
    }

    private static long getLong(byte[] buf, int off) {
        long result = 0L;

        for(int index = 0; index < 8; ++index) {
            int position = off + index;
            if (position >= buf.length) {
                break;
            }

            result |= (long)(buf[position] & 255) << index * 8;
        }

        return result;
    }

    /**
     * Returns the highest index at which the four bytes equal magic, or -1 when none match; for a
     * 1024-byte buffer the first index tried is 1019.
     */
    private static int getMagicIndex(byte[] buf, int magic) {
        int i = buf.length - 5;

        while(i >= 0 && magic != get(buf, i)) {
            --i;
        }

        return i;
    }

    /**
     * Big-endian, highest byte first: 258 becomes 00 00 00 00 00 00 01 02.
     */
    private static byte[] longToBytes(long number) {
        long temp = number;
        byte[] b = new byte[8];

        for(int i = b.length - 1; i >= 0; --i) {
            b[i] = (byte)((int)(255L & temp));
            temp >>= 8;
        }

        return b;
    }

    /**
     * No arguments give code -2, and a missing or empty input path gives -1. Success gives code 0
     * with the hash pair. An IO or digest failure only prints a stack trace, with no JSON record.
     */
    public static void main(String[] args) {
        if (args != null && args.length != 0) {
            String input = null;
            int state = 0;
            boolean isRecordPath = false;
            String[] arr = args;
            int len = args.length;

            // Flags may come in any order; -v or --verbose anywhere turns on the verbose listing.
            for (int i = 0; i < len; ++i) {
                String arg = arr[i];
                if (arg.equals("-v") || arg.equals("--verbose")) {
                    isRecordPath = true;
                }

                // State 1 means the previous argument was -i, so this one is taken as the input
                // path. The check runs before the -i test, so in "-i -v" the path becomes "-v",
                // and a trailing -i leaves input null.
                if (1 == state) {
                    input = arg;
                    state = 0;
                }

                if (arg.equals("-i") || arg.equals("--input")) {
                    state = 1;
                }
            }

            if (input != null && input.length() != 0) {
                try {
                    long start = System.currentTimeMillis();
                    String hashZipAll = getApkHash(input, isRecordPath);
                    long end = System.currentTimeMillis();
                    System.out.println("consume " + (end - start) + "ms");
                    output(0, "suc", hashZipAll);
                } catch (NoSuchAlgorithmException | IOException e) {
                    e.printStackTrace();
                }

            } else {
                output(-1, "no apk input, use -i", null);
            }
        } else {
            output(-2, "command params error", null);
        }
    }

    /**
     * Builds one line and prints it to standard error, leaving out msg or result when null:
     * output(0, "suc", "ab#cd") prints {"code": 0, "msg": "suc", "result": "ab#cd"}.
     */
    private static void output(int code, String msg, String result) {
        StringBuilder builder = new StringBuilder("{\"code\": ");
        builder.append(code);
        if (msg != null) {
            builder.append(", \"msg\": \"");
            builder.append(msg);
            builder.append("\"");
        }

        if (result != null) {
            builder.append(", \"result\": \"");
            builder.append(result);
            builder.append("\"");
        }

        builder.append("}");
        System.err.println(builder.toString());
    }
}
