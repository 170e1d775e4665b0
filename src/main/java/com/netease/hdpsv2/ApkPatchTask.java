/*
 * Rebuilds a new APK from an old APK and a patch archive: after checking inputs it limits the old
 * range to bytes before the old signing block, extracts the p1.diff entry beside the patch, runs
 * HPatchRunner on it and, on code 0, adds the p1.rest entry to the target. Returns -3 on a failed
 * check, -10 on any exception, else the runner's code.
 */
package com.netease.hdpsv2;

import com.netease.hdpsv2.tools.FileHelper;
import com.netease.hdpsv2.tools.HPatchRunner;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipFile;

public class ApkPatchTask extends PatchTask {

    /**
     * Parameter order is old, diff, new, while the superclass takes old, target, patch.
     */
    public ApkPatchTask(File oldFile, File diffFile, File newFile, List<String> extraArgs) {
        super(oldFile, newFile, diffFile);
        this.extraArgs = extraArgs;
    }

    @Override
    public boolean checkPrerequisites() {
        // File.length() is 0 for a missing file, so only a non-empty target is deleted.
        if (targetFile.length() > 0) {
            System.out.println("Warn: target file exist [" + targetFile + "], delete it first");
            if (!targetFile.delete()) {
                System.out.println("Error: target file exist [" + targetFile + "]");
                return false;
            }
        }
        return oldFile.length() > 0 && patchFile.length() > 0;
    }

    @Override
    public int execute() {
        if (!checkPrerequisites()) {
            return -3;
        }
        int code;
        try {
            long signingBlockOffset = findSigningBlockOffset(oldFile);

            if (extraArgs == null) {
                extraArgs = new LinkedList<>();
            }
            // An offset of 4096 yields -range-old-0-4096, which is added to the caller's list.
            extraArgs.add("-range-old-0-" + signingBlockOffset);

            ZipFile diffApk = new ZipFile(patchFile);
            File diffEntryFile = new File(patchFile.getParentFile(), DIFF_ENTRY_NAME);
            FileHelper.extractEntry(diffApk, DIFF_ENTRY_NAME, diffEntryFile);
            code = HPatchRunner.patchWithRange(null, oldFile, diffEntryFile, targetFile, extraArgs);
            diffEntryFile.delete();
            if (code == 0) {
                FileHelper.appendEntry(targetFile, diffApk, REST_ENTRY_NAME);
            }
            diffApk.close();
        } catch (Exception e) {
            e.printStackTrace();
            return -10;
        } finally {
            FileHelper.deleteTempDir();
        }
        return code;
    }

}
