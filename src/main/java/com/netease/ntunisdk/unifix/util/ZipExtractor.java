/*
 * Walks a zip's entries in order and copies each file entry into destDir under the last part of
 * its path. It stops with false at the first bad name or error.
 */
package com.netease.ntunisdk.unifix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips an archive into one flat directory: each file entry lands directly under destDir by its
 * own name, its folders dropped. Directory entries are skipped.
 */
public class ZipExtractor {
    public static final String TAG = "ZipExtractor";

    /** perFile hears each file written. False on any I/O error or an entry without a usable name. */
    public static boolean extractFlat(File zip, File destDir, TaskCallback perFile) {
        // A missing zip, or a destDir that is absent and cannot be created, returns false before
        // the archive is opened.
        if (zip == null || !zip.exists() || destDir == null || (!destDir.exists() && !destDir.mkdirs())) {
            return false;
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            byte[] buffer = new byte[8192];
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last part of the entry's path is kept: "lib/x/a.so" becomes "a.so". Two
                // entries with the same last part write the same file, and the later one wins.
                String name = new File(entry.getName()).getName();
                // A bad name ends the whole extraction with false. Files already written stay in
                // destDir.
                if (name.isEmpty() || "..".equals(name) || ".".equals(name)) {
                    return false;
                }
                try (InputStream in = zipFile.getInputStream(entry);
                     OutputStream out = new FileOutputStream(new File(destDir, name))) {
                    // read returns -1 at the end of the entry, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // perFile runs once per written file, only after that file's streams are closed.
                if (perFile != null) {
                    perFile.onComplete();
                }
            }
            return true;
        } catch (Throwable t) {
            UniFixLog.error(TAG, "extractFlat " + zip + " -> " + t);
            return false;
        }
    }
}
