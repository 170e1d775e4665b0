/*
 * Pulls one named file out of a skin archive, stored on disk or in the app's assets, into a
 * directory, and after each extraction asks CommonRes to pull the archive's font.ttf into the same
 * directory. When an AndroidManifest.xml entry is reached before a match, or no target name is
 * given, the whole archive is used instead. unzip then returns the archive's own path, while the
 * assets variant copies the asset into the external files directory through copyPluginFromAssets
 * and returns that copy's path. spliceSkinPath builds the external files paths used here and by
 * CommonRes.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class PluginFileUtils {
    private static final String ANDROID_MANIFEST = "AndroidManifest.xml";
    private static final int BUFFER_SIZE = 1024;


    /**
     * 解压皮肤包压缩文件中的目标文件到指定的目录（已存在的同名文件会先删除）
     * <p>
     * 若包含 manifest 或未指定目标文件名，直接返回压缩文件路径
     *
     * @param zipFilePath    .zip 压缩文件路径
     * @param entryFilePath  解压目标路径
     * @param targetFileName 要解压的文件名称
     * @return 返回对应的文件路径
     */
    public static String unzip(String zipFilePath, String entryFilePath, String targetFileName) {
        ZipInputStream zin = null;
        File targetFile;
        OutputStream out;
        try {
            // The result is null when no entry matches, when any exception occurs, or when the
            // archive has no entries.
            zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath), BUFFER_SIZE));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                PluginLogger.detail("unzip, name:" + name + ", size:" + entry.getSize());
                // This check runs on every entry before the name match. An empty targetFileName
                // therefore returns zipFilePath at the first entry, and a manifest entry returns
                // it unless a matching entry came earlier.
                if (name.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(targetFileName)) {  // 过滤掉 manifest
                    return zipFilePath;
                }
                // Matching is by suffix: a target of "skin.png" matches "res/skin.png" and also
                // "myskin.png". The file is written flat as entryFilePath/targetFileName, whatever
                // folder the entry sits in.
                if (!entry.isDirectory() && !TextUtils.isEmpty(name) && name.endsWith(targetFileName)) {  // 字节单位拷贝文件
                    targetFile = new File(entryFilePath, targetFileName);
                    if (targetFile.exists()) {
                        boolean b = targetFile.delete();
                        PluginLogger.detail("delete result: " + b);
                    }
                    byte[] b = new byte[BUFFER_SIZE];
                    int size = 0;
                    out = new FileOutputStream(targetFile);
                    // read yields -1 at the end of the current entry, so only the matched entry's
                    // bytes are copied.
                    while ((size = zin.read(out != null ? b : null, 0, BUFFER_SIZE)) > 0) {
                        if (out != null) {
                            out.write(b, 0, size);
                        }
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    // The font copy reopens the same archive on its own stream and returns true at
                    // once if a font is already loaded. Its result is only logged and does not
                    // change the returned path.
                    boolean loadFontResult = CommonRes.getInstance().copyFontFromFile(zipFilePath, entryFilePath);
                    PluginLogger.detail("loadFontResult : " + loadFontResult);

                    return targetFile.getAbsolutePath();
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // The archive stream is closed on every path, and a close failure is only printed.
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 拷贝并解压 assets 文件
     *
     * @param zipFilePath    .zip 压缩文件 [注意是文件路径]
     * @param entryFilePath  解压目标路径
     * @param targetFileName 要解压的文件夹或文件名称
     * @return 返回对应的文件路径
     */
    public static String unzipCopyFromAssets(Context context, String zipFilePath, String entryFilePath,
            String targetFileName) {
        // zipFilePath here is an asset name, not a filesystem path, and entryFilePath is the
        // output directory.
        ZipInputStream stream = null;
        File targetFile;
        OutputStream out;
        try {
            stream = new ZipInputStream(new BufferedInputStream(context.getAssets().open(zipFilePath)));
            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String name = entry.getName();
                PluginLogger.detail("unzip, name:" + name + ", size:" + entry.getSize());
                // Same rule as in unzip, but the fallback copies the whole asset out and returns
                // that copy's path.
                if (name.contains(ANDROID_MANIFEST) || TextUtils.isEmpty(targetFileName)) {  // 过滤掉 manifest
                    return copyPluginFromAssets(context, zipFilePath);
                }
                if (!entry.isDirectory() && !TextUtils.isEmpty(name) && name.endsWith(targetFileName)) {  // 字节单位拷贝文件
                    targetFile = new File(entryFilePath, targetFileName);
                    if (targetFile.exists()) {
                        boolean b = targetFile.delete();
                        PluginLogger.detail("delete result: " + b);
                    }
                    byte[] b = new byte[BUFFER_SIZE];
                    int size = 0;
                    out = new FileOutputStream(targetFile);
                    while ((size = stream.read(out != null ? b : null, 0, BUFFER_SIZE)) > 0) {
                        if (out != null) {
                            out.write(b, 0, size);
                        }
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                    // The asset name is passed as the font archive, so CommonRes reopens the same
                    // asset to look for font.ttf.
                    boolean loadFontResult = CommonRes.getInstance()
                            .copyFontFormAssets(context, entryFilePath, zipFilePath);
                    PluginLogger.detail("loadFontResult : " + loadFontResult);
                    return targetFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            PluginLogger.detail("unzipCopyFromAssets: " + e.getMessage());
            // A ZipException, raised when the asset cannot be read as a zip, falls back to a raw
            // copy of the asset. Any other exception ends at the null return below.
            if (e instanceof ZipException) {
                try {
                    return copyPluginFromAssets(context, zipFilePath);
                } catch (Exception e1) {
                    return null;
                }
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no entry matches, or after an exception that is not a ZipException.
        return null;
    }

    /**
     * 拷贝出 assets 皮肤压缩包到制定目录
     *
     * @param context       上下文
     * @param zipFilePath   压缩包 .zip
     * @return 拷贝后的皮肤包保存路径
     */
    public static String copyPluginFromAssets(Context context, String zipFilePath) {
        if (TextUtils.isEmpty(zipFilePath)) {
            return null;
        }
        // Only a file found at zipFilePath as a filesystem path is marked here, and it is deleted
        // when the JVM exits, not now.
        if (fileIsExists(zipFilePath)) {
            new File(zipFilePath).deleteOnExit();
        }
        // For example, "skin.zip" becomes "<external files dir>/skin.zip". A name such as
        // "skins/a.zip" keeps its subfolder, which must already exist, or the FileOutputStream
        // throws and null is returned.
        String targetPath = new File(spliceSkinPath(context, zipFilePath)).getAbsolutePath();
        File targetFile = new File(targetPath);
        // A stale copy is removed before writing; the delete result is ignored.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        InputStream myInput = null;
        OutputStream myOutput = null;
        try {
            myInput = context.getAssets().open(zipFilePath);
            myOutput = new FileOutputStream(targetPath);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, so the whole asset is copied in chunks of
            // up to 1024 bytes.
            while ((length = myInput.read(buffer)) != -1) {
                myOutput.write(buffer, 0, length);
            }
            return targetPath;
        } catch (IOException e) {
            // Any I/O failure while opening, reading or writing returns null after logging.
            PluginLogger.d("Skin pack copy failed, temporarily use the default skin");
            return null;
        } finally {
            // Output and input are closed separately, so a failure closing one still lets the
            // other close.
            if (myOutput != null) {
                try {
                    myOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (myInput != null) {
                try {
                    myInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断目标是否存在
     *
     * @param traget file path 文件路径
     * @return true：存在，false：不存在
     */
    public static boolean fileIsExists(String traget) {
        // A null path makes new File throw a NullPointerException, which is caught here and gives
        // false.
        boolean result = false;
        try {
            File file = new File(traget);
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }


    public static String spliceSkinPath(Context context, String fileName) {
        // Concatenating the File uses its path string; if getExternalFilesDir returns null, the
        // result starts with "null".
        return context.getExternalFilesDir(null) + File.separator + fileName;
    }

    public static String spliceSkinPath(Context context) {
        // Ends with a separator so that a file name can be appended. getAbsolutePath is called on
        // the directory, so a null directory throws a NullPointerException here.
        return context.getExternalFilesDir(null).getAbsolutePath() + File.separator;

    }
}
