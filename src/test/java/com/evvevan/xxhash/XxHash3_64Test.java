/*
 * Pins XxHash3_64 digests for fixed UTF-8 strings and seeds. It checks that an array slice fed in
 * several update calls, one of them empty, gives a fixed digest, and that reset with a seed
 * matches a fresh instance with that seed. Bad ranges and digest after close must be refused.
 */
package com.evvevan.xxhash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class XxHash3_64Test {

    /**
     * Hashes the UTF-8 bytes of s with a single update over the whole array; try-with-resources
     * closes the instance on every path.
     */
    private static long hash(String s, long seed) throws Exception {
        try (XxHash3_64 h = new XxHash3_64(seed)) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            h.update(b, 0, b.length);
            return h.digest();
        }
    }

    @Test
    public void knownValuesOfSmallInputs() throws Exception {
        assertEquals(0x2d06800538d394c2L, hash("", 0));
        assertEquals(0xe6c632b61e964e1fL, hash("a", 0));
        assertEquals(0x78af5f94892f3950L, hash("abc", 0));
        assertEquals(0xf3c34bf11915e869L, hash("Hello, world!", 0));
        assertEquals(0x48ff56f569e39912L, hash("abc", 7));
    }

    @Test
    public void rangesFedInPiecesHashLikeTheWhole() throws Exception {
        byte[] b = new byte[1000];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (i * 31 + 7);
        }
        // The 1000 bytes sit at offset 5 of a 1010-byte array, so update must honour the offset;
        // the two pieces cover indices 5 to 304 and 305 to 1004.
        byte[] framed = new byte[1010];
        System.arraycopy(b, 0, framed, 5, 1000);
        try (XxHash3_64 h = new XxHash3_64()) {
            h.update(framed, 5, 300);
            // A zero-length update at the join must leave the state unchanged.
            h.update(framed, 305, 0);
            h.update(framed, 305, 700);
            assertEquals(0x989765d0ea7a5ecdL, h.digest());
            // The reused instance, reset to seed 7, must give the same value as hash("abc", 7) in
            // knownValuesOfSmallInputs.
            h.reset(7);
            h.update("abc".getBytes(StandardCharsets.UTF_8), 0, 3);
            assertEquals(0x48ff56f569e39912L, h.digest());
        }
    }

    @Test
    public void badRangesAndClosedInstancesAreRefused() throws Exception {
        XxHash3_64 h = new XxHash3_64();
        // Offset 8 plus length 3 runs past a 10-byte array, which is an index error; a negative
        // length is an argument error instead.
        assertThrows(IndexOutOfBoundsException.class, () -> h.update(new byte[10], 8, 3));
        assertThrows(IllegalArgumentException.class, () -> h.update(new byte[10], 0, -1));
        h.close();
        // A second close must not throw; only digest after close is refused.
        h.close();
        assertThrows(IllegalStateException.class, h::digest);
    }
}
