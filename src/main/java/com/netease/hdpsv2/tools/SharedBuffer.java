/*
 * Holds one 1 MiB static byte array shared by the copy loops in the tools package.
 */
package com.netease.hdpsv2.tools;

public class SharedBuffer {

    public static final int BUFFER_SIZE = 1024 * 1024;
    public static final byte[] BUFFER = new byte[BUFFER_SIZE];

}
