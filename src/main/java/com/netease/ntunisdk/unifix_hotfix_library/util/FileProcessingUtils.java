/*
 * Collects file helpers: path building, copying with optional progress callbacks, recursive
 * deletion, UTF-8 text and JSON reading and writing, and typed lookups in a JSONObject. The locked
 * methods take a ReentrantReadWriteLock per absolute path from the shared fileLocks map, so within
 * this process readers of one path share access and a writer is exclusive. They then delegate to
 * readStringFromFile, writeStringToFile or copyFileInternal, which take no lock and expect the
 * caller to hold the right one. Failures are reported as null, false or -1 rather than thrown, and
 * failed copies and stream writes delete the partly written output.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileProcessingUtils {
    public static final String LOG_TAG = "FIleProcessingUtils";

    /**
     * Keyed by File.getAbsolutePath(), which does not resolve symlinks or "..", so two spellings
     * of one file get different locks; entries are never removed.
     */
    public static final ConcurrentHashMap<String, ReadWriteLock>
            fileLocks = new ConcurrentHashMap<>();

    public static File buildFile(String... pathSegments) {
        return new File(buildPath(pathSegments));
    }

    /**
     * Every segment is followed by a separator, so ("a", "b") gives "a/b/" and no segments give
     * ""; buildFile relies on java.io.File dropping the trailing separator.
     */
    public static String buildPath(String... pathSegments) {
        StringBuilder builder = new StringBuilder();
        for (String pathSegment : pathSegments) {
            builder.append(pathSegment).append(File.separator);
        }
        return builder.toString();
    }

    /**
     * Joins the segments with the separator and no trailing one: ("a", "b") gives "a/b", so the
     * result can be compared with other paths.
     */
    public static String joinPath(String... pathSegments) {
        return TextUtils.join(File.separator, pathSegments);
    }

    /**
     * A value that is not a String, such as a number, makes this cast throw ClassCastException to
     * the caller; a missing key gives null.
     */
    public static String getStringValue(JSONObject jsonObject, String key) {
        return (String) getValueFromJson(jsonObject, key);
    }

    public static boolean copyFile(File srcFIle, File desFile) {
        return copyFileWithProgress(srcFIle, desFile, null);
    }

    public static boolean copyFileWithProgress(File srcFIle, File desFile,
                                               ElapsedCallback callback) {
        // A missing source gives false; a directory source passes this check but fails when opened
        // in copyFileInternal.
        if (null == desFile || null == srcFIle || !srcFIle.exists()) {
            return false;
        }
        LogUtil.i(LOG_TAG, "copyFile fileFrom: " + srcFIle.getAbsolutePath() + "  fileTo: " + desFile.getAbsolutePath());

        String srcPath = srcFIle.getAbsolutePath();
        String desPath = desFile.getAbsolutePath();

        if (srcPath.equals(desPath)) {
            ReadWriteLock lock = getFileLock(desFile);
            Lock writeLock = lock.writeLock();
            writeLock.lock();
            try {
                // Opening the destination for writing would empty the source, and the file
                // already holds its own content, so nothing is written.
                return srcFIle.isFile();
            } finally {
                writeLock.unlock();
            }
        }

        ReadWriteLock srcLock = getFileLock(srcFIle);
        ReadWriteLock desLock = getFileLock(desFile);

        Lock readLock = srcLock.readLock();
        Lock writeLock = desLock.writeLock();

        // 按路径顺序加锁，避免相互等待
        boolean srcFirst = srcPath.compareTo(desPath) < 0;
        Lock firstLock = srcFirst ? readLock : writeLock;
        Lock secondLock = (firstLock == readLock) ? writeLock : readLock;
        firstLock.lock();
        secondLock.lock();
        try {
            return copyFileInternal(srcFIle, desFile, callback);
        } finally {
            // Locks are released in the reverse of the order they were taken.
            secondLock.unlock();
            firstLock.unlock();
        }
    }

    /**
     * Takes no locks; an absent target counts as success, and the first child that cannot be
     * deleted stops the walk with false, leaving the remaining entries in place.
     */
    public static boolean deleteRecursively(File target) {
        if (target == null) {
            return false;
        }
        if (!target.exists()) {
            return true;
        }

        if (target.isDirectory()) {
            String[] children = target.list();
            // list() returns null on an I/O error; the children are then skipped and the final
            // delete fails if the directory is not empty.
            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursively(new File(target, child))) {
                        return false;
                    }
                }
            }
        }
        return target.delete();
    }

    public static ReadWriteLock getFileLock(File file) {
        String path = file.getAbsolutePath();
        // Two threads may both miss here and build a lock, but putIfAbsent keeps only one and the
        // loser adopts it, so every caller for a path shares the same lock.
        ReadWriteLock lock = fileLocks.get(path);
        if (lock == null) {
            lock = new ReentrantReadWriteLock();
            ReadWriteLock existing = fileLocks.putIfAbsent(path, lock);
            if (existing != null) {
                lock = existing;
            }
        }
        return lock;
    }

    public static boolean copyFileInternal(File srcFIle, File desFile,
                                           ElapsedCallback callback) {
        File parent = desFile.getParentFile();
        // The isDirectory re-check accepts a parent that another thread created between the exists
        // check and mkdirs; a path with no parent component, such as "x.txt", gives false.
        if (parent == null || (!parent.exists() && !parent.mkdirs() && !parent.isDirectory())) {
            return false;
        }

        boolean success = false;
        try {
            try (FileInputStream fileInputStream = new FileInputStream(srcFIle);
                 FileOutputStream fileOutputStream = new FileOutputStream(desFile)) {
                // Copies in 8 KB chunks; the callback receives each chunk's byte count, not a
                // running total, and its exceptions are swallowed so they cannot abort the copy.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fileInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                    if (callback != null) {
                        try {
                            callback.onElapsed(len);
                        } catch (Throwable callbackError) {
                            if (LogUtil.isDebug) {
                                callbackError.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Reached only after both streams have closed, so an error while closing also counts
            // as failure.
            success = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.e(LOG_TAG, "copyFile Throwable : " + throwable.getMessage());
        }
        // The destination was truncated when opened, so after a failed copy no destination file
        // remains even if one existed before.
        if (!success && desFile.exists() && !desFile.delete()) {
            LogUtil.e(LOG_TAG, "copyFile failed to delete partial file: "
                    + desFile.getAbsolutePath());
        }
        return success;
    }

    public static String readStringLocked(File fileSrc) {
        if (fileSrc == null) {
            return null;
        }

        ReadWriteLock lock = getFileLock(fileSrc);
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            return readStringFromFile(fileSrc);
        } finally {
            readLock.unlock();
        }
    }

    public static String readStringFromFile(File fileSrc) {
        String str = null;
        // A missing file or a null argument gives null, while an existing empty file gives "".
        if (fileSrc != null && fileSrc.exists()) {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                try (FileInputStream fileIn = new FileInputStream(fileSrc);
                     InputStreamReader inputStreamReader = new InputStreamReader(fileIn,
                             StandardCharsets.UTF_8);
                     BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    String s;
                    // readLine drops line terminators, so a file holding "a\nb" comes back as
                    // "ab".
                    while ((s = bufferedReader.readLine()) != null) {
                        stringBuilder.append(s);
                    }
                }
                // If reading fails partway, str stays null and the lines already read are
                // discarded.
                str = stringBuilder.toString();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                LogUtil.e(LOG_TAG, "readStrFromFile Throwable: " + throwable.getMessage());
            }
        }
        return str;
    }

    public static JSONObject readJsonObject(File file) {
        LogUtil.i(LOG_TAG, "readJSONObjectFile");
        if (file == null) {
            return null;
        }

        ReadWriteLock lock = getFileLock(file);
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            String content = readStringFromFile(file);
            // An empty file, a read failure and malformed JSON all give null, so callers cannot
            // tell them apart.
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            try {
                return new JSONObject(content);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            readLock.unlock();
        }
    }

    public static JSONArray readJsonArray(File file) {
        if (file == null) {
            return null;
        }

        ReadWriteLock lock = getFileLock(file);
        Lock readLock = lock.readLock();
        readLock.lock();
        try {
            String content = readStringFromFile(file);
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            try {
                return new JSONArray(content);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            readLock.unlock();
        }
    }

    public static boolean writeStream(File fileTo, InputStream inputStream) {
        if (fileTo == null || inputStream == null) {
            return false;
        }

        ReadWriteLock lock = getFileLock(fileTo);
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        boolean success = false;
        try {
            // 写入完成后同时关闭传入的输入流
            try (InputStream source = inputStream;
                 FileOutputStream fileOutputStream = new FileOutputStream(fileTo)) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = source.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
            }
            success = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogUtil.e(LOG_TAG, "writeStream Throwable: " + throwable.getMessage());
        } finally {
            // Runs before the write lock is released, so a reader using the locks never sees the
            // partial file.
            if (!success && fileTo.exists() && !fileTo.delete()) {
                LogUtil.e(LOG_TAG, "writeStream failed to delete partial file: "
                        + fileTo.getAbsolutePath());
            }
            writeLock.unlock();
        }
        return success;
    }

    public static boolean writeStringLocked(File dataFile, String writeStr) {
        LogUtil.i(LOG_TAG, "writeString");
        // An empty string is rejected, so an empty file cannot be written through this method.
        if (TextUtils.isEmpty(writeStr)) {
            return false;
        }

        if (dataFile == null) {
            return false;
        }

        ReadWriteLock lock = getFileLock(dataFile);
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            return writeStringToFile(dataFile, writeStr);
        } finally {
            writeLock.unlock();
        }
    }

    public static boolean writeStringToFile(File dataFile, String writeStr) {
        // Opening the FileOutputStream truncates any existing file and creates no parent
        // directories; a missing parent makes the open fail and the method return false.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                new FileOutputStream(dataFile), StandardCharsets.UTF_8)) {
            outputStreamWriter.write(writeStr);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, "writeString: " + e.getMessage());
            return false;
        }
    }

    public static Boolean getBooleanValue(JSONObject jsonObject, String key) {
        return (Boolean) getValueFromJson(jsonObject, key);
    }

    /**
     * Returns -1 for a null object or a missing key, which cannot be told apart from a stored -1;
     * a non-Integer value such as a Long throws ClassCastException.
     */
    public static int getIntValue(JSONObject jsonObject, String key) {
        Object value = getValueFromJson(jsonObject, key);
        if (value == null) {
            return -1;
        }
        return (Integer) value;
    }

    public static boolean writeJsonObject(File fileTo, JSONObject json) {
        if (fileTo == null || json == null) {
            return false;
        }

        ReadWriteLock lock = getFileLock(fileTo);
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            return writeStringToFile(fileTo, json.toString());
        } finally {
            writeLock.unlock();
        }
    }

    public static Object getValueFromJson(JSONObject jsonObject, String key) {
        LogUtil.i(LOG_TAG, "getStringValueFromJson");
        if (jsonObject == null) {
            return null;
        }
        // A key that is absent, or whose lookup throws, gives null.
        if (jsonObject.has(key)) {
            try {
                return jsonObject.get(key);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                LogUtil.e(LOG_TAG, "getStringValueFromJson Throwable: "
                        + throwable.getMessage());
            }
        }
        return null;
    }
}
