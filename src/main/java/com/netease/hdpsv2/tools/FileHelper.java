/*
 * File and process helpers that copy zip entries to files or append them to another file, add
 * whole files or file tails as zip entries, build nested directories, delete a temporary directory
 * held in a static field, and choose a platform-specific executable path. Every copy loop moves
 * data through the static SharedBuffer array.
 */
package com.netease.hdpsv2.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileHelper {

    public static final String PROGRAM_NAME = "HDiffPatch";

    public static void makeExecutable(String path) throws IOException, InterruptedException {
        // The exit status returned by waitFor is discarded, so a failed chmod is not reported.
        String cmd = "chmod 777 " +path;
        Process pr = Runtime.getRuntime().exec(cmd);
        pr.waitFor();
    }

    /**
     * deleteTempDir clears this back to null after removing the directory.
     */
    public static File tempDir;

    public static void deleteTempDir() {
        if (tempDir != null) {
            // Only entries directly inside are removed, and the results of delete are not checked.
            for (File f : tempDir.listFiles()) {
                f.delete();
            }
            tempDir.delete();
            tempDir = null;
        }
    }

    public static void extractEntry(ZipFile zipFile, String s, File fileToWrite) throws IOException{
        // Creates parent directories first so the FileOutputStream can open the target.
        FileHelper.makeDirs(fileToWrite.getParentFile());
        ZipEntry zipEntry = zipFile.getEntry(s);
        InputStream in = zipFile.getInputStream(zipEntry);
        FileOutputStream out = new FileOutputStream(fileToWrite);
        int len = 0;
        // The loop stops when read returns -1 at the end of the entry.
        while ((len = in.read(SharedBuffer.BUFFER)) > 0) {
            out.write(SharedBuffer.BUFFER, 0, len);
        }
        out.flush();
        out.close();
        in.close();
    }

    public static File getExecutableDir() throws URISyntaxException, IOException, InterruptedException {
        return null;
    }

    public static void appendEntry(File incrementFile, ZipFile baseApk, String apkName) throws IOException{
        // Append mode writes the entry's bytes after whatever the file already holds.
        FileOutputStream fos = new FileOutputStream(incrementFile, true);

        ZipEntry zipEntry = baseApk.getEntry(apkName);

        InputStream in = baseApk.getInputStream(zipEntry);
        int len = 0;
        while ((len = in.read(SharedBuffer.BUFFER)) > 0) {
            fos.write(SharedBuffer.BUFFER, 0, len);
        }
        fos.flush();
        in.close();
        fos.close();
    }

    public static File findExecutable() throws URISyntaxException, IOException, InterruptedException {
        return null;
    }

    public static File getExecutableFile(String execMode) throws URISyntaxException, IOException, InterruptedException {
        return null;
    }

    public static String getPlatformExecutable(String execMode) {
        String platform = "";
        final String os = System.getProperty("os.name");

        System.out.println(os);
        // Example: execMode "x" gives windows64\x.exe on Windows and linux64/x elsewhere.
        if (os.startsWith("Windows")) {
            platform = "windows64" + File.separator + execMode + ".exe";
        } else {
            platform = "linux64" + File.separator + execMode;
        }


        System.out.println(platform);
        return platform;
    }

    public static void makeDirs(File file) {
        if (file == null || "".equals(file.getPath())) {
            return;
        }
        // Recurses up to the first existing ancestor, then creates directories top down on the way
        // back; the results of mkdir are not checked.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            makeDirs(parent);
        }
        file.mkdir();
    }

    public static void addFileToZip(ZipOutputStream zos, File file) throws IOException{
        // Only the bare file name is used, so two files with the same name from different
        // directories give duplicate entries, which ZipOutputStream rejects with a ZipException.
        ZipEntry ze = new ZipEntry(file.getName());
        zos.putNextEntry(ze);
        FileInputStream in = new FileInputStream(file);
        int len;
        while ((len = in.read(SharedBuffer.BUFFER)) > 0) {
            zos.write(SharedBuffer.BUFFER, 0, len);
        }
        in.close();
        zos.closeEntry();
    }

    public static void addFileRangeToZip(ZipOutputStream zos, String entryName, File sourceFile, long offset) throws IOException {
        ZipEntry ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);

        RandomAccessFile in = new RandomAccessFile(sourceFile, "r");
        // Copies from offset to the end of the file; an offset at or past the end gives an empty
        // entry.
        in.seek(offset);
        int len;
        while ((len = in.read(SharedBuffer.BUFFER)) > 0) {
            zos.write(SharedBuffer.BUFFER, 0, len);
        }
        in.close();
        zos.closeEntry();
    }
}
