/*
 * Writes a zip through a .tmp file that is renamed into place only once every entry has been
 * written, so the final name never points at a partial archive.
 */
package com.netease.androidcrashhandler.zip;

import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Zips files of one report folder. */
public class ZipCore {
    final String mTargetDir;

    public ZipCore(String targetDir) {
        mTargetDir = targetDir;
    }

    /** Writes the named files of the folder and an info entry into zipFile; false on failure. */
    boolean zip(List<String> names, String infoName, String info, File zipFile) {
        File tmp = new File(zipFile.getPath() + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            byte[] buf = new byte[8192];
            for (String name : names) {
                File file = new File(mTargetDir, name);
                // Names whose file has gone, or is a folder, are skipped rather than failing the
                // zip.
                if (!file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
            // The info entry always goes last; if a folder file has the same name, ZipOutputStream
            // rejects the duplicate entry and the whole zip fails.
            out.putNextEntry(new ZipEntry(infoName));
            out.write(info.getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        } catch (Exception e) {
            LogUtils.e("trace", "ZipCore [zip] " + zipFile + ": " + e);
            tmp.delete();
            return false;
        }
        // Also false when the rename fails.
        return tmp.renameTo(zipFile);
    }
}
