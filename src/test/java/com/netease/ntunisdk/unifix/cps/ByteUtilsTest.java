/*
 * Checks that ByteUtils.toLong assembles eight bytes least significant first without
 * sign-extending 0x80 into higher bytes.
 */
package com.netease.ntunisdk.unifix.cps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void toLongKeepsTheHighBytes() {
        // The fourth byte 0x80 lands at bits 24 to 31 as 0x80000000, and the fifth, seventh and
        // eighth give 0x01, 0x02 and 0x01 in the upper half.
        assertEquals(0x0102000180000000L, ByteUtils.toLong((byte) 0, (byte) 0, (byte) 0, (byte) 0x80,
                (byte) 1, (byte) 0, (byte) 2, (byte) 1));
    }
}
