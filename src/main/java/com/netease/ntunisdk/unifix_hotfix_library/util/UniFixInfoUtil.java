/*
 * Static helpers for the hotfix code: JSON info files under the app-private "uf" directory, file
 * and tree deletion, signing-certificate digests and package queries. Writes go writeUnifixInfo2
 * or writeUnifixInfoMap, then getFileInfo, then a merge into a JSONObject, then createFile, then
 * writeFile, which replaces the whole file with the merged object. Reads go getFileInfo, then
 * getAttributeInfo, then the typed getters, which fall back to a caller default. The static
 * instructionSet is filled by getCurrentInstructionSet and reused by getOatDir. Most failures are
 * logged and turned into "", null, false or a default rather than thrown.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.StringBuilders;
import com.netease.ntunisdk.unifix.util.ResourceCloser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UniFixInfoUtil {
    public static final String TAG = "ShareUniFixInternals";
    /**
     * True only when unifixApplication.info already sits in the directory given by getUniFixDir;
     * isExistOtherInfo below does the same check for unifixOther.info.
     */
    public static boolean isExistApplicationInfo(Context context) {
        LogUtil.i(TAG, "isExistUniFixApplicationInfo");
        return null != getUniFixFile(context, "unifixApplication.info");
    }

    public static boolean isExistOtherInfo(Context context) {
        LogUtil.i(TAG, "isExistUniFixOtherInfo");
        return null != getUniFixFile(context, "unifixOther.info");
    }

    /**
     * Only a JSON object passes: a top-level array such as "[1]" or a bare value fails to parse as
     * JSONObject and gives false.
     */
    public static final boolean isJson(String str) {
        try {
            new JSONObject(str);
        } catch (JSONException e) {
            LogUtil.w(TAG, "str is not json");
            return false;
        }
        return true;
    }

    /**
     * Null and zero-length strings both count as empty, so anyEmpty("a", "") is true; with no
     * arguments the loop never runs and the result is false.
     */
    public static boolean anyEmpty(String... strs) {
        for (String s : strs) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param file will be deleted.
     * we may use this util method for delete some file, and don't care about its return value,
     * in this case, we call deleteOnExit to guarantee file can be deleted finally
     * but if we really want to know whether the file is deleted at now, check return value please;
     */
    public static final boolean safeDeleteFile(File file) {
        // A null file is treated as already deleted and reports success.
        if (file == null) {
            return true;
        }
        // A file that does not exist also reports true, because ret keeps its initial value.
        boolean ret = true;
        if (file.exists()) {
            LogUtil.i(TAG, "safeDeleteFile, try to delete path: " + file.getPath());

            ret = file.delete();
            if (!ret) {
                LogUtil.e(TAG, "Failed to delete file, try to delete when exit. path: " + file.getPath());
                // The path is only registered for removal when the VM exits, so ret stays false
                // and the file may still be present after this call.
                file.deleteOnExit();
            }
        }
        return ret;
    }

    /**
     * Hashes the raw certificate bytes with the named MessageDigest algorithm and returns
     * lowercase hex with two characters per byte.
     */
    public static String signatureDigest(Signature sig, String digest) {
        byte[] signature = sig.toByteArray();
        try {
            MessageDigest md = MessageDigest.getInstance(digest);
            if (md != null){
                byte[] digeststr = md.digest(signature);
                StringBuilder sb = new StringBuilder();
                byte[] digestBytes = digeststr;
                int length = digeststr.length;

                for (int i = 0; i < length; ++i) {
                    byte bb = digestBytes[i];
                    // OR-ing with 256 forces a three-digit hex string, so substring(1,3) keeps a
                    // leading zero: byte 0x0A gives 256|10 = 0x10A, "10a", then "0a"; byte -1
                    // gives 256|255 = 0x1FF, then "ff".
                    sb.append(Integer.toHexString(256 | bb & 255).substring(1, 3));
                }
                return sb.toString();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // An unknown algorithm name lands here, and the caller receives the literal "error!" as if
        // it were a digest.
        return "error!";
    }

    /**
     * The array itself must be non-null; null entries are skipped, so the list can be shorter than
     * the array.
     */
    public static List<String> signatureDigests(Signature[] signatures, String digest) {
        ArrayList digests = new ArrayList();
        Signature[] sigs = signatures;
        int length = signatures.length;

        for (int i = 0; i < length; ++i) {
            Signature sig = sigs[i];
            if (sig != null) {
                String signatureDigest = signatureDigest(sig, digest);
                digests.add(signatureDigest);
            }
        }

        return digests;
    }

    /**
     * Passes when the installed app's digest list is non-empty and every entry in it also appears
     * in patchSigDigestSet; extra digests on the patch side are allowed. For example, current [a]
     * with patch [a, b] is true, and current [a, c] with patch [a] is false. With a null or empty
     * current list, e.g. an unknown package, the result is false.
     */
    public static boolean signaturesMatch(Context context, List<String> patchSigDigestSet, String digest) {
        List curSigDigestSet = getSignatures(context.getPackageManager(), context.getPackageName(), digest);
        if (curSigDigestSet != null && curSigDigestSet.size() > 0) {
            Iterator curSigDigestIter = curSigDigestSet.iterator();

            while (curSigDigestIter.hasNext()) {
                String patchSigDigestIter = (String) curSigDigestIter.next();
                if (!patchSigDigestSet.contains(patchSigDigestIter)) {
                    return false;
                }
            }

            // Once the first loop has passed, the first current digest is known to be in the patch
            // list, so this loop returns true on its first element.
            curSigDigestIter = curSigDigestSet.iterator();

            while (curSigDigestIter.hasNext()) {
                String patchSigDigestIter1 = (String) curSigDigestIter.next();
                if (patchSigDigestSet.contains(patchSigDigestIter1)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     *
     * @param append        是否为追加模式
     * @param isNewWrite    为true时覆盖写入，忽略append
     */
    public static void writeFile(File file,String info,boolean append,boolean isNewWrite){
        LogUtil.i(TAG, "writeFile content : " + info);
        FileWriter fw = null;
        try {
            // When isNewWrite is true, append is ignored and the file is truncated; otherwise
            // append chooses between adding to the end and truncating.
            if(!isNewWrite){
                fw = new FileWriter(file,append);
            }else{
                fw = new FileWriter(file);
            }
            fw.write(info);
        } catch (IOException e) {
            // Write failures stop here, so callers have no way to see that nothing was written.
            LogUtil.i(TAG, "createApkConfigInfoFile IOException : " +e.toString());
        } finally {
            if(fw!=null){
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sets one key in unifixApkConfig.info under filePath; the file is never created here, so a
     * missing file means the value is dropped.
     */
    public static void writeUnifixApkConfigInfo2(String filePath, String key,Object val){
        LogUtil.i(TAG, "writeUnifixApkConfigInfo key | val : " +key+" | "+val);
        writeUnifixInfo2(filePath,"unifixApkConfig.info",key,val, false);
    }

    /**
     * Map form of the config write; like the single-key form, it never creates the file, and
     * entries are logged one by one only in debug mode.
     */
    public static void writeUnifixApkConfigInfoMap(String filePath, Map<String, Object> attrMap){
        LogUtil.i(TAG, "writeUnifixApkConfigInfo(map) size : " +(attrMap==null?0:attrMap.size()));
        if(LogUtil.isDebug && attrMap!=null){
            Set<Map.Entry<String, Object>> set = attrMap.entrySet();
            for(Map.Entry<String, Object> entry:set){
                LogUtil.d(TAG, "writeUnifixApkConfigInfo(map) key | val : " + entry.getKey() + " | "+entry.getValue());
            }
        }
        writeUnifixInfoMap(filePath,"unifixApkConfig.info",attrMap, false);
    }

    /**
     * Unlike the config writers, this creates unifixApplication.info when it is missing.
     */
    public static void writeUnifixApplicationInfo(String filePath, String attr,Object val){
        LogUtil.i(TAG, "writeUnifixApplicationInfo key | val : " +attr+" | "+val);
        writeUnifixInfo2(filePath,"unifixApplication.info",attr,val, true);
    }

    /**
     * Read-modify-write of one key: the existing JSON object is loaded, attr is set, and the whole
     * object is written back over the file.
     */
    public static void writeUnifixInfo2(String filePath, String fileName, String attr, Object val, boolean createIfFileNotExist){
        if(val==null){
            return;
        }
        LogUtil.i(TAG, "writeUnifixInfo key | val : " +attr+" | "+val.toString());
        // A value whose toString() is empty, such as "", is rejected the same way as a missing
        // path, name or key.
        if(anyEmpty(filePath,fileName,attr,val.toString())){
            LogUtil.e(TAG, "writeUnifixInfo: file directory is null");
            return;
        }
        try {
            String json = null;
            String str;
            // A newly created file holds only this one key.
            if(!new File(filePath, fileName).exists()){
                LogUtil.e(TAG, "writeUnifixInfo: info file is not exist");
                if(!createIfFileNotExist){
                    return;
                }
                JSONObject object = new JSONObject();
                object.putOpt(attr,val);
                json = object.toString();
            }else{
                // An empty or non-object file, which includes getFileInfo returning "" on a read
                // error, makes the JSONObject constructor throw; the catch then logs it and
                // nothing is written, so the file keeps its old content.
                str = getFileInfo(filePath+ File.separator+fileName);
                JSONObject jsonobj = new JSONObject(str);
                jsonobj.putOpt(attr,val);
                json = jsonobj.toString();
            }
            // Both flags true means createFile truncates, so the merged object fully replaces the
            // previous content.
            createFile(filePath, fileName, json, true, true);
        } catch (JSONException e) {
            LogUtil.e(TAG, "writeUnifixInfo JSONException : " +e.getMessage());
        }
    }
    /**
     *
     * @param infoMap       需要写入的json键值对
     */
    public static void writeUnifixInfoMap(String filePath, String fileName, Map<String, Object> infoMap, boolean createIfFileNotExist){
        // Merges several keys in one read and one write; keys already in the file keep their
        // values unless the map overrides them. Example: file {"a":1} with map {a:2, b:null,
        // c:"x"} becomes {"a":2,"c":"x"}.
        if(infoMap==null || infoMap.isEmpty()){
            return;
        }
        if(anyEmpty(filePath,fileName)){
            LogUtil.e(TAG, "writeUnifixInfo(map): file directory is null");
            return;
        }
        try {
            String json = null;
            String str;
            JSONObject jsonobj;
            if(!new File(filePath, fileName).exists()){
                LogUtil.e(TAG, "writeUnifixInfo(map): info file is not exist");
                if(!createIfFileNotExist){
                    return;
                }
                jsonobj = new JSONObject();

            }else{
                str = getFileInfo(filePath+ File.separator+fileName);
                jsonobj = new JSONObject(str);
            }
            Set<Map.Entry<String, Object>> set = infoMap.entrySet();
            for(Map.Entry<String, Object> entry:set){
                // Null values are skipped rather than removing the key, which is why b is absent
                // in the example above.
                if(entry.getValue()==null){
                    continue;
                }
                jsonobj.putOpt(entry.getKey(),entry.getValue());
            }
            json = jsonobj.toString();
            createFile(filePath, fileName, json, true, true);
        } catch (JSONException e) {
            LogUtil.e(TAG, "writeUnifixInfo(map) JSONException : " +e.getMessage());
        }
    }


    /**
     * Exceptions thrown by close() are swallowed, but an object that implements neither interface
     * raises IllegalArgumentException to the caller. Closeable is tested first, so any Closeable
     * takes the first branch.
     */
    public static void closeQuietly(Object obj) {
        if (obj == null) {
            return;
        }
        if (obj instanceof Closeable) {
            try {
                ((Closeable) obj).close();
            } catch (Throwable ignored) {
            }
        } else if (obj instanceof AutoCloseable) {
            try {
                ResourceCloser.close2((AutoCloseable) obj);
            } catch (Throwable ignored) {
            }
        } else if (obj instanceof ZipFile) {
            try {
                ((ZipFile) obj).close();
            } catch (Throwable ignored) {
            }
        } else {
            throw new IllegalArgumentException("obj: " + obj + " cannot be closed.");
        }
    }


    /**
     * Ensures the directory and file exist, then hands off to writeFile; isNewFile is passed as
     * writeFile's append flag, and the shown callers pass isNewWrite true, so they always
     * truncate.
     */
    public static void createFile(String filePath,String fileName,String info,boolean isNewFile,boolean isNewWrite){
        LogUtil.i(TAG, "createFile");

        try {
            // 根据文件路径创建文件夹
            File dir = new File(filePath);
            if (!dir.exists()) {
                // The boolean results of mkdirs and createNewFile are ignored; if creation fails,
                // the FileWriter in writeFile fails and only logs.
                dir.mkdirs();
            }

            // 在文件夹当中创建文本文件
            File file = new File(filePath, fileName);
            if(!file.exists()){
                file.createNewFile();
            }
            writeFile(file, info, isNewFile,isNewWrite);
        } catch (IOException e) {
            LogUtil.e(TAG, "createFile IOException : " +e.getMessage());
        }

    }
    /**
     * Returns true whenever the path existed on entry, even if some deletions failed; returns
     * false only for null or a missing path.
     */
    public static final boolean deleteRecursively(File fileOrDirectory) {
        if ((fileOrDirectory != null) && fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                safeDeleteFile(fileOrDirectory);
            } else if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();

                // When listFiles returns null, e.g. the directory cannot be read, the directory is
                // left in place and the method still returns true.
                if (files != null) {
                    for (File child : files) {
                        // Children are removed before their parent because File.delete fails on a
                        // non-empty directory.
                        deleteRecursively(child);
                    }

                    safeDeleteFile(fileOrDirectory);
                }
            }
            return true;
        }

        return false;
    }
    /**
     * Names in exceptList are matched by bare file name at any depth, including the starting path
     * itself; an excepted directory is kept with everything inside it. Example: except ["keep"] on
     * d/{a, keep/x} deletes a, keeps keep/x, and d's own delete then fails, so safeDeleteFile
     * schedules d for deleteOnExit.
     */
    public static final boolean deleteRecursivelyExcept(File fileOrDirectory, List<String> exceptList) {
        if ((fileOrDirectory != null) && fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                if (!exceptList.contains(fileOrDirectory.getName())) {
                    safeDeleteFile(fileOrDirectory);
                }
            } else if (fileOrDirectory.isDirectory()) {
                if (!exceptList.contains(fileOrDirectory.getName())) {
                    File[] files = fileOrDirectory.listFiles();

                    if (files != null) {
                        for (File child : files) {
                            deleteRecursivelyExcept(child, exceptList);
                        }

                        safeDeleteFile(fileOrDirectory);
                    }
                }
            }
            return true;
        }

        return false;
    }
    public static final boolean deleteFileByPath(String path) {
        if (path == null) {
            return false;
        }
        /**
         * Recursive delete
         */
        return deleteRecursively(new File(path));
    }
    /**
     * exceptList must be non-null; an empty list falls back to a plain recursive delete.
     */
    public static final boolean deleteDirectoryExcept(String dirPath, List<String> exceptList) {
        if (dirPath == null) {
            return false;
        }
        if (exceptList.size() > 0) {
            return deleteRecursivelyExcept(new File(dirPath), exceptList);
        } else {
            return deleteRecursively(new File(dirPath));
        }
    }

    /**
     * Cache for the VM instruction set, shared by getOatDir and getCurrentInstructionSet; being
     * public, a value assigned from outside is used instead of the reflective lookup.
     */
    public static String instructionSet;
    /**
     * On API 26 and above this builds dir + "/oat/" + ISA, e.g. "/x/oat/arm64"; on API 25 and
     * below it returns "". A failed lookup is rethrown unchecked.
     */
    public static String getOatDir(String dir){
        String result = "";
        if(Build.VERSION.SDK_INT > 25) {
            try {
                result = dir + "/oat/" + ((instructionSet == null) ? getCurrentInstructionSet() : instructionSet);
            } catch (Exception ex) {
                throw new RuntimeException("getCurrentInstructionSet fail:", ex);
            }
        }
        return result;
    }
    public static String getCurrentInstructionSet() throws Exception {
        if (instructionSet != null) {
            return instructionSet;
        }

        // Reflectively calls the hidden static VMRuntime.getCurrentInstructionSet; invoke(null)
        // works because the method is static. The result is cached so later calls skip reflection.
        instructionSet
                = (String) Class.forName("dalvik.system.VMRuntime")
                .getDeclaredMethod("getCurrentInstructionSet")
                .invoke(null);
        LogUtil.i(TAG, "getCurrentInstructionSet:" + instructionSet);
        return instructionSet;
    }

    /**
     * 获取meta_data
     */
    public static String getMetaData(Context context, String metaName){
        String ret = "";
        // A null context or empty name returns "" without querying the package manager.
        if(context==null || TextUtils.isEmpty(metaName)){
            return ret;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // Meta-data values keep their manifest type, so String.valueOf turns, for example, an
            // integer 5 into "5". A missing key, no meta-data or an unknown package gives "".
            Object obj = appInfo.metaData == null ? null : appInfo.metaData.get(metaName);
            if(obj!=null){
                ret = String.valueOf(obj);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * 获取包名
     * @return      packagename
     */
    public static String getPackageName(Context context){
        String ret = "";
        if (context!=null) {
            ret = context.getPackageName();
        }
        return ret;
    }

    /**
     * 获取版本号，自动做兼容
     */
    public static int getVersionCode(Context context){
        int ret = 0;
        if (context!=null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                int versionCode = info.versionCode;
                if(Build.VERSION.SDK_INT >= 28) {
                    // getLongVersionCode puts versionCodeMajor in the high 32 bits, and the int
                    // cast keeps only the low 32, e.g. major 1 with code 5 gives 4294967301L and
                    // then 5. A lookup failure leaves 0.
                    ret = (int) info.getLongVersionCode();
                } else {
                    ret = versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String getVersionName(Context context){
        String ret = "";
        if (context!=null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
                // An unknown package leaves the result as "".
                ret = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    /**
     *
     * @param valName       int型键值对 中的key
     * @param json          json串
     * @param defaultVal    默认值
     * @return              返回取得的val，失败时为默认值
     */
    public static int getIntAttribute(String valName, String json, int defaultVal) {
        // Only an Integer is accepted; a number org.json parses as Long or Double, such as
        // 3000000000 or 1.5, or a quoted "5", falls back to defaultVal.
        int ret = defaultVal;
        Object o = getAttributeInfo(valName,json);
        if(o!=null){
            if(o instanceof Integer){
                return (Integer)o;
            } else {
                LogUtil.w(TAG, "object type fail");
            }
        }
        return ret;
    }

    /**
     * 根据json得到上面的遍历值
     * @param valName       键值对 中的key
     * @param json          json串
     * @return              成功时返回object,失败返回null
     */
    public static Object getAttributeInfo(String valName, String json) {
        // Returns null for a missing key or unparseable text; a JSON null value comes back as
        // JSONObject.NULL, which the typed getters treat as a type mismatch.
        Object ret = null;
        LogUtil.i(TAG, "getAttributeInfo attribute = " + valName +" | infoStr = "+json);
        try {
            JSONObject jObj = new JSONObject(json);
            if(jObj.has(valName)){
                ret = jObj.get(valName);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "getAttributeInfo JSONException : " +e.getMessage());
        }
        return ret;
    }
    /**
     *
     * @param valName       String型键值对 中的key
     * @param json          json串
     * @param defaultVal    默认值
     * @return              返回取得的val，失败时为默认值
     */
    public static String getStringAttribute(String valName, String json, String defaultVal) {
        // Only a String is accepted, so {"v":1} with valName "v" yields defaultVal.
        String ret = defaultVal;
        Object o = getAttributeInfo(valName,json);
        if(o!=null){
            if(o instanceof String){
                return (String)o;
            } else {
                LogUtil.w(TAG, "object type fail");
            }
        }
        return ret;
    }



    /**
     * 获取沙盒下得目录
     */
    public static final String getUniFixDir(Context context) {
        String dir = "";
        if(context!=null){
            // Context.getDir creates the private directory if needed; Android names it with an
            // "app_" prefix, so this returns the ".../app_uf" path.
            dir = context.getDir("uf",0).getAbsolutePath();
        }
        LogUtil.i(TAG, "getDir dir = " + dir);
        return dir;
    }

    /**
     * 读取指定path的文件的内容
     * @param path          指名文件的全路径
     * @return              返回文件的内容，出错或文件不存在时，返回 ""
     */
    public static String getFileInfo(String path) {
        // readLine strips line terminators, so lines are joined with no separator: "{\n\"a\":1\n}"
        // comes back as "{\"a\":1}". A read error returns whatever was read before it, possibly
        // "".
        LogUtil.i(TAG, "getFileInfo filePath = "+path);
        String info = "";
        File file = new File(path);
        if(!file.exists()){
            return info;
        }
        FileInputStream fin = null;
        InputStreamReader fReader;
        BufferedReader reader = null;
        try {
            fin = new FileInputStream(path);
            fReader = new InputStreamReader(fin,"UTF-8");
            reader = new BufferedReader(fReader);
            String currLine;
            while ((currLine=reader.readLine())!=null) {
                info += currLine;
            }
        } catch (FileNotFoundException e) {
            LogUtil.e(TAG, "getUniHotFixConfigInfo FileNotFoundException : " +e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "getUniHotFixConfigInfo UnsupportedEncodingException : " +e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, "getUniHotFixConfigInfo IOException : " +e.getMessage());
        } finally {
            if(reader!=null){
                try {
                    // Closing the BufferedReader also closes the wrapped reader and stream.
                    reader.close();
                } catch (IOException e) {
                    LogUtil.i(TAG, "getUniHotFixConfigInfo IOException : " +e.getMessage());
                }
            }
        }
        return info;
    }

    /**
     * 获取指定文件名的File对象
     * @param fileName      文件名
     * @return              不存在时返回null
     */
    public static File getUniFixFile(Context context,String fileName){
        // The name is resolved inside getUniFixDir's directory; null means the file does not
        // exist.
        File file = new File(getUniFixDir(context),fileName);
        if(file.exists()){
            return file;
        }
        return null;
    }
    /**
     * Hex of String.hashCode without leading zeros, e.g. "a" (hash 97) gives "61"; negative hashes
     * give eight digits through two's complement. Null or empty input gives the uppercase
     * "FFFFFFFF".
     */
    public static String getHashString(String str){
        if(TextUtils.isEmpty(str)){
            return "FFFFFFFF";
        }
        return Integer.toHexString(str.hashCode());
    }
    /**
     * 获取补丁apk的路径
     * @param unifixDir         补丁路径
     * @param apkPkgName        补丁文件包名
     */
    public static String getUniFixApkPath(String unifixDir,String apkPkgName){
        // Joins the directory with the hash of the package name, e.g. ("/d", "a") gives "/d/61";
        // an empty argument gives "".
        String apkPath = "";
        if(anyEmpty(unifixDir,apkPkgName)){
            return apkPath;
        }
        StringBuilder apkPathBuilder = StringBuilders.newBuilder(unifixDir);
        apkPathBuilder.append(File.separator);
        apkPathBuilder.append(getHashString(apkPkgName));
        apkPath = apkPathBuilder.toString();
        return apkPath;
    }
    /**
     * On API 28 and above, multiple signers use the current APK signers; otherwise the certificate
     * history is used, which includes rotated past certificates. signaturesMatch then needs every
     * one of those digests in the patch list. Returns null for an unknown package or missing
     * signing info.
     */
    public static List<String> getSignatures(PackageManager pm, String packageName, String digest) {
        PackageInfo packageInfo = null;
        try {
            if(Build.VERSION.SDK_INT >= 28) {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo != null && packageInfo.signingInfo != null) {
                    if (packageInfo.signingInfo.hasMultipleSigners()) {
                        return signatureDigests(packageInfo.signingInfo.getApkContentsSigners(), digest);
                    } else {
                        return signatureDigests(packageInfo.signingInfo.getSigningCertificateHistory(), digest);
                    }
                }
            } else {
                packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length != 0 && packageInfo.signatures[0] != null) {
                    return signatureDigests(packageInfo.signatures, digest);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }
    public static String getSourceApkPath(Context context) {
        LogUtil.d(TAG,"getSourceApkPath");
        return getSourceApkPathOfPackage(context, null);
    }

    /**
     * An empty or null appName gives this app's own package resource path; otherwise it gives the
     * named package's sourceDir, or null when that package is not installed.
     */
    public static String getSourceApkPathOfPackage(Context context,String appName) {
        LogUtil.d(TAG,"getSourceApkPath");

        if (TextUtils.isEmpty(appName)) {
            return context.getPackageResourcePath();
        } else {
            try {
                ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(appName,0);
                return appinfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }

        }

    }

    /**
     * 确认补丁原包是否存在
     * @param unifixDir         补丁路径
     * @param apkPkgName        补丁文件包名
     * @return                  存在时返回true
     */
    public static boolean isExistUniFixApk(String  unifixDir,String apkPkgName){
        LogUtil.i(TAG, "isExistUniFixApk");
        // Checks existence only; a directory with that name also counts.
        File apkFile = new File(unifixDir, apkPkgName);
        if(apkFile.exists()){
            return true;
        }
        return false;
    }
    public static boolean isExistApkConfigInfo(Context context) {
        LogUtil.i(TAG, "isExistUniFixApkConfigInfo");
        return null != getUniFixFile(context, "unifixApkConfig.info");
    }
    /**
     * 校验补丁包内容完整性
     * @param unifixApkDir      补丁包具体文件路径
     * @param apkPkgName        补丁包文件名称
     * @param dexSum            dex总数
     * @param libSum            so 总数
     */
    public static boolean isExistUniFixApkDir(String unifixApkDir,String apkPkgName,int dexSum,int libSum){
        // True only when the patch file apkPkgName is present, dexSum is exactly 1, and the number
        // of lib*.so files found matches libSum.
        LogUtil.i(TAG, "isExistUniFixApkDir dir | apkName | dexSum | libSum : " +unifixApkDir +" | "+ apkPkgName+" | "+dexSum+" | "+libSum);

        boolean isApkFileExist = false;
        int lib = 0;

        File dir = new File(unifixApkDir);
        if(dir.exists() && dir.isDirectory()){
            File[] fs = dir.listFiles();
            for(File f:fs){
                if(f.getName().equals("lib") && f.isDirectory()){
                    File[] fs2 = f.listFiles();
                    for(File f2:fs2) {
                        if(f2.isDirectory()) {
                            File[] fs3 = f2.listFiles();
                            for(File f3:fs3){
                                // Only files exactly two levels down (lib/<abi>/libX.so) are
                                // counted, once per ABI: lib/arm64-v8a/liba.so plus
                                // lib/armeabi-v7a/liba.so gives lib = 2.
                                if(f3.isFile() && f3.getName().endsWith(".so") && f3.getName().startsWith("lib")){
                                    lib++;
                                }
                            }
                        }
                    }
                }else if(f.getName().equals(apkPkgName) && f.isFile()){
                    isApkFileExist = true;
                }
            }
        }

        LogUtil.i(TAG, "isExistUniFixApkDir lib | dex = " +lib+" | 1");
        if(isApkFileExist && 1 ==dexSum && lib==libSum){
            LogUtil.i(TAG, "isExistUniFixApkDir true");
            return true;
        }

        return false;
    }
}
