/*
 * Parses, edits and writes back a length-framed list of typed blocks read from a file position.
 * The layout is an 8-byte size, then items each made of an 8-byte length, a 4-byte type and
 * length-4 data bytes, then a repeat of the size and a 16-byte tail. The constructor reads
 * everything into memory. addChannel and removeChannel change the item list and either keep the
 * two size fields in step or, when the block is aligned to 4096 bytes, resize the padding item
 * instead. writeTo emits the result in the same layout, and isModified tells callers whether
 * anything changed.
 */
package com.netease.hdpsv2.cps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

public class ChannelBlockList {

    /**
     * Counts every byte after this field itself: all items, the 8-byte trailer size and the
     * 16-byte tail.
     */
    public long totalSize;
    public LinkedList<ChannelBlockItem> items = new LinkedList<>();
    public long trailerSize;
    public byte[] tail = new byte[16];
    /**
     * Net change in block size in bytes from add and remove calls, positive when the block grew.
     */
    public int paddingLength = 0;
    public boolean paddingUsed = false;

    public ChannelBlockList(RandomAccessFile raf, long position) {
        try {
            raf.seek(position);
            totalSize = ByteUtils.readLong(raf);
            // Subtracting the trailer and tail leaves only the item bytes; each item then consumes
            // 8 + its length, because its length covers the type and data but not the length
            // field.
            long bytesToRead = this.totalSize - 8 - 16;
            while (bytesToRead > 0) {
                ChannelBlockItem t = new ChannelBlockItem(raf);
                bytesToRead -= 8 + t.length;
                items.add(t);
            }
            trailerSize = ByteUtils.readLong(raf);
            raf.readFully(tail);
            // An item run that overshoots the declared size ends the loop early and misplaces the
            // trailer read, which usually shows up here as a mismatch.
            if (totalSize != trailerSize) {
                throw new IllegalStateException("size1 != size2");
            }
        } catch (IOException e) {
            // A failed read propagates like a size mismatch, so no partly filled list is returned.
            throw new IllegalStateException("failed to read block list", e);
        }
    }

