/*
 * Adds, removes and reads a channel name in an APK from the command line without re-signing it.
 * runCommand checks the arguments and calls processApk or readChannel. Both locate the ZIP end
 * record through readZipComment and findEndOfCentralDir, check for the APK signing block magic
 * just before the central directory, and ask ChannelBlockList whether it holds a marker block.
 * With a marker, the channel is edited inside that block (rewriteV2*), which shifts the central
 * directory and its offset in the end record; otherwise it goes into the ZIP comment (rewriteV1*).
 * The InPlace variants rewrite the input file, while the Copy variants write a renamed file into
 * an output folder.
 */
package com.netease.hdpsv2.cps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 增加、删除、读取渠道号
 *
 */
public class ApkChannelTool {

    public static final String USAGE_TEXT =
              "command usage:\n\t"
            + "java -jar cpstool.jar -add [channel-name] [input-apk-file-path] [output-dir]\n\t"
            + "java -jar cpstool.jar -add2origin [channel-name] [input-apk-file-path]\n\t"
            + "java -jar cpstool.jar -remove [channel-name] [input-apk-file-path] [output-dir]\n\t"
            + "java -jar cpstool.jar -remove2origin [channel-name] [input-apk-file-path]\n\t"
            + "java -jar cpstool.jar -get [input-apk-file-path]";

    /**
     * Chunk size for every copy loop below, 2 MiB (2,097,152 bytes); each rewrite method allocates
     * one buffer of this size.
     */
    public static final int BUFFER_SIZE = 0x200000;

    public static final String SIG_BLOCK_MAGIC = "APK Sig Block";

    /**
     * Text that identifies a channel comment: readChannelName searches the comment for it, and
     * rewriteV1Copy puts it into output names. The static block may replace it.
     */
    public static String channelMark = "NETEASE";

    static {
        // Loads the mark from the mark.txt resource beside this class in one read of at most 64
        // bytes, decoded with the platform default charset. It is copied into
        // ZipEndRecord.DEFAULT_MARK so the written and searched marks agree. A missing resource
        // (null stream) or an empty file throws and is ignored, which leaves "NETEASE" in both.
        try {
            InputStream ism = ApkChannelTool.class.getResourceAsStream("mark.txt");
            byte[] mark = new byte[64];
            int markLen = ism.read(mark);
            ZipEndRecord.DEFAULT_MARK = channelMark = new String(mark, 0, markLen);
        } catch (Exception ignored) {
        }

        System.out.println("mark:" + channelMark);
    }

    /**
     * @param add       true 添加渠道, false 删除渠道
     * @param process   true 在原目录生成, false 在指定目录生成
     */
    public static void processApk(File apk, File dir, String channelName, boolean add, boolean process)
            throws IOException {

        // The comment is read first because the end record's length depends on it; a null comment
        // means only the fixed 22-byte record.
        String comment = readZipComment(apk);
        RandomAccessFile rand = new RandomAccessFile(apk, "r");

        // The end record is 22 fixed bytes plus the comment and must be the last bytes of the
        // file. The comment's size is its UTF-8 byte count.
        int zipEndRecordSize = comment != null ? 22 + comment.getBytes("UTF-8").length : 22 ;
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);

        // the v2 signing block ends with its magic right before the central directory
        long sigMagicOffset = zipEndRecord.getCentralDirOffset() - 16;
        byte[] sigMagic = new byte[16];
        rand.seek(sigMagicOffset);
        rand.readFully(sigMagic);

        // Only the first 13 of the 16 magic bytes are compared.
        boolean isV2 = new String(sigMagic, "UTF-8").startsWith(SIG_BLOCK_MAGIC);

        if (isV2) {
            // The 8 bytes before the magic hold the block size, which counts everything after the
            // block's leading 8-byte size field, so the block starts size + 8 bytes before the
            // central directory. For example, a central directory at 100000 and a size of 4088
            // give a start of 95904.
            rand.seek(zipEndRecord.getCentralDirOffset() - 24);
            long sigBlockSize = ByteUtils.readLong(rand);
            long sigBlockStart = zipEndRecord.getCentralDirOffset() - sigBlockSize - 8;

            ChannelBlockList channelBlockList = new ChannelBlockList(rand, sigBlockStart);
            // A signing block without a marker block still falls back to the comment-based path.
            isV2 = channelBlockList.hasMarkerBlock();
        }

