/*
 * Base for patch tasks, holding the old, target and patch files plus optional extra arguments;
 * checkPrerequisites and execute are overridable defaults that succeed trivially.
 * findSigningBlockOffset reads an APK's end-of-central-directory record to find where the APK
 * Signing Block starts, or the central directory start when no block exists.
 */
package com.netease.hdpsv2;

import com.netease.hdpsv2.cps.ApkChannelTool;
import com.netease.hdpsv2.cps.ByteUtils;
import com.netease.hdpsv2.cps.ZipEndRecord;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.List;

public abstract class PatchTask {

    public static final String SIG_BLOCK_MAGIC = "APK Sig Block";
    public static final String DIFF_ENTRY_NAME = "p1.diff";
    public static final String REST_ENTRY_NAME = "p1.rest";


    public final File oldFile;
    public final File targetFile;
    public final File patchFile;
    public List<String> extraArgs;


    public PatchTask(File oldFile, File targetFile, File patchFile) {
        this.oldFile = oldFile;
        this.targetFile = targetFile;
        this.patchFile = patchFile;
    }

    public boolean checkPrerequisites() {
        return true;
    }

    public int getMode() {
        return 0;
    }

    public long findSigningBlockOffset(File apk) throws IOException {
        String comment = ApkChannelTool.readZipComment(apk);
        // 22 bytes is the fixed end-of-central-directory record size, plus the archive comment's
        // length.
        int len = 22 + (comment != null ? comment.length() : 0);
        try (RandomAccessFile raf = new RandomAccessFile(apk, "r")) {
            ZipEndRecord endRecord = new ZipEndRecord(raf, len);
            long signingBlockOffset;
            // The signing block ends with an 8-byte size and a 16-byte magic right before the
            // central directory.
            long offset = endRecord.getCentralDirOffset() - 16; //16 = signing block magic string size
            byte[] magic = new byte[16];
            raf.seek(offset);
            raf.readFully(magic);
            if (new String(magic, StandardCharsets.UTF_8).startsWith(SIG_BLOCK_MAGIC)) { //exists
                raf.seek(endRecord.getCentralDirOffset() - 24);
                long signBlockSize = ByteUtils.readLong(raf);
                // The size excludes its leading 8-byte copy, so with the directory at 10000 and
                // size 4096 the block starts at 5896.
                signingBlockOffset = endRecord.getCentralDirOffset() - signBlockSize - 8; //8 = signing block data size,not include
            } else {
                signingBlockOffset = endRecord.getCentralDirOffset();
            }
            return signingBlockOffset;
        }
    }

    public int execute() {
        return 0;
    }
}
