/*
 * Converts between little-endian byte sequences and Java short, int and long values, reading from
 * byte arrays or a RandomAccessFile and writing into byte arrays. In every direction the lowest
 * byte sits at the lowest offset. The write helpers build a temporary array and copy it into the
 * destination at the given offset.
 */
package com.netease.ntunisdk.unifix.cps;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ByteUtils {

    /**
     * Each byte is masked with 0xFF before shifting so a negative byte cannot sign-extend into the
     * higher bits; b1 is least significant, e.g. bytes 01 00 00 80 give 0x80000001, a negative
     * int.
     */
    public static int toInt(byte b1, byte b2, byte b3, byte b4) {
        return b1 & 0xFF | (b2 & 0xFF) << 8 | (b3 & 0xFF) << 16 | (b4 & 0xFF) << 24;
    }

    public static int readInt(byte[] data, int offset) {
        return toInt(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
    }

    /**
     * Uses 0xFFL masks so the shifts by 32 and above happen in long arithmetic; an int shift would
     * wrap and mix those bytes into the low word.
     */
    public static long toLong(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
        return b1 & 0xFFL | (b2 & 0xFFL) << 8 | (b3 & 0xFFL) << 16 | (b4 & 0xFFL) << 24 | (b5 & 0xFFL) << 32 | (b6 & 0xFFL) << 40 | (b7 & 0xFFL) << 48 | (b8 & 0xFFL) << 56;
    }

    /**
     * Reads the same four bytes as readInt but as an unsigned value in 0..4294967295, so bytes FF
     * FF FF FF give 4294967295 rather than -1.
     */
    public static long readUint32(byte[] data, int offset) {
        return (long) data[offset] & 0xFF | (long) (data[offset + 1] & 0xFF) << 8 | (long) (data[offset + 2] & 0xFF) << 16 | (long) (data[offset + 3] & 0xFF) << 24;
    }

    public static short toShort(byte b1, byte b2) {
        return (short) (b1 & 0xFF | (b2 & 0xFF) << 8);
    }

    /**
     * The destination needs four bytes from offset, otherwise System.arraycopy throws
     * IndexOutOfBoundsException.
     */
    public static void writeInt(int value, byte[] dest, int offset) {
        System.arraycopy(intToBytes(value), 0, dest, offset, 4);
    }

    public static byte[] intToBytes(int value) {
        byte[] r = new byte[4];
        r[0] = (byte) (value & 0xFF);
        r[1] = (byte) (value >> 8 & 0xFF);
        r[2] = (byte) (value >> 16 & 0xFF);
        r[3] = (byte) (value >> 24 & 0xFF);
        return r;
    }

    /**
     * Only the low 32 bits of value are written and the rest are dropped, so values 0..4294967295
     * round-trip through readUint32.
     */
    public static void writeUint32(long value, byte[] dest, int offset) {
        dest[offset] = (byte) (value & 0xFF);
        dest[offset + 1] = (byte) (value >> 8 & 0xFF);
        dest[offset + 2] = (byte) (value >> 16 & 0xFF);
        dest[offset + 3] = (byte) (value >> 24 & 0xFF);
    }

    public static byte[] longToBytes(long value) {
        byte[] r = new byte[8];
        r[0] = (byte) (value & 0xFF);
        r[1] = (byte) (value >> 8 & 0xFF);
        r[2] = (byte) (value >> 16 & 0xFF);
        r[3] = (byte) (value >> 24 & 0xFF);
        r[4] = (byte) (value >> 32 & 0xFF);
        r[5] = (byte) (value >> 40 & 0xFF);
        r[6] = (byte) (value >> 48 & 0xFF);
        r[7] = (byte) (value >> 56 & 0xFF);
        return r;
    }

    /**
     * readFully blocks until all four bytes arrive and throws EOFException if the file ends first;
     * the file pointer advances by four.
     */
    public static int readIntFromFile(RandomAccessFile file) throws IOException {
        byte[] buffer = new byte[4];
        file.readFully(buffer);
        return ByteUtils.toInt(buffer[0], buffer[1], buffer[2], buffer[3]);
    }

    public static long readLongFromFile(RandomAccessFile file) throws IOException {
        byte[] buffer = new byte[8];
        file.readFully(buffer);
        return ByteUtils.toLong(buffer[0], buffer[1], buffer[2], buffer[3], buffer[4], buffer[5], buffer[6], buffer[7]);
    }

    /**
     * Writes value as two bytes at offset, low byte first.
     */
    public static void writeShort(short value, byte[] dest, int offset) {
        System.arraycopy(shortToBytes(value), 0, dest, offset, 2);
    }
    public static byte[] shortToBytes(short value) {
        byte[] r = new byte[2];
        r[0] = (byte) (value & 0xFF);
        r[1] = (byte) (value >> 8 & 0xFF);
        return r;
    }
}
