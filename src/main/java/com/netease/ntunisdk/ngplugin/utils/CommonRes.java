/*
 * Extracts a font entry from a zip archive, read either from the app's assets or from a file on
 * disk, into a given directory as plugin_font.ttf, and records success in a flag held by one
 * lazily created shared instance. Both copy entry points return true at once while that flag is
 * set, so the font is written again only after resetFontState clears the flag. resetFontState also
 * deletes the copy kept under the external files directory.
 */
package com.netease.ntunisdk.ngplugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CommonRes {
    private static final int BUFFER_SIZE = 1024;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile CommonRes instance;
    /**
     * Set to true by copyFont only after a font file has been fully written; the methods here read
     * and write it through the synchronized accessors.
     */
    public boolean isLoadFont = false;
    private static final String FONT_FILE_NAME = "font.ttf";
    private static final String PLUGIN_FONT_FILE_NAME = "plugin_font.ttf";
    public static final String ANDROID_MANIFEST = "AndroidManifest.xml";

    public static CommonRes getInstance() {
        if (instance == null) {
            // The lock is taken on TextCache.class, and the second null check inside it stops two
            // threads that both saw null from each creating an instance.
            synchronized (TextCache.class) {
                if (instance == null) {
                    instance = new CommonRes();
                }
            }
        }
        return instance;
    }

    /**
     * assetFileName names an asset that is read as a zip archive, and path is the output
     * directory; any exception while opening or reading yields false, and the stream is closed on
     * every path.
     */
    public boolean copyFontFormAssets(Context context, String path, String assetFileName) {
        if (isLoadFont()) {
            return true;
        }
        ZipInputStream is = null;
        try {
            InputStream in = context.getAssets().open(assetFileName);
            is = new ZipInputStream(new BufferedInputStream(in));
            return copyFont(is, path);
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Same flow for an archive on disk: a null or empty filePath returns false before anything is
     * opened, and savePath is the output directory.
     */
    public boolean copyFontFromFile(String filePath, String savePath) {
        if (isLoadFont()) {
            return true;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        ZipInputStream is = null;
        try {
            is = new ZipInputStream(new BufferedInputStream(new FileInputStream(filePath), BUFFER_SIZE));
            return copyFont(is, savePath);
        } catch (Exception e) {
            return false;
        } finally {
            closeQuietly(is);
        }
    }

    public void resetFontState(Context context) {
        // The flag is cleared before the null check, so even with a null context the next copy
        // call runs extraction again.
        setLoadFont(false);
        if (context == null) {
            return;
        }
        try {
            // Only the copy under the external files directory is removed, not one written into
            // any other directory passed to the copy methods.
            File f = new File(PluginFileUtils.spliceSkinPath(context, PLUGIN_FONT_FILE_NAME));
            if (f.exists()) {
                boolean deleteResult = f.delete();
                PluginLogger.detail("reset font state, delete plugin font result: " + deleteResult);
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers always get a cleared flag.
            PluginLogger.logStackTrace(e);
        }
    }

    /**
     * 拷贝字体文件。
     *
     * @param zin  输入流
     * @param path 输出路径
     * @return 字体是否加载成功
     * @throws IOException IO异常
     */
    private boolean copyFont(ZipInputStream zin, String path) throws IOException {
        // Entries are scanned in archive order. An entry whose name contains AndroidManifest.xml
        // ends the scan with false; otherwise the first non-directory entry ending in font.ttf is
        // written to path/plugin_font.ttf, the flag is set and true is returned. Both
        // "fonts/font.ttf" and "plugin_font.ttf" match that suffix. With no match the result is
        // false and the flag is left unchanged.
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            String name = entry.getName();
            PluginLogger.detail("unzip, name:" + name + ", size:" + entry.getSize());
            if (name.contains(ANDROID_MANIFEST)) {  // 过滤掉 manifest
                return false;
            }
            if (!entry.isDirectory() && !TextUtils.isEmpty(name) && name.endsWith(
                    FONT_FILE_NAME)) {  // 字节单位拷贝文件
                File fileName = new File(path, PLUGIN_FONT_FILE_NAME);
                // Any earlier copy is removed first; the delete result is only logged.
                if (fileName.exists()) {
                    boolean b = fileName.delete();
                    PluginLogger.detail("delete result: " + b);
                }
                byte[] fontBuffer = new byte[BUFFER_SIZE];
                int size = 0;
                OutputStream fontOut = new FileOutputStream(fileName);
                // The zip stream returns bytes of the current entry only and -1 at its end, so the
                // loop stops at the end of the font entry.
                while ((size = zin.read(fontOut != null ? fontBuffer : null, 0, BUFFER_SIZE)) > 0) {
                    if (fontOut != null) {
                        fontOut.write(fontBuffer, 0, size);
                    }
                }
                if (fontOut != null) {
                    fontOut.flush();
                    fontOut.close();
                }
                // The flag is set only after the output has been flushed and closed.
                setLoadFont(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Close errors are printed rather than thrown, so the finally blocks never replace a method's
     * return value.
     */
    private void closeQuietly(ZipInputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized boolean isLoadFont() {
        return isLoadFont;
    }

    public synchronized void setLoadFont(boolean loadFont) {
        isLoadFont = loadFont;
    }
}
