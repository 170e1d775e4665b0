/*
 * Works with zip archives. It picks one native ABI from an APK and extracts only that ABI's .so
 * files, reporting progress, and it unzips whole archives and clears directories. Both extractors
 * check each output path with isInsideDir before writing, so no entry is written outside the
 * target directory. Extraction writes through saveStreamToFile. After extracting, extractAbiLibs
 * records the extracted library count through FileUtil.writeOtherInfo.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.StringBuilders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    public static final String TAG = "UnZipFile";

    /**
     * toFilePath must contain '/', and the part before the last one is created as a directory.
     * I/O errors are thrown; other errors are only logged. The input stream is left open for the
     * caller.
     */
    public static void saveStreamToFile(String toFilePath, InputStream stream) throws IOException {
        OutputStream outputstream = null;
        try {
            // The parent is taken up to the last '/', so "out/lib/arm64-v8a/libx.so" creates
            // "out/lib/arm64-v8a".
            File tofile = new File(toFilePath.substring(0, toFilePath.lastIndexOf("/")));
            if (!tofile.exists()) {
                tofile.mkdirs();
            }
            File file = new File(toFilePath.substring(0, toFilePath.lastIndexOf("/")), toFilePath.substring(toFilePath.lastIndexOf("/") + 1));
            if (!file.exists()) {
                file.createNewFile();
            }
            outputstream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 (or 0).
            for (int temp = 0; (temp = stream.read(buffer)) > 0; ) {
                outputstream.write(buffer, 0, temp);
            }
        } catch (Exception e) {
            UniFixLog.error(TAG, "createFile Exception: " + e.getMessage());
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        } finally {
            if (null != outputstream) {
                outputstream.close();
            }
        }
    }

    /**
     * Deletes files at every depth but leaves the subdirectories themselves in place.
     */
    public static boolean clearDirectoryContents(String path) {
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {// 判断是否存在
            return false;
        }

        // True only if at least one subdirectory was found at this level; a directory holding only
        // files returns false even though they were deleted.
        boolean result = false;
        String[] tempFileArr = dir.list();
        for (int i = 0; i < tempFileArr.length; i++) {
            File temp = null;
            // Avoids a doubled separator when the path already ends with one.
            if (path.endsWith(File.separator)) {
                temp = new File(StringBuilders.newBuilder(path).append(tempFileArr[i]).toString());
            } else {
                temp = new File(path + File.separator + tempFileArr[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // Recursion builds the child path with '/', while the check above uses
                // File.separator.
                clearDirectoryContents(path + "/" + tempFileArr[i]);// 先删除文件夹里面的文件
                result = true;
            }
        }
        return result;
    }

    /**
     * 清空文件夹内容
     *
     * @param path 文件夹路径
     */
    public static void clearDirectory(String path) {
        clearDirectoryContents(path);
    }

    /**
     * Returns 2 when outputDir is null and 0 after extraction; a failing zip open or an entry
     * outside outputDir throws IOException.
     */
    public static int extractAbiLibs(Context context, String apkPath, String outputDir, Handler handler) throws IOException {
        UniFixLog.debug(TAG, "splitApkFile filePath : " + apkPath);
        if (null == outputDir) {
            return 2;
        }

        String abi = "";
        ZipFile zip = new ZipFile(apkPath);
        zip.entries();
        // Device ABIs are tried in preference order; the first whose lib/<abi>/ folder holds a .so
        // file wins.
        String[] abis = Build.SUPPORTED_ABIS;
        UniFixLog.debug(TAG, "splitApkFile abis : " + Arrays.toString(abis));
        for (String abi1 : abis) {
            UniFixLog.info(TAG, "abi1 = " + abi1);
            // On an x86 device whose app is running arm libraries, as shown by its native library
            // dir, the arm ABI is searched instead.
            if (abi1.equals("x86_64")) {
                String libDirString = UniFixUtils.getUseAbiFromNativeLibraryDir((Activity) context);
                if (libDirString.contains("arm64")) {
                    abi1 = "arm64-v8a";
                }
            } else if (abi1.equals("x86")) {
                String libDirString = UniFixUtils.getUseAbiFromNativeLibraryDir((Activity) context);
                if (libDirString.contains("arm")) {
                    abi1 = "armeabi-v7a";
                }
            }
            UniFixLog.info(TAG, "abi2 = " + abi1);
            // This check comes after the mapping, so the loop stops at the start of the iteration
            // that follows the first ABI that was found.
            if (!TextUtils.isEmpty(abi)) {
                break;
            }

            Enumeration<?> enu = zip.entries();
            while (enu.hasMoreElements()) {
                ZipEntry entry = (ZipEntry)enu.nextElement();
                String zipEntryName = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                // 找到指定的abi目录 例如：
                // "lib/armeabi/libcymodule.so"
                if (zipEntryName.startsWith("lib/") && zipEntryName.endsWith(".so")) {
                    // Takes the text between the first and second '/', so
                    // "lib/armeabi/libcymodule.so" gives "armeabi".
                    String str = zipEntryName.substring((zipEntryName.indexOf("/") + 1), zipEntryName.indexOf("/", zipEntryName.indexOf("/") + 1));
                    UniFixLog.info(TAG, "str = " + str);
                    if (str.equals(abi1)) {
                        abi = abi1;
                        UniFixLog.debug(TAG, zipEntryName);
                        break;
                    }
                    continue;
                }
            }
        }

        try {
            // If the current ABI reports "x86", it overrides the choice above; failures here are
            // only logged.
            String currentAbi = SoFixUtils.getCurrentAbi(context);
            UniFixLog.info(TAG, "currentAbi = " + currentAbi);
            if (!TextUtils.isEmpty(currentAbi) && "x86".equals(currentAbi)) {
                abi = currentAbi;
            }
        } catch (Exception e) {
            UniFixLog.error(TAG, "splitApkFile getCurrentAbi -> e: " + e);
        }

        UniFixLog.info(TAG, "optAbi = " + abi);
        // 收集指定 abi 的目录下的所有的".so"文件, 主进度条剩下的80%.
        Enumeration<?> enuall = zip.entries();
        // soCount is the denominator for progress; when no ABI matched, the prefix becomes "lib//"
        // and the count stays 0.
        int soCount = 0;
        while (enuall.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)enuall.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String zipEntryName = entry.getName();
            if (zipEntryName.startsWith("lib/" + abi + "/") && zipEntryName.endsWith(".so")) {
                ++soCount;
            }
        }
        UniFixLog.debug(TAG, "soCount = " + soCount);
        int index = 0;
        Enumeration<?> enufile = zip.entries();
        while (enufile.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)enufile.nextElement();
            if (entry.isDirectory()) {
                continue;
            }
            String zipEntryName = entry.getName();
            // 根据过滤选项, 进行过滤筛选
            if (zipEntryName.startsWith("lib/") && zipEntryName.endsWith(".so")) {
                // With no ABI chosen every library is skipped, so nothing is extracted and index
                // stays 0.
                if (TextUtils.isEmpty(abi)) {
                    continue;
                }
                String abiStr = zipEntryName.substring((zipEntryName.indexOf("/") + 1), zipEntryName.indexOf("/",
                                zipEntryName.indexOf("/") + 1));
                if (!abiStr.equals(abi)) {
                    continue;
                }
            } else {
                continue;
            }

            ++index;
            UniFixLog.debug(TAG, zipEntryName);
            String outFilepath = outputDir + "/" + zipEntryName;
            // Canonical paths stop entries such as "lib/x/../../evil.so" from escaping outputDir;
            // the zip is closed before throwing.
            if (!isInsideDir(new File(outputDir), new File(outFilepath))) {
                zip.close();
                throw new IOException("zip entry outside of target directory: " + zipEntryName);
            }
            InputStream fileStream = zip.getInputStream(entry);
            saveStreamToFile(outFilepath, fileStream);
            fileStream.close();

            // Extraction fills 80% of the overall progress: with soCount 4 the reports are 20, 40,
            // 60 and 80.
            float progress = (float)index / soCount * 100 * 0.8f;
            try {
                UniFixLog.debug(TAG, "progress = " + progress);
                // The final flag is false only when progress reaches exactly 80.
                StepProgressReporter.dispatchProgress("apk", "split_optimize", progress, null, progress != 80f);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.what = 6003;
                    // The handler gets message 6003 with the progress truncated to an int; any
                    // failure in reporting is printed and extraction goes on.
                    msg.arg1 = (int)progress;
                    handler.sendMessage(msg);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        zip.close();

        // Strips two path levels, so "/a/b/c/base.apk" yields "/a/b" as the info root.
        String rootPath = apkPath.substring(0, apkPath.lastIndexOf(File.separator));
        rootPath = rootPath.substring(0, rootPath.lastIndexOf(File.separator));
        // The library count is recorded unless the pre_download property is 1.
        if (ShareFunc.getPropInt("pre_download", 0) != 1) {
            FileUtil.writeOtherInfo(rootPath, "split_apk_lib_sum", index);
        }
        return 0;
    }

    public static void unzipFile(File file, String dir) throws IOException {
        // The target is created up front so its canonical path exists for the containment check.
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        ZipFile zf = new ZipFile(file);
        for (Enumeration<?> entries = zf.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = ((ZipEntry)entries.nextElement());
            String str = dir + "/" + entry.getName();
            // Every '*' in the entry path is replaced by '/', which turns it into a directory
            // separator.
            str = str.replaceAll("\\*", "/");
            // Checked before anything is created or written, so an escaping entry aborts the unzip
            // with files written so far left on disk.
            if (!isInsideDir(fileDir, new File(str))) {
                zf.close();
                throw new IOException("zip entry outside of target directory: " + entry.getName());
            }
            InputStream in = zf.getInputStream(entry);
            // For a directory entry "a/", str is "dir/a/", its parent "dir/a" is created here and
            // the isDirectory check below then skips it.
            File fileStr = new File(str.substring(0, str.lastIndexOf('/')));
            if (!fileStr.exists()) {
                fileStr.mkdirs();
            }
            File out = new File(str);
            if (out.isDirectory()) {
                continue;
            }
            UniFixLog.info(TAG, "unZipFiles: " + str);
            OutputStream outputStream2 = new FileOutputStream(out);
            byte buffer[] = new byte[1024];
            int temp = 0;
            while ((temp = in.read(buffer)) > 0) {
                outputStream2.write(buffer, 0, temp);
            }
            in.close();
            outputStream2.close();
        }
        zf.close();
        UniFixLog.info(TAG, "unZipFiles: unZip Success");
    }

    /**
     * 解压zippedFilePath到extensionSlotPath指定的目录下
     */
    public static void unzipFileByPath(String zippedFilePath, String extensionSlotPath) throws IOException {
        unzipFile(new File(zippedFilePath), extensionSlotPath);
    }

    /**
     * True when target equals baseDir or lies below it after resolving "..", "." and symlinks.
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator stops "/out2/x" from matching base "/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

}
