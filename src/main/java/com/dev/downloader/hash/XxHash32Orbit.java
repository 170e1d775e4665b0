/*
 * Computes the 32-bit XXH32 hash of a byte stream, however the stream is split into calls. Bytes
 * gather in a 16-byte buffer, and each full buffer is one stripe that mixes its four little-endian
 * words into the lanes v1 to v4; totalLen counts every byte. getIntResult merges the lanes (or
 * starts from seed plus P5 when under 16 bytes came in), adds the length, folds in the buffered
 * tail and avalanches. It only uses locals, so feeding can go on after it.
 */
package com.dev.downloader.hash;

/**
 * XXH32, fed in pieces: update() any number of times, then getIntResult().
 */
public class XxHash32Orbit {
    private static final int P1 = 0x9E3779B1;
    private static final int P2 = 0x85EBCA77;
    private static final int P3 = 0xC2B2AE3D;
    private static final int P4 = 0x27D4EB2F;
    private static final int P5 = 0x165667B1;

    private final int seed;
    /**
     * The four stripe accumulators, started from the seed in the constructor.
     */
    private int v1, v2, v3, v4;
    private final byte[] buf = new byte[16];
    private int bufLen;
    private long totalLen;

    public XxHash32Orbit(int seed) {
        this.seed = seed;
        v1 = seed + P1 + P2;
        v2 = seed + P2;
        v3 = seed;
        v4 = seed - P1;
    }

    public void update(byte[] data, int off, int len) {
        totalLen += len;
        while (len > 0) {
            // Example: 20 bytes in one call fill and consume one stripe and leave 4 bytes in buf.
            int n = Math.min(len, 16 - bufLen);
            System.arraycopy(data, off, buf, bufLen, n);
            bufLen += n;
            off += n;
            len -= n;
            if (bufLen == 16) {
                v1 = round(v1, le(buf, 0));
                v2 = round(v2, le(buf, 4));
                v3 = round(v3, le(buf, 8));
                v4 = round(v4, le(buf, 12));
                bufLen = 0;
            }
        }
    }

    public int getIntResult() {
        int h = totalLen >= 16
                ? Integer.rotateLeft(v1, 1) + Integer.rotateLeft(v2, 7) + Integer.rotateLeft(v3, 12) + Integer.rotateLeft(v4, 18)
                : seed + P5;
        h += (int) totalLen;
        int i = 0;
        // The tail is taken as whole 4-byte words first, then single bytes. Example: after 20
        // bytes, bufLen is 4, so one word round runs and no byte rounds.
        for (; i + 4 <= bufLen; i += 4) {
            h = Integer.rotateLeft(h + le(buf, i) * P3, 17) * P4;
        }
        for (; i < bufLen; i++) {
            h = Integer.rotateLeft(h + (buf[i] & 0xFF) * P5, 11) * P1;
        }
        h ^= h >>> 15;
        h *= P2;
        h ^= h >>> 13;
        h *= P3;
        h ^= h >>> 16;
        return h;
    }

    private static int round(int acc, int input) {
        return Integer.rotateLeft(acc + input * P2, 13) * P1;
    }

    private static int le(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }
}