        // Closed before dispatch because each rewrite method reopens the file, some in read-write
        // mode.
        rand.close();

        if (isV2) {
            System.out.println("v2");
            if (process) {
                rewriteV2InPlace(apk, channelName, add, comment);
            } else {
                rewriteV2Copy(apk, dir, channelName, add, comment);
            }
        } else {
            System.out.println("v1");
            if (process) {
                rewriteV1InPlace(apk, channelName, add, comment);
            } else {
                rewriteV1Copy(apk, dir, channelName, add, comment);
            }
        }
    }

    /**
     * Writes a copy of the APK whose end record comment is replaced by the channel layout (add) or
     * emptied (remove); every byte before the end record is unchanged. Adding needs an empty
     * comment and removing needs a non-empty one; otherwise IllegalStateException is thrown before
     * any file is opened.
     */
    public static void rewriteV1Copy(File apk, File dir, String channelName, boolean add, String comment) throws IOException {
        if (hasText(comment) && add) {
            throw new IllegalStateException("comment already exist");
        }

        if (!hasText(comment) && !add) {
            throw new IllegalStateException("comment not exist");
        }

        String outFilename;
        String apkName = apk.getName();
        if (add) {
            // For example, "game.apk" with channel "xy" becomes "game-NETEASE-xy.apk", and
            // removing gives "game_removed.apk". A name without ".apk" is kept as it is before
            // ".apk" is appended.
            outFilename = apkName.replace(".apk", "-" + channelMark + "-" + channelName) + ".apk";
        } else {
            outFilename = apkName.replace(".apk", "_removed") + ".apk";
        }

        File dstApk = new File(dir, outFilename);

        RandomAccessFile rand = new RandomAccessFile(apk, "r");
        int zipEndRecordSize = 22;
        if (comment != null) {
           zipEndRecordSize = 22 + comment.getBytes("UTF-8").length ;
        }
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);
        if (add) {
            zipEndRecord.setComment(channelName);
        } else {
            zipEndRecord.clearComment();
        }

        FileOutputStream output = new FileOutputStream(dstApk);
        rand.seek(0);
        // Copies everything up to the old end record and then writes the rebuilt record, so the
        // central directory offset needs no shift.
        long totalSize = rand.length()  - zipEndRecordSize;
        byte[] buffer = new byte[BUFFER_SIZE];
        do {
            int size = (int) (totalSize > BUFFER_SIZE ? BUFFER_SIZE : totalSize);
            rand.read(buffer, 0, size);
            output.write(buffer, 0, size);
            totalSize -= size;
        } while (totalSize > 0);
        zipEndRecord.writeTo(output);

        output.flush();
        output.close();
        rand.close();
    }

    /**
     * Has the same preconditions as rewriteV1Copy but overwrites the end record in the input file
     * itself.
     */
    public static void rewriteV1InPlace(File apk, String channelName, boolean add, String comment) throws IOException {
        if (hasText(comment) && add) {
            throw new IllegalStateException("comment already exist");
        }

        if (!hasText(comment) && !add) {
            throw new IllegalStateException("comment not exist");
        }

        RandomAccessFile rand = new RandomAccessFile(apk, "rw");
        int zipEndRecordSize = 22;
        if (comment != null) {
            zipEndRecordSize = 22 + comment.getBytes("UTF-8").length;
        }
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);
        if (add) {
            zipEndRecord.setComment(channelName);
        } else {
            zipEndRecord.clearComment();
        }

        // Writing from the old record's start extends the file when adding (22 bytes become 150).
        // When removing, the shorter record leaves stale comment bytes after it, so the file is
        // cut at the write position.
        rand.seek(rand.length() - zipEndRecordSize);
        zipEndRecord.writeToFile(rand);

        if (!add) {
            rand.setLength(rand.getFilePointer());
        }

        rand.close();
    }

    /**
     * Writes a copy in four parts: the bytes before the signing block, the edited
     * ChannelBlockList, the original central directory, and the end record with its central
     * directory offset moved by paddingLength. Throws IllegalStateException when the add or remove
     * call leaves ChannelBlockList unmodified.
     */
    public static void rewriteV2Copy(File apk, File dir, String channelName, boolean add, String comment) throws IOException {
        String outFilename;
        String apkName = apk.getName();
        if (add) {
            // Unlike the v1 copy, the name omits the mark: "game.apk" with "xy" becomes
            // "game-xy.apk".
            outFilename = apkName.replace(".apk", "-" + channelName) + ".apk";
        } else {
            outFilename = apkName.replace(".apk", "_removed") + ".apk";
        }

        File dstApk = new File(dir, outFilename);

        RandomAccessFile rand = new RandomAccessFile(apk, "r");

        int zipEndRecordSize = 22;
        if (comment != null) {
            zipEndRecordSize = 22 + comment.getBytes("UTF-8").length;
        }
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);
        // Kept apart because the end record's offset is shifted below, but the central directory
        // must still be read from its old position.
        long centralDirOffset = zipEndRecord.getCentralDirOffset();

        rand.seek(zipEndRecord.getCentralDirOffset() - 24);
        long sigBlockSize = ByteUtils.readLong(rand);
        long sigBlockStart = zipEndRecord.getCentralDirOffset() - sigBlockSize - 8;

        ChannelBlockList channelBlockList = new ChannelBlockList(rand, sigBlockStart);

        if (add) {
            channelBlockList.addChannel(channelName);
        } else {
            channelBlockList.removeChannel(channelName);
        }

        if (!channelBlockList.isModified()) {
            throw new IllegalStateException(add ? "add channel error" : "remove channel error");
        }

        // paddingLength serves as the change in the signing block's size: here it shifts the
        // central directory offset, and in rewriteV2InPlace it also changes the file length.
        zipEndRecord.shiftCentralDirOffset(channelBlockList.paddingLength);
        FileOutputStream outputToApk = new FileOutputStream(dstApk);
        rand.seek(0);
        byte[] buffer = new byte[BUFFER_SIZE];

        do {
            // sigBlockStart doubles as the count of bytes still to copy and is used up by this
            // loop.
            int size = (int) (sigBlockStart > BUFFER_SIZE ? BUFFER_SIZE : sigBlockStart);
            rand.read(buffer, 0, size);
            outputToApk.write(buffer, 0, size);
            sigBlockStart -= size;
        } while (sigBlockStart > 0);

        channelBlockList.writeTo(outputToApk);

        rand.seek(centralDirOffset);

        // Copies only the central directory, from its old offset up to the end record.
        long totalSize = (int) (rand.length() - zipEndRecordSize - centralDirOffset);
        do {
            int size = (int) (totalSize > BUFFER_SIZE ? BUFFER_SIZE : totalSize);
            rand.read(buffer, 0, size);
            outputToApk.write(buffer, 0, size);
            totalSize -= size;
        } while (totalSize > 0);

        zipEndRecord.writeTo(outputToApk);

        outputToApk.flush();
        outputToApk.close();

        rand.close();
    }

    /**
     * Edits the signing block inside the input file and moves the central directory by
     * paddingLength without a temporary copy. Unlike the v1 methods it does not check the comment;
     * a failed edit shows up as an unmodified ChannelBlockList.
     */
    public static void rewriteV2InPlace(File apk, String channelName, boolean add, String comment) throws IOException {
        RandomAccessFile rand = new RandomAccessFile(apk, "rw");

        int zipEndRecordSize = 22;
        if (comment != null) {
            zipEndRecordSize = 22 + comment.getBytes("UTF-8").length;
        }
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);

        long centralDirOffset = zipEndRecord.getCentralDirOffset();

        rand.seek(zipEndRecord.getCentralDirOffset() - 24);
        long sigBlockSize = ByteUtils.readLong(rand);
        long sigBlockStart = zipEndRecord.getCentralDirOffset() - sigBlockSize - 8;

        ChannelBlockList channelBlockList = new ChannelBlockList(rand, sigBlockStart);

        if (add) {
            channelBlockList.addChannel(channelName);
        } else {
            channelBlockList.removeChannel(channelName);
        }

        if (!channelBlockList.isModified()) {
            throw new IllegalStateException(add ? "add channel error" : "remove channel error");
        }

        zipEndRecord.shiftCentralDirOffset(channelBlockList.paddingLength);

        long fileLength = rand.length();
        long newFileLength = rand.length() + channelBlockList.paddingLength;

        byte[] buffer = new byte[BUFFER_SIZE];
        // Removing moves data toward the start, so the new block is written first and the central
        // directory is copied front to back; each chunk is read before the write position reaches
        // it.
        if (!add) {
            rand.seek(sigBlockStart);
            channelBlockList.writeTo(rand);

            long destOffset = centralDirOffset + channelBlockList.paddingLength;
            long totalSize = fileLength - centralDirOffset;
            int sizeRead = zipEndRecordSize;

            // totalSize starts as the central directory plus the end record. The first pass
            // subtracts the end record's size and later passes subtract the chunk just moved, so
            // only the central directory is copied here.
            while (true) {
                totalSize -= sizeRead;
                if (totalSize <= 0) break;
                int size = (int) (totalSize < BUFFER_SIZE ? totalSize : BUFFER_SIZE);

                rand.seek(centralDirOffset);
                sizeRead = rand.read(buffer, 0, size);
                if (sizeRead != size) throw new IllegalStateException(sizeRead + "!=" + size);

                rand.seek(destOffset);
                rand.write(buffer, 0, sizeRead);

                centralDirOffset += sizeRead;
                destOffset += sizeRead;
            }
            // The end record goes right after the last moved chunk, and setLength then drops the
            // leftover bytes of the old tail.
            zipEndRecord.writeToFile(rand);
            rand.setLength(newFileLength);
        } else {
            // Adding moves data toward the end, so the copy runs back to front to avoid
            // overwriting unread bytes. Despite the names, destOffset is the old end record's
            // start and srcOffset the new one's. The rebuilt record is written first, at
            // newFileLength - zipEndRecordSize, which lies past all unread data.
            long destOffset = fileLength - zipEndRecordSize;
            long totalSize = (fileLength - destOffset);
            long srcOffset = newFileLength - totalSize;
            rand.seek(srcOffset);
            zipEndRecord.writeToFile(rand);

            // totalSize is now the central directory length. Each pass reads the last uncopied
            // chunk at destOffset and writes it at srcOffset, and both move down by size.
            totalSize = fileLength - centralDirOffset - totalSize;
            while (totalSize > 0) {
                int size = (int) (totalSize < BUFFER_SIZE ? totalSize : BUFFER_SIZE);
                totalSize -= size;
                destOffset -= size;
                rand.seek(destOffset);
                int sizeRead = rand.read(buffer, 0, size);
                if (sizeRead != size) throw new IllegalStateException(sizeRead + "!=" + size);

                srcOffset -= size;
                rand.seek(srcOffset);
                rand.write(buffer, 0, sizeRead);
            }

            // The block is written last because it can extend into the old central directory area,
            // which has to be moved first.
            rand.seek(sigBlockStart);
            channelBlockList.writeTo(rand);
        }
        rand.close();
    }

    /**
     * Detects the layout as processApk does, then reads the channel from the marker block, or else
     * from the ZIP comment and META-INF/appchannel through readChannelName. Prints "v1" or "v2" as
     * a side effect and may return null.
     */
    public static String readChannel(File apk) throws IOException {

        String comment = readZipComment(apk);
        RandomAccessFile rand = new RandomAccessFile(apk, "r");
        int zipEndRecordSize = 22;
        if(comment != null) {
            zipEndRecordSize = 22 + comment.getBytes("UTF-8").length;
        }
        ZipEndRecord zipEndRecord = new ZipEndRecord(rand, zipEndRecordSize);

        long sigMagicOffset = zipEndRecord.getCentralDirOffset() - 16;
        byte[] sigMagic = new byte[16];
        rand.seek(sigMagicOffset);
        rand.readFully(sigMagic);
        boolean isV2 = new String(sigMagic, "utf-8").startsWith(SIG_BLOCK_MAGIC);
        ChannelBlockList channelBlockList = null;
        if (isV2) {
            rand.seek(zipEndRecord.getCentralDirOffset() - 24);
            long sigBlockSize = ByteUtils.readLong(rand);
            long sigBlockStart = zipEndRecord.getCentralDirOffset() - sigBlockSize - 8;
            channelBlockList = new ChannelBlockList(rand, sigBlockStart);
            isV2 = channelBlockList.hasMarkerBlock();
        }

        String channelName = null;
        if (isV2 && channelBlockList != null) {
            System.out.println("v2");
            channelName = channelBlockList.getChannel();
        } else {
            System.out.println("v1");
            channelName = readChannelName(apk, comment);
        }
        rand.close();
        return channelName;
    }

    /**
     * Parses the channel from the comment layout written by ZipEndRecord.setComment, where the 2
     * bytes just before the mark give the length of the zero padding after the name. If that
     * yields nothing, it returns the first trimmed line of META-INF/appchannel, or null.
     */
    public static String readChannelName(File apk, String comment) throws IOException {
        String channelName = null;

        if (!isEmpty(comment) && comment.contains(channelMark)) {
            // The layout counts bytes, so it is read from the comment's UTF-8 bytes, one char each.
            String bytes = new String(comment.getBytes("UTF-8"), "ISO-8859-1");
            int markOffset = bytes.indexOf(channelMark);
            int offset = markOffset - 2;
            int endOffset = bytes.indexOf(channelMark) + channelMark.length();
            // Worked example with "NETEASE" and the name "abc": the mark sits at comment index
            // 121, so offset is 119, endOffset 128, value 114 and start 2. The name is then bytes
            // 2 to 5, that is "abc".
            if (offset > 0) {
                byte[] lengthBytes = bytes.substring(offset, markOffset).getBytes("ISO-8859-1");
                short value = ByteUtils.readShort(lengthBytes[0], lengthBytes[1]);
                if (value >= 0) {
                    // The name always begins 126 bytes before the mark's end, so a payload
                    // prepended by setCommentWithPayload does not shift it.
                    int start = endOffset - 126;
                    if (start + value < offset) {
                        channelName = new String(bytes.substring(start, offset - value).getBytes("ISO-8859-1"), "UTF-8");
                    }
                }
            }
        }

        // A comment that exists but yields no name is reported, and the entry fallback still runs.
        if(isEmpty(channelName) && !isEmpty(comment)) {
            System.out.println("invalid zip comment: " + comment);
        }

        if (!isEmpty(channelName)) {
            return channelName;
        }

        // 从apk中读取
        ZipFile zipfile = new ZipFile(apk);
        ZipEntry ze = zipfile.getEntry("META-INF/appchannel");
        // Entries with size 0 or an unknown size (-1) are skipped.
        if(null != ze && 0 < ze.getSize()){
            BufferedReader reader = null;
            try {
                reader = new BufferedReader((new InputStreamReader(zipfile.getInputStream(ze), "UTF-8")));
                channelName = reader.readLine().trim();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        zipfile.close();
        return channelName;

    }

    /**
     * Returns the file offset of the end-of-central-directory signature, scanning backward in
     * windows of up to 1024 bytes. Within a window the last match wins, since the loop does not
     * stop at the first one. Returns -1 when no window holds the signature; a file under 1024
     * bytes is scanned as one window from offset 0.
     */
    public static long findEndOfCentralDir(File apk) throws IOException {
        RandomAccessFile rand = new RandomAccessFile(apk, "r");
        byte[] endOfLocalHeaderSignature = new byte[] { 0x50, 0x4b, 0x5, 0x6};

        long totalSize = apk.length();

        int maxReadCount = 1024;
        maxReadCount = (int) Math.min(maxReadCount, totalSize);
        byte[] headerBytes = new byte[maxReadCount];
        long start = totalSize - headerBytes.length;
        long off = -1;

        do {
            rand.seek(start);
            rand.readFully(headerBytes);

            boolean search = false;
            for (int i = 0; i != headerBytes.length-4; ++i) {
                boolean found = true;
                for(int j = 0; j < 4; ++j){
                    if(headerBytes[i+j] != endOfLocalHeaderSignature[j]){
                        found = false;
                        break;
                    }
                }

                if (found) {
                    search = true;
                    off = start + (long) i;
                }
            }

            // Stops once a window held a match or the start of the file has been scanned.
            if (search || 0 == start) {
                break;
            }

            // overlap the previous block by 3 bytes so a signature crossing the block boundary is not missed
            start = start - headerBytes.length + 3;

            if (start < 0) {
                start = 0;
            }
        } while (start >= 0);

        rand.close();
        return off;
    }

    /**
     * Reads the 2-byte comment length at offset 20 of the end record and decodes that many
     * following bytes as UTF-8; returns null for a zero length.
     */
    public static String readZipComment(File apk) throws IOException {
        long offset = findEndOfCentralDir(apk);
        RandomAccessFile rand = new RandomAccessFile(apk, "r");
        rand.seek(20 + offset);
        byte[] bytes = new byte[2];
        rand.readFully(bytes);
        short commentLength = ByteUtils.readShort(bytes[0], bytes[1]);
        String comment = null;
        if (commentLength > 0) {
            byte[] commentBytes = new byte[commentLength];
            rand.seek(offset + 22);
            rand.readFully(commentBytes);
            comment = new String(commentBytes, "UTF-8");
        }
        rand.close();
        return comment;
    }

    public static boolean hasText(String str) {
        return !isEmpty(str);
    }

    public static boolean isEmpty(String str) {
        return (str == null || str.length() <= 0);
    }

    public static void main(String[] args) {
        runCommand(args);
    }

    /**
     * Checks the arguments and dispatches. "-get" needs exactly the APK path; the other commands
     * need a channel name and an APK path, and "-add"/"-remove" also need an output folder, which
     * is created with a single mkdir if missing. Commands match case-insensitively. Argument
     * errors print the usage or a message and return, and exceptions from the work are printed,
     * not rethrown.
     */
    public static void runCommand(String[] args) {
        if (args == null || 2 > args.length) {
            System.err.println(USAGE_TEXT);
            return;
        }

        String cmdType = args[0];
        boolean process = false;
        boolean add = false;

        boolean readonly = "-get".equalsIgnoreCase(cmdType);

        if (!"-add".equalsIgnoreCase(cmdType)
                && !"-remove".equalsIgnoreCase(cmdType)
                && !"-get".equalsIgnoreCase(cmdType)
                && !"-add2origin".equalsIgnoreCase(cmdType)
                && !"-remove2origin".equalsIgnoreCase(cmdType)) {
            System.err.println(USAGE_TEXT);
            return;
        }

        long starttime = System.currentTimeMillis();
        if(readonly) {
            if (2 != args.length) {
                System.err.println(USAGE_TEXT);
                return;
            }

            String inputApk = args[1];
            File apkTarget = new File(inputApk);

            try {
                String result = readChannel(apkTarget);
                System.out.println(result);
                System.out.println("consume: " + (System.currentTimeMillis() - starttime) + "ms");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {
            if (3 > args.length) {
                System.err.println(USAGE_TEXT);
                return;
            }
        }

        // The "2origin" forms edit the input APK in place.
        if (cmdType.equalsIgnoreCase("-add2origin") || cmdType.equalsIgnoreCase("-remove2origin")) {
            process = true;
        }

        if (cmdType.equalsIgnoreCase("-add") || cmdType.equalsIgnoreCase("-add2origin")) {
            add = true;
        }

        String channelName = args[1];

        if (isEmpty(channelName)) {
            System.err.println("invalid channel-name");
            return;
        }

        String inputApk = args[2];

        // -add and -remove also need the output dir
        if (!process && 4 > args.length) {
            System.err.println(USAGE_TEXT);
            return;
        }

        String outputDir = process ? null : args[3];

        // An output path ending in ".apk" is rejected as not a folder.
        if (null != outputDir && outputDir.endsWith(".apk")) {
            System.err.println("output-dir must be a folder, not an apk file");
            return;
        }

        File apkTarget = new File(inputApk);
        File outputFolder = process ? null : new File(outputDir);

        if (!apkTarget.exists() || apkTarget.isDirectory()) {
            System.err.println("invalid input-apk");
            return;
        }

        if (null != outputFolder && !outputFolder.exists() && !outputFolder.mkdir()) {
            System.err.println(outputFolder.getPath() + " not exist");
            return;
        }


        try {
            processApk(apkTarget, outputFolder, channelName, add, process);
            System.out.println("consume: " + (System.currentTimeMillis() - starttime) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
