/*
 * Reads the last size bytes of a file and rebuilds them into a fixed record: the first 20 bytes
 * are kept, followed by 16-bit little-endian size fields, the UTF-8 channel name, a free-space
 * count and the MAGIC bytes. The constructor records the 32-bit value at offset 16. Each writeTo
 * writes that value back into offset 16 of whatever array data now holds, then writes data.
 */
package com.netease.ntunisdk.unifix.cps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class ChannelFooter {

    public byte[] data;
    public long checksum;

    /**
     * size must be at least 20 so that offsets 16..19 exist; any exception, including a file
     * shorter than size, is only printed and leaves data or checksum unset.
     */
    public ChannelFooter(RandomAccessFile apk, int size) {
        try {
            apk.seek(apk.length() - size);
            data = new byte[size];
            apk.readFully(data);
            checksum = ByteUtils.readUint32(data, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final String MAGIC = "NETEASE";

    public void setChannelName(String channelName) throws UnsupportedEncodingException {
        // The 150-byte result holds bytes 0..19 copied, short 128 at 20, short 126 at 22, the name
        // from 24 zero-padded up to 141, the free-space short at 141, and the 7 MAGIC bytes at
        // 143..149.
        byte[] buffer = new byte[150];
        System.arraycopy(data, 0, buffer, 0, 20);

        //共享的 size
        ByteUtils.writeShort((short) 128, buffer, 20);

        // Channel block size
        ByteUtils.writeShort((short) 126, buffer, 22);

        // E.g. a 5-byte name fills 24..28, and the free-space field becomes 126 - 9 - 5 = 112.
        byte[] chn = channelName.getBytes("UTF-8");
        System.arraycopy(chn, 0, buffer, 24, chn.length);
        int offset = 24 + chn.length;
        // Zero-fills from the end of the name up to offset 141, where the free-space field starts.
        while (offset != 141) {
            buffer[offset++] = 0x0;
        }

         // Free space size
        ByteUtils.writeShort((short) (126 - 9 - chn.length), buffer, 141);

        System.arraycopy(MAGIC.getBytes("UTF-8"), 0, buffer, 143, MAGIC.length());
        data = buffer;

    }

    /**
     * Builds the same 150-byte record as setChannelName, then inserts the extra bytes right after
     * the size field at 20 and sets that field to 128 + extra length. The 128 bytes from offset 22
     * follow the extra; e.g. extra "abc" gives size 131 and 153 bytes in all.
     */
    public void setNameAndExtra(String channelName, String extra) throws UnsupportedEncodingException {
        byte[] buffer = new byte[150];
        System.arraycopy(data, 0, buffer, 0, 20);

        //共享的 size
        ByteUtils.writeShort((short) 128, buffer, 20);

        // Channel block size
        ByteUtils.writeShort((short) 126, buffer, 22);

        byte[] chn = channelName.getBytes("UTF-8");
        System.arraycopy(chn, 0, buffer, 24, chn.length);
        int offset = 24 + chn.length;
        while (offset != 141) {
            buffer[offset++] = 0x0;
        }

        // Free space size
        ByteUtils.writeShort((short) (126 - 9 - chn.length), buffer, 141);

        System.arraycopy(MAGIC.getBytes("UTF-8"), 0, buffer, 143, MAGIC.length());
        data = buffer;

        byte[] extraData = extra.getBytes("UTF-8");
        short extraLen = (short) extraData.length;

        short bufferLen = (short) (128 + extraLen);

        byte[] newBuffer = new byte[22+bufferLen];
        System.arraycopy(data, 0, newBuffer, 0, 20);

        ByteUtils.writeShort(bufferLen, newBuffer, 20);
        System.arraycopy(extraData, 0, newBuffer, 22, extraLen);
        System.arraycopy(data, 22, newBuffer, 22+extraLen, 128);
        data = newBuffer;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Keeps only the first 20 bytes plus a zero size field, giving a 22-byte record.
     */
    public void clearPadding() {
        byte[] buffer = new byte[22];
        System.arraycopy(data, 0, buffer, 0, 20);
        buffer[20] = 0;
        buffer[21] = 0;
        data = buffer;
    }

    public void writeTo(FileOutputStream os) throws IOException {
        updateChecksum();
        os.write(data);

    }

    public void writeTo(RandomAccessFile os) throws IOException {
        updateChecksum();
        os.write(data);
    }

    /**
     * The builders above copy offsets 16..19 from the old data, so this only differs when the
     * public checksum field has been changed since construction.
     */
    public void updateChecksum() {
        ByteUtils.writeUint32(checksum, data, 16);
    }
}
