/*
 * Converts between Java integers and little-endian byte sequences, both in memory and directly
 * from a RandomAccessFile. The read methods build values from the lowest byte upward, and the
 * write methods split them the same way, so a value written by intToBytes or longToBytes reads
 * back unchanged through readInt or readLong.
 */
package com.netease.hdpsv2.cps;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteUtils {
    /**
     * small-endian
     */
    public static int readInt(byte b, byte b1, byte b2, byte b3) {
        // Each byte is masked with 0xff before shifting because a Java byte widens with sign
        // extension; without the mask, byte -1 would become 0xFFFFFFFF and overwrite the higher
        // bytes.
        return ((0xff & b) | ((0xff & b1) << 8) | ((0xff & b2) << 16) | ((0xff & b3) << 24));
    }

    public static int readIntAt(byte[] data, int offset) {
        // offset+3 must lie inside the array, or an ArrayIndexOutOfBoundsException is thrown.
        return readInt(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
    }

    public static long readLong(byte b, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        // The mask is the long 0xffL so the shifts by 32 to 56 happen in 64 bits; an int shift
        // would take its distance modulo 32 and put the high bytes in the wrong place.
        return ((0xffL & b) | ((0xffL & b1) << 8) | ((0xffL & b2) << 16) | ((0xffL & b3) << 24)
                | ((0xffL & b4) << 32) | ((0xffL & b5) << 40) | ((0xffL & b6) << 48)
                | ((0xffL & b7) << 56));
    }

    public static short readShort(byte b, byte b1) {
        int i = ((0xff & b) | ((0xff & b1) << 8));
        // The cast keeps the low 16 bits, so bytes 0xFF, 0xFF give 65535 and then -1.
        return (short) i;
    }

    public static void writeInt(int i, byte[] bytes, int off) {
        byte[] b = intToBytes(i);
        System.arraycopy(b, 0, bytes, off, b.length);
    }

    /**
     * small-endian
     */
    public static byte[] intToBytes(int i) {
        byte[] b = new byte[4];
        // Example: 0x12345678 yields 78 56 34 12; the & 0xff drops the sign bits that >> carries
        // in for negative values.
        b[0] = (byte) (i & 0xff);
        b[1] = (byte) (i >> 8 & 0xff);
        b[2] = (byte) (i >> 16 & 0xff);
        b[3] = (byte) (i >> 24 & 0xff);
        return b;
    }

    public static byte[] longToBytes(long l) {
        byte[] b = new byte[8];
        b[0] = (byte) (l & 0xff);
        b[1] = (byte) (l >> 8 & 0xff);
        b[2] = (byte) (l >> 16 & 0xff);
        b[3] = (byte) (l >> 24 & 0xff);
        b[4] = (byte) (l >> 32 & 0xff);
        b[5] = (byte) (l >> 40 & 0xff);
        b[6] = (byte) (l >> 48 & 0xff);
        b[7] = (byte) (l >> 56 & 0xff);
        return b;
    }


    public static int readInt(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[4];
        // readFully throws EOFException if fewer than four bytes remain, so a short file never
        // yields a partial value.
        raf.readFully(buffer);
        return readInt(buffer[0], buffer[1], buffer[2], buffer[3]);
    }

    public static long readLong(RandomAccessFile raf) throws IOException {
        byte[] buffer = new byte[8];
        raf.readFully(buffer);
        return readLong(buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], buffer[6], buffer[7]);
    }

    public static void writeShort(short i, byte[] bytes, int off) {
        byte[] b = shortToBytes(i);
        System.arraycopy(b, 0, bytes, off, b.length);
    }

    /**
     * small-endian
     */
    public static byte[] shortToBytes(short s) {
        byte[] b = new byte[2];
        b[0] = (byte) (s & 0xff);
        b[1] = (byte) (s >> 8 & 0xff);
        return b;
    }
}
