/*
 * Helpers for the fix flow's local files: writing text and JSON info files, recursive deletion
 * with an optional name whitelist, MD5 hashing of files and streams with progress messages, and
 * quiet closing of resources. writeInfoEntry reads an info file as JSON, sets one key and rewrites
 * it through createFile. createFile in turn calls addBackupFlagToConfig and then writeToFile.
 * checkMd5 goes through getFileMd5WithProgress, computeFileMd5 and computeStreamMd5. The only
 * shared state is the public mutable HEX_DIGITS table, which toMd5Hex indexes by nibble.
 */
package com.netease.ntunisdk.unifix.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.ExceptionLogger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class FileUtil {
    public static final String TAG = "HandlerFileUtil";

    /**
     * Index i holds the lowercase hex character for nibble value i, so values 0 to 15 map to '0'
     * through 'f'.
     */
    public static char[] HEX_DIGITS = new char[] {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * 为unifixApkConfig.info备份一份allow_unifix字段
     */
    public static String addBackupFlagToConfig(String fileName, String content) {
        // Only the file named unifixApkConfig.info is changed; if the content is not valid JSON
        // the exception is swallowed and the content is returned unchanged.
        try {
            if ("unifixApkConfig.info".equals(fileName)) {
                JSONObject jsonObject = new JSONObject(content);
                // optInt yields 0 when allow_unifix is missing or not numeric, so
                // {"allow_unifix":1} gains "allow_unifix_backup":1 and {} gains
                // "allow_unifix_backup":0.
                jsonObject.put("allow_unifix_backup", jsonObject.optInt("allow_unifix"));
                return jsonObject.toString();
            }
        } catch (Exception e) {

        }

        return content;
    }

    /**
     * 创建某个文件，并向该文件写入内容
     *
     * @param filePath
     * @param fileName
     * @param content
     * @param isAppend
     * @param isDelete
     */
    public static void createFile(String filePath, String fileName, String content, boolean isAppend, boolean isDelete) {
        UniFixLog.info(TAG, "createFile");
        try {
            // Missing parent directories are created first, so new File(filePath, fileName) can be
            // created even when filePath does not exist yet.
            File dirFlag = new File(filePath);
            if (!dirFlag.exists()) {
                dirFlag.mkdirs();
            }
            File saveFile = new File(filePath, fileName);
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }

            // Every file write passes through addBackupFlagToConfig, so a config file written this
            // way always carries the backup field when its content parses as JSON.
            writeToFile(saveFile, addBackupFlagToConfig(fileName, content), isAppend, isDelete);
        } catch (IOException e) {
            UniFixLog.error(TAG, "createFile IOException : " + e.getMessage());
        }
    }

    /**
     * 文件是否可读
     */
    public static final boolean isReadableFile(File file) {
        // A zero-length file counts as unreadable, so callers treat an empty file the same as a
        // missing one.
        return file != null && file.exists() && file.canRead()
                && file.isFile() && file.length() > 0;
    }

    /**
     * 递归删除
     *
     * @return true, 文件存在；否则，文件不存在
     */
    public static final boolean deleteRecursive(File tmpFolder) {
        // Returns true whenever the path existed on entry, even if some deletions failed and were
        // only scheduled for exit.
        if (tmpFolder != null && tmpFolder.exists()) {
            if (tmpFolder.isFile()) {
                deleteFileSafely(tmpFolder);
            } else if (tmpFolder.isDirectory()) {
                File files[] = tmpFolder.listFiles();
                // listFiles returns null on an I/O error; the directory and its contents are then
                // left in place, but the method still returns true.
                if (files != null) {
                    for (File file : files) {
                        FileUtil.deleteRecursive(file);
                    }
                    // Children are removed before their directory, because a non-empty directory
                    // cannot be deleted.
                    deleteFileSafely(tmpFolder);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * 递归删除
     *
     * @param excludeList 文件白名单
     * @return true, 文件存在；否则，文件不存在
     */
    public static final boolean deleteRecursiveExcept(File tmpFolder, List<String> excludeList) {
        if (tmpFolder != null && tmpFolder.exists()) {
            if (tmpFolder.isFile()) {
                // excludeList must be non-null; matching uses the bare name, not the path, so a
                // whitelisted name is kept at any depth.
                if (!excludeList.contains(tmpFolder.getName())) {
                    deleteFileSafely(tmpFolder);
                }
            } else if (tmpFolder.isDirectory() && !excludeList.contains(tmpFolder.getName())) {
                // A directory whose name is in excludeList is skipped together with its whole
                // subtree.
                File files[] = tmpFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        FileUtil.deleteRecursiveExcept(file, excludeList);
                    }
                    // If any whitelisted child survived, this delete fails and the directory is
                    // scheduled for deletion on exit instead.
                    deleteFileSafely(tmpFolder);
                }
            }
            return true;
        }

        return false;
    }

    public static final boolean deletePath(String path) {
        if (path == null) {
            return false;
        }
        File fileToDelete = new File(path);
        return deleteRecursive(fileToDelete);
    }

    public static final boolean deletePathExcept(String path, List<String> excludeList) {
        if (path == null) {
            return false;
        }

        // With an empty whitelist the plain recursive delete is used; the list must still be
        // non-null because size() is called on it.
        if (excludeList.size() > 0) {
            File fileToDelete = new File(path);
            return deleteRecursiveExcept(fileToDelete, excludeList);
        } else {
            return deletePath(path);
        }
    }

    /**
     * 删除文件，删除失败时在退出时删除
     */
    public static final boolean deleteFileSafely(File fileToDelete) {

        // Null is treated as already deleted, and so is a path that does not exist, because ret
        // stays true.
        if (fileToDelete == null) {
            return true;
        }

        boolean ret = true;
        if (fileToDelete.exists()) {
            UniFixLog.info(TAG,
                            "safeDeleteFile, try to delete path: " + fileToDelete.getPath());
            ret = fileToDelete.delete();
            if (!ret) {
                UniFixLog.error(TAG,
                                "Failed to delete file, try to delete when exit. path: "
                                                + fileToDelete.getPath());
                // On failure the file is queued for deletion when the JVM exits, but false is
                // still returned to the caller.
                fileToDelete.deleteOnExit();
            }
        }
        return ret;
    }

    public static String toMd5Hex(byte[] bytes) {
        try {
            // Returns null if the digest is unavailable; a null array also lands in the catch and
            // yields null.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] byteArray = md.digest();
            int length = byteArray.length;
            char[] chars = new char[length * 2];
            int k = 0;
            for (int i = 0; i < length; i++) {
                byte byte0 = byteArray[i];
                // The byte is sign-extended to int, so >>> 4 is masked with 0xf to keep the high
                // nibble: byte 0xAB (-85) gives 'a' then 'b'.
                chars[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                chars[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            return new String(chars);
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressLint("NewApi")
    public static void closeQuietly(Object block) {

        // Null is ignored, and any exception thrown by close is swallowed in each branch.
        if (block == null) {
            return;
        }

        // Closeable is tested before AutoCloseable, so only objects that implement AutoCloseable
        // alone reach ResourceCloser.close2.
        if (block instanceof Closeable) {
            try {
                ((Closeable) block).close();
            } catch (Throwable e) {

            }
        } else if (block instanceof AutoCloseable) {
            try {
                ResourceCloser.close2((AutoCloseable) block);
            } catch (Throwable e) {

            }
        } else if (block instanceof ZipFile) {
            try {
                ((ZipFile) block).close();
            } catch (Throwable e) {

            }
        } else {
            // Objects that cannot be closed make the method throw instead of returning silently.
            throw new IllegalArgumentException("obj: " + block + " cannot be closed.");
        }
    }

    /**
     * Returns the lowercase 32-character MD5 hex of the stream's remaining bytes, or null on a
     * null stream or any error; the stream itself is not closed here.
     */
    public static final String computeStreamMd5(InputStream is, Handler handler, int type, long size) {
        if (is == null) {
            return null;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(is);

            MessageDigest messagedigest = MessageDigest.getInstance("MD5");

            StringBuilder sb = new StringBuilder(32);

            // len counts each read as a full 100 KB buffer, whatever the actual read size.
            byte[] buffer = new byte[102400];
            int readed = 0;
            int len = 0;
            while ((readed = bis.read(buffer)) != -1) {
                messagedigest.update(buffer, 0, readed);

                // 每超过一次阈值上报一次进度，然后重新计数
                if (len * 200 > size) {
                    // A progress message fires when 200 times the counted bytes exceed size; for
                    // size 1,000,000 the second read sees 102400*200 = 20,480,000 > size and sends
                    // 20, then the count restarts.
                    HttpUtils.sendHandlerMessage(handler, type,
                                    len * 200 / (int) size);
                    len = 0;
                    continue;
                }
                // After a report the continue skips this add, so the read that triggered the
                // report is not counted toward the next one.
                len += 102400;
            }

            byte[] bytes = messagedigest.digest();

            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, which
                // keeps zero padding: 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16)
                                .substring(1));
            }

            return sb.toString();
        } catch (Exception ex) {

        }
        return null;
    }

    public static String computeFileMd5(File file, Handler handler, int type, int pro) {
        if (file == null) {
            return null;
        }
        String md5 = null;

        FileInputStream in = null;
        // A missing file gives null rather than an exception; the pro argument is passed on but
        // not used in the hashing.
        if (file.exists()) {
            try {
                in = new FileInputStream(file);
                md5 = FileUtil.computeStreamMd5(in, handler, type,
                                file.length());
            } catch (Exception ex) {
            } finally {
                // The stream is closed here because computeStreamMd5 leaves it open.
                FileUtil.closeQuietly(in);
            }
        }
        return md5;
    }

    public static String getFileMd5(String filePath) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        // A null handler with type 0 is passed for the plain hash.
        return computeFileMd5(file, null, 0, 0);
    }

    public static String getFileMd5WithProgress(String filePath, Handler handler, int type, int pro) {
        if (filePath == null) {
            return null;
        }
        File file = new File(filePath);
        return computeFileMd5(file, handler, type, pro);
    }

    /**
     * 校验文件md5
     *
     * @param md5      md5
     * @param filePath 文件路径
     */
    public static boolean checkMd5(String md5, String filePath, Handler handler, int type, int pro) {
        UniFixLog.info(TAG, "matchMd5 md5 | filePath" + md5 + " | " + filePath);
        // The comparison is case-sensitive against the lowercase hex digest, so an uppercase
        // expected md5 never matches; a null input or a missing file gives false.
        if (md5 != null && filePath != null
                        && md5.equals(FileUtil.getFileMd5WithProgress(filePath, handler, type, pro))) {
            return true;
        }
        return false;
    }

    /**
     * 向文件写入内容
     */
    public static void writeToFile(File writeInfoFile, String content, boolean isApend, boolean isDelete) {
        // The whole content is logged before writing.
        UniFixLog.info(TAG, "writeFile content : " + content);
        FileWriter writer = null;
        try {
            // When isDelete is true the one-argument FileWriter truncates the file and isApend is
            // ignored; createFile(..., true, true) therefore overwrites.
            if (false == isDelete) {
                writer = new FileWriter(writeInfoFile, isApend);
            } else {
                writer = new FileWriter(writeInfoFile);
            }

            writer.write(content);
        } catch (IOException e) {
            UniFixLog.info(TAG, "createApkConfigInfoFile IOException : " + e.toString());
        } finally {
            try {
                if (writer != null) {
                    // The writer is closed in finally so the file handle is released even when
                    // write throws; a write error is only logged, not rethrown.
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //write unifix application info to file
    public static void writeApplicationInfo(String rootPath, String key, Object value) {
        UniFixLog.info(TAG, "writeUnifixApplicationInfo");
        // unifixApplication.info holds one JSON object, updated one key per call through
        // writeInfoEntry.
        writeInfoEntry(rootPath, "unifixApplication.info", key, value);
    }


    public static void writeInfoEntry(String rootPath, String fileName, String key, Object value) {
        UniFixLog.info(TAG, "writeUnifixOtherInfo");
        // An empty or null root path is logged and nothing is written.
        if (TextUtils.isEmpty(rootPath)) {
            UniFixLog.error(TAG, "writeUnifixOtherInfo: file directory is null");
            return;
        }
        try {

            JSONObject jsonObject;
            // A missing file starts from an empty JSON object; an existing one is read and parsed
            // so earlier keys are kept.
            File rootDir = new File(rootPath, fileName);
            if (!rootDir.exists()) {
                jsonObject = new JSONObject();
            } else {
                String contents = VerifyInfoUtils.readFileText(rootPath + File.separator + fileName);
                jsonObject = new JSONObject(contents);
            }
            // putOpt skips the put when key or value is null, leaving the existing entry
            // unchanged.
            jsonObject.putOpt(key, value);
            // The merged JSON is written back with overwrite semantics, so the file always holds
            // one object, never appended copies.
            createFile(rootPath, fileName, jsonObject.toString(), true, true);
        } catch (Exception e) {
            // Parse or read failures are logged, and the file is left as it was.
            ExceptionLogger.logException(e, new StringBuilder("writeUnifixOtherInfo Exception : "), TAG);
        }
    }

    //write unifix other info to file
    public static void writeOtherInfo(String rootPath, String key, Object value) {
        UniFixLog.info(TAG, "writeUnifixOtherInfo");
        // Same read-merge-rewrite as writeApplicationInfo, but on unifixOther.info.
        writeInfoEntry(rootPath, "unifixOther.info", key, value);
    }
}