    public boolean hasMarkerBlock() {
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            if (block.isMarker()) {
                return true;
            }
        }
        return false;
    }

    public void addChannel(String cpsName) throws IOException {
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            if (block.isChannelName()) {
                throw new IllegalStateException("already has cps app channel block");
            }
        }
        // create new channel block.
        ChannelBlockItem newBlock = new ChannelBlockItem(cpsName);
        this.items.add(newBlock);
        // Example: name "abc" gives length 7 and 15 bytes on disk.
        long sizeOfThisItem = 8 + newBlock.length;
        // Checked before totalSize changes, so it tests the alignment of the block as it was read.
        if (needsPadding()) {
            ChannelBlockItem padding = findPaddingItem();
            if (padding == null) {
                throw new IllegalStateException("padding item not found");
            }
            // The padding gives up exactly the new item's bytes so the overall size stays on its
            // 4096 boundary; shrink throws if the padding data is not larger than that.
            padding.shrink((int) sizeOfThisItem);
            paddingUsed = true;
        } else {
            totalSize += sizeOfThisItem;
            trailerSize += sizeOfThisItem;
            // totalSize and trailerSize move together so the equality checked on read still holds
            // after writing.
            paddingLength += sizeOfThisItem;
        }
    }

    public String getChannel() throws UnsupportedEncodingException {
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            if (block.isChannelName()) {
                return block.getName();
            }
        }
        return null;
    }

    public ChannelBlockItem findPaddingItem() {
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            if (block.isPadding()) {
                return block;
            }
        }
        return null;
    }

    public boolean isModified() {
        // An add followed by a matching remove nets paddingLength to zero and counts as unmodified
        // unless padding was resized.
        return paddingUsed || (paddingLength != 0);
    }

    public boolean needsPadding() {
        // Adds the leading 8-byte size field to get the full block length; e.g. totalSize 4088
        // gives 4096, which is aligned, so padding is used.
        long expect = totalSize + 8;
        boolean needPadding = 0L == (expect % 4096);
        return needPadding;
    }

    /**
     * Removes every channel item whose name equals cpsName and adjusts sizes once per removal; a
     * null cpsName throws NullPointerException only when a channel item is reached.
     */
    public void removeChannel(String cpsName) throws UnsupportedEncodingException {
        ChannelBlockItem padding = null;
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            if (block.isPadding()) {
                // Only a padding item met earlier in the iteration is seen here, so the padding
                // must come before the removed channel item in list order.
                padding = block;
            }
            if (block.isChannelName() &&
                    cpsName.equals(block.getName())) {
                long sizeOfThisItem = 8 + block.length;
                iterator.remove();
                if (needsPadding()) {
                    if (padding == null) {
                        throw new IllegalStateException("padding item not found");
                    }
                    // The freed bytes go back to the padding as zeros, so the block length stays
                    // unchanged.
                    padding.extend((int) sizeOfThisItem);
                    paddingUsed = true;
                } else {
                    totalSize -= sizeOfThisItem;
                    trailerSize -= sizeOfThisItem;
                    paddingLength -= sizeOfThisItem;
                }
            }
        }
    }

    public void writeTo(FileOutputStream fos) throws IOException {
        // Writes the fields in the same order the constructor reads them, so the output can be
        // parsed back by this class.
        fos.write(ByteUtils.longToBytes(totalSize));
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            block.writeTo(fos);
        }
        fos.write(ByteUtils.longToBytes(trailerSize));
        fos.write(tail);
    }

    public void writeTo(RandomAccessFile raf) throws IOException {
        raf.write(ByteUtils.longToBytes(totalSize));
        Iterator<ChannelBlockItem> iterator = this.items.iterator();
        while (iterator.hasNext()) {
            ChannelBlockItem block = iterator.next();
            block.writeTo(raf);
        }
        raf.write(ByteUtils.longToBytes(trailerSize));
        raf.write(tail);
    }

    public static class ChannelBlockItem {
        /**
         * Covers the 4-byte type plus the data, not the 8-byte length field itself.
         */
        public long length;
        public int type;
        public byte[] data;

        /**
         * Type tags compared against the 4-byte value read after each length.
         */
        public static final int TYPE_PADDING = 1114793335;
        public static final int TYPE_CHANNEL = -15322781;
        public static final int TYPE_MARKER = 1896449818;

        public ChannelBlockItem(RandomAccessFile raf) throws IOException {
            length = ByteUtils.readLong(raf);
            // Rejects lengths too short to hold the type, too large for a Java array, or running
            // past the end of the file, before any array is allocated.
            if (length < 4 || length - 4 > Integer.MAX_VALUE
                    || length - 4 > raf.length() - raf.getFilePointer()) {
                throw new IOException("invalid block length: " + length);
            }
            type = ByteUtils.readInt(raf);
            data = new byte[(int) (length - 4)];
            raf.readFully(data);
        }

        public boolean isChannelName() {
            return TYPE_CHANNEL == type;
        }

        public String getName() throws UnsupportedEncodingException {
            String s = new String(data, "UTF-8");
            return s;
        }

        public boolean isPadding() {
            return TYPE_PADDING == type;
        }

        public boolean isMarker() {
            return TYPE_MARKER == type;
        }

        public void extend(int i) {
            int oldSize = data.length;

            int newSize = oldSize + i;
            byte[] newValue = new byte[newSize];
            System.arraycopy(data, 0, newValue, 0, oldSize);

            for (int j = oldSize; j != newSize; ++j) {
                newValue[j] = (byte) 0;
            }

            length += i;
            data = newValue;
        }

        public void shrink(int i) {
            int oldSize = data.length;

            int newSize = oldSize - i;
            // At least one data byte must remain; shrinking by the full data length or more
            // throws.
            if (newSize <= 0) {
                throw new IllegalStateException("IdValue cannot be reduce.");
            }
            byte[] newValue = new byte[newSize];
            System.arraycopy(data, 0, newValue, 0, newSize);

            length -= i;
            data = newValue;
        }

        public void writeTo(FileOutputStream fos) throws IOException {
            fos.write(ByteUtils.longToBytes(this.length));
            fos.write(ByteUtils.intToBytes(this.type));
            fos.write(this.data);
        }

        public void writeTo(RandomAccessFile raf) throws IOException {
            raf.write(ByteUtils.longToBytes(this.length));
            raf.write(ByteUtils.intToBytes(this.type));
            raf.write(this.data);
        }

        public ChannelBlockItem(String cpsName) throws IOException {
            if (cpsName == null || "".equals(cpsName)) {
                throw new IllegalStateException("null or empty channel name");
            }

            // Length counts UTF-8 bytes, not characters, so non-ASCII names take more than one
            // byte per character.
            length = 4 + cpsName.getBytes("UTF-8").length;
            type = TYPE_CHANNEL;
            data = cpsName.getBytes("UTF-8");
        }

        @Override
        public String toString() {
            // Decodes with the platform default charset, unlike getName, which decodes as UTF-8.
            return "0x" + Integer.toHexString(type) + "/" + length + "/" + (new String(data)) + "\n";
        }
    }
}
