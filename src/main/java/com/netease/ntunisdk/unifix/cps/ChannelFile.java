/*
 * Parses, edits and writes back a size-framed region of a file: an 8-byte declared size, a run of
 * length-prefixed blocks with an int id, a second 8-byte size and a 16-byte trailer. The
 * constructor reads the whole region from a given offset into the blocks list. addChannel and
 * removeChannel insert or drop the channel block; when the region is page aligned, the size change
 * is absorbed by the padding block, otherwise both size fields and extraBytes are adjusted.
 * hasChanges reports whether either path ran, and writeTo emits the region in the same layout it
 * was read.
 */
package com.netease.ntunisdk.unifix.cps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

public class ChannelFile {

    public ChannelFile(RandomAccessFile file, long offset) {
        try {
            file.seek(offset);
            declaredSize = ByteUtils.readLongFromFile(file);
            // the declared size also covers the trailing size field and the 16-byte trailer
            long blocksSize = declaredSize - (8*3);
            // Each block occupies its 8-byte length field plus length bytes, so the loop stops
            // once the counted bytes reach the declared total; e.g. declaredSize 72 leaves 48,
            // which one block of length 40 consumes exactly.
            while (blocksSize>0) {
                ChannelBlock newBlock = new ChannelBlock(file);
                blocksSize -= (8 + newBlock.length);
                blocks.add(newBlock);
            }
            trailingSize = ByteUtils.readLongFromFile(file);
            file.readFully(trailer);
            // This IllegalStateException escapes the constructor, whereas an IOException such as a
            // truncated file is only printed and leaves the object partly filled.
            if (declaredSize != trailingSize) {
                throw new IllegalStateException("size1 != size2");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One block: an 8-byte length that counts the 4-byte id plus the payload, then the id, then
     * the payload bytes.
     */
    public static class ChannelBlock {

        public static final int CHANNEL_ID = 0xFF163163;
        public static final int PADDING_ID = 0x42726577;
        public long length;
        public int id;
        public byte[] payload;

        public ChannelBlock(RandomAccessFile file) throws IOException {
            length = ByteUtils.readLongFromFile(file);
            id = ByteUtils.readIntFromFile(file);
            long remaining = file.length() - file.getFilePointer();
            // Rejects a length smaller than the id, longer than what remains in the file, or too
            // large for a Java array, before any payload is allocated.
            if (length < 4 || length - 4 > remaining || length - 4 > Integer.MAX_VALUE) {
                throw new IOException("invalid channel block length: " + length);
            }
            payload = new byte[(int) (length - 4)];
            file.readFully(payload);
        }

        public String getChannelName() throws UnsupportedEncodingException {
            return new String(payload, "UTF-8");
        }

        /**
         * Grow the block length
         * @param growth increased amount in bytes
         */
        public void grow(int growth) {
            // The added trailing bytes are zero, and length grows by the same amount so the
            // serialized size stays 8 + length.
            int oldLen = payload.length;
            byte[] newArray = new byte[oldLen + growth];
            System.arraycopy(payload, 0, newArray, 0, oldLen);
            int offset = payload.length;
            while (offset != oldLen + growth) {
                newArray[offset++] = 0x0;
            }
            length += growth;
            payload = newArray;
        }


        /**
         * Is the channel block a padding block?
         * @return true if this is a padding block
         */
        public boolean isPadding() {
            return PADDING_ID == id;
        }


        /**
         * Shrink the block length.
         * @param reduce reduced amount in bytes
         */
        public void shrink(int reduce) {
            // Drops bytes from the end of the payload; a reduction leaving an empty or negative
            // payload throws, e.g. a 10-byte payload can shrink by at most 9.
            int newSize = payload.length - reduce;
            if (newSize <= 0) {
                throw new IllegalStateException("IdValue cannot be reduce.");
            }
            byte[] tmp = new byte[newSize];
            System.arraycopy(payload, 0, tmp, 0, newSize);
            length -= reduce;
            payload = tmp;
        }

        public void writeTo(FileOutputStream os) throws IOException {
            os.write(ByteUtils.longToBytes(length));
            os.write(ByteUtils.intToBytes(id));
            os.write(payload);
        }

        public void writeTo(RandomAccessFile os) throws IOException {
            os.write(ByteUtils.longToBytes(length));
            os.write(ByteUtils.intToBytes(id));
            os.write(payload);
        }

        /**
         * length is the UTF-8 byte count plus 4 for the id, so "abc" gives length 7 and a
         * serialized size of 15.
         */
        public ChannelBlock(String channelName) throws IOException {
            if (channelName==null || "".equals(channelName)) {
                throw new IllegalStateException("null or empty channel name");
            }
            id = CHANNEL_ID;
            payload = channelName.getBytes("UTF-8");
            length = payload.length + 4;
        }
    }

    /**
     * Only one channel block may exist. Its serialized size, incr = 8 + length, is either taken
     * out of the padding block, which keeps the region size and page alignment unchanged, or added
     * to both size fields and extraBytes. E.g. the name "abc" gives incr 15.
     */
    public void addChannel(String channelName) throws IOException {
        for (ChannelBlock x : blocks) {
            if (x.id == ChannelBlock.CHANNEL_ID) {
                throw new IllegalStateException("already has cps app channel block");
            }
        }
        ChannelBlock newBlock = new ChannelBlock(channelName);
        blocks.add(newBlock);
        long incr = 8 + newBlock.length;
        if (isPageAligned()) {
            ChannelBlock paddingBlock = findPaddingBlock();
            if (paddingBlock == null) {
                throw new IllegalStateException("padding item not found");
            }
            paddingBlock.shrink((int) incr);
            paddingUsed = true;
        } else {
            declaredSize += incr;
            trailingSize += incr;
            extraBytes += incr;
        }
    }

    public String getChannel() throws UnsupportedEncodingException {
        for (ChannelBlock item : blocks) {
            if (item.id == ChannelBlock.CHANNEL_ID) {
                return item.getChannelName();
            }
        }
        return null;
    }

    public ChannelBlock findPaddingBlock() {
        for (ChannelBlock x : blocks) {
            if (x.isPadding()) return x;
        }
        return null;
    }

    /**
     * True after any add or remove, since each one either resizes the padding block or changes
     * extraBytes.
     */
    public boolean hasChanges() {
        return paddingUsed || extraBytes!=0;
    }

    // true when the block, including its leading size field, fills whole 4096-byte pages
    public boolean isPageAligned() {
        // E.g. declaredSize 4088 gives 4096, which is aligned; 4100 gives 4108, which is not.
        return  0 == (declaredSize+8) % 4096;
    }

    /**
     * Removes each channel block whose name matches. The padding block grown is the one met so far
     * in iteration order; otherwise the freed 8 + length bytes are subtracted from both sizes and
     * extraBytes, mirroring addChannel.
     */
    public void removeChannel(String channelName) throws UnsupportedEncodingException {
        Iterator<ChannelBlock> it = blocks.iterator();
        ChannelBlock paddingBlock = null;
        while (it.hasNext()) {
            ChannelBlock block = it.next();
            if (block.isPadding()) {
                paddingBlock = block;
            }

            if (block.id == ChannelBlock.CHANNEL_ID && channelName.equals(block.getChannelName())) {
                long decr = 8 + block.length;
                // Removing through the iterator keeps the LinkedList traversal valid and avoids
                // ConcurrentModificationException.
                it.remove();
                if (isPageAligned()) {
                    if (paddingBlock == null) {
                        throw new IllegalStateException("padding item not found");
                    }
                    paddingBlock.grow((int) decr);
                    paddingUsed = true;
                } else {
                    declaredSize -= decr;
                    trailingSize -= decr;
                    extraBytes -= decr;
                }
            }
        }
    }

    public long declaredSize;
    public long trailingSize;
    public LinkedList<ChannelBlock> blocks = new LinkedList<>();
    public byte[] trailer = new byte[16];
    /**
     * Bytes of appended channel file
     */
    public int extraBytes = 0;
    /**
     * Set when a change was absorbed by resizing the padding block, which alters block contents
     * while declaredSize stays the same.
     */
    public boolean paddingUsed = false;

    /**
     * Writes at the stream's current position; when the blocks fill declaredSize - 24 bytes, the
     * output is declaredSize + 8 bytes long, matching what the constructor consumed.
     */
    public void writeTo(FileOutputStream os) throws IOException {
        os.write(ByteUtils.longToBytes(declaredSize));
        for (ChannelBlock x : blocks) {
            x.writeTo(os);
        }
        os.write(ByteUtils.longToBytes(trailingSize));
        os.write(trailer);
    }

    public void writeTo(RandomAccessFile os) throws IOException {
        os.write(ByteUtils.longToBytes(declaredSize));
        for (ChannelBlock x : blocks) {
            x.writeTo(os);
        }
        os.write(ByteUtils.longToBytes(trailingSize));
        os.write(trailer);
    }
}
