/*
 * Holds the ZIP end-of-central-directory record read from the end of a file, lets callers replace
 * or clear its comment and shift the central directory offset, and writes the record back. The
 * caller must pass the record's exact size (22 plus the comment length) so the copy starts at its
 * signature. The offset lives in centralDirOffset and is copied into bytes 16 to 19 only by
 * updateCentralDirOffset, which both write methods call first, so shifts made before writing are
 * kept.
 */
package com.netease.hdpsv2.cps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

public class ZipEndRecord {
    /**
     * Mark placed at the end of each channel comment; ApkChannelTool's static block may replace
     * it, and its length decides where the padding-length field and the mark go.
     */
    public static String DEFAULT_MARK = "NETEASE";

    /**
     * The whole record, not only the comment: 22 fixed bytes followed by the comment bytes.
     */
    public byte[] commentBytes;

    public int centralDirOffset;

    /**
     * Any exception is only printed, which can leave commentBytes unread or partly read and
     * centralDirOffset at 0.
     */
    public ZipEndRecord(RandomAccessFile rand, int offset) {
        try {
            rand.seek(rand.length() - offset);
            commentBytes = new byte[offset];
            rand.readFully(commentBytes);
            centralDirOffset = ByteUtils.readIntAt(commentBytes, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a 150-byte record. The first 20 bytes are kept and the comment length is 128; the
     * comment holds a short 126, the name, zero padding, a short of 117 minus the name's byte
     * count, and the mark ending at byte 149. With "NETEASE" and a 3-byte name, the name fills
     * 24-26, zeros fill 27-140, 114 sits at 141 and the mark at 143-149.
     */
    public void setComment(String comment) throws UnsupportedEncodingException {
        byte[] newLocalBtyes = new byte[150];
        System.arraycopy(commentBytes, 0, newLocalBtyes, 0, 20);
        ByteUtils.writeShort((short) 128, newLocalBtyes, 20);
        ByteUtils.writeShort((short) 126, newLocalBtyes, 22);
        byte[] bytesComment = comment.getBytes("UTF-8");
        System.arraycopy(bytesComment, 0, newLocalBtyes, 24, bytesComment.length);

        for (int i = 24 + bytesComment.length; i != 148 - DEFAULT_MARK.length(); ++i) {
            newLocalBtyes[i] = 0;
        }
        ByteUtils.writeShort((short) (117 - bytesComment.length), newLocalBtyes, 148 - DEFAULT_MARK.length());
        System.arraycopy(DEFAULT_MARK.getBytes("UTF-8"), 0, newLocalBtyes, 150 - DEFAULT_MARK.length(), DEFAULT_MARK.length());
        this.commentBytes = newLocalBtyes;
    }

    /**
     * Builds the same 128 comment bytes as setComment, then puts the payload in front of them. For
     * example, a 10-byte payload yields a 160-byte record with comment length 138, the payload at
     * 22-31 and the channel bytes after it.
     */
    public void setCommentWithPayload(String comment, String payload) throws UnsupportedEncodingException {
        byte[] newLocalBtyes = new byte[150];
        System.arraycopy(commentBytes, 0, newLocalBtyes, 0, 20);
        ByteUtils.writeShort((short) 128, newLocalBtyes, 20);
        ByteUtils.writeShort((short) 126, newLocalBtyes, 22);
        byte[] bytesComment = comment.getBytes("UTF-8");
        System.arraycopy(bytesComment, 0, newLocalBtyes, 24, bytesComment.length);




        for (int i = 24 + bytesComment.length; i != 148 - DEFAULT_MARK.length(); ++i) {
            newLocalBtyes[i] = 0;
        }
        ByteUtils.writeShort((short) (117 - bytesComment.length), newLocalBtyes, 148 - DEFAULT_MARK.length());
        System.arraycopy(DEFAULT_MARK.getBytes("UTF-8"), 0, newLocalBtyes, 150 - DEFAULT_MARK.length(), DEFAULT_MARK.length());
        this.commentBytes = newLocalBtyes;


        byte[] bytesPayload = payload.getBytes("UTF-8");
        short length =(short) bytesPayload.length;

        short payloadLength = (short)(length + 128);
        newLocalBtyes = new byte[payloadLength + 22];
        System.arraycopy(commentBytes, 0, newLocalBtyes , 0, 20);
        ByteUtils.writeShort(payloadLength, newLocalBtyes, 20);
        System.arraycopy(bytesPayload, 0, newLocalBtyes, 22, length);
        System.arraycopy(commentBytes, 22, newLocalBtyes, 22 + length, 128);
        this.commentBytes = newLocalBtyes;
    }

    public byte[] getCommentBytes() {
        return commentBytes;
    }

    /**
     * Masks to an unsigned value so offsets of 2 GiB or more read correctly: a stored 0x80000000
     * gives 2147483648.
     */
    public long getCentralDirOffset() {
        return centralDirOffset & 0xffffffffL;
    }

    public void shiftCentralDirOffset(int shift) {
        centralDirOffset += shift;
    }

    /**
     * Keeps the first 20 bytes and sets the comment length to 0, giving a bare 22-byte record.
     */
    public void clearComment() {
        byte[] newLocalBtyes = new byte[22];
        System.arraycopy(commentBytes, 0, newLocalBtyes, 0, 20);
        newLocalBtyes[21] = 0;
        newLocalBtyes[20] = 0;
        this.commentBytes = newLocalBtyes;
    }

    public void writeTo(FileOutputStream output) throws IOException {
        updateCentralDirOffset();
        output.write(commentBytes);
    }

    public void writeToFile(RandomAccessFile rand) throws IOException {
        updateCentralDirOffset();
        rand.write(commentBytes);
    }

    public void updateCentralDirOffset() {
        ByteUtils.writeInt(centralDirOffset, commentBytes, 16);
    }

}
