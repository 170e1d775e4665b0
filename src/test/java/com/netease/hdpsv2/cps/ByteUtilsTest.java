/*
 * Checks that ByteUtils.readLong reads eight bytes least significant first, without letting 0x80
 * sign-extend over the higher bytes.
 */
package com.netease.hdpsv2.cps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void readLongKeepsTheHighBytes() {
        assertEquals(0x0102000180000000L, ByteUtils.readLong((byte) 0, (byte) 0, (byte) 0, (byte) 0x80,
                (byte) 1, (byte) 0, (byte) 2, (byte) 1));
    }
}
