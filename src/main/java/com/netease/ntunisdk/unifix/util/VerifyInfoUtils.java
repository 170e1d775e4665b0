/*
 * Static helpers for reading and checking locally stored config text. getConfigInfo reads
 * unifixApkConfig.info from UniFixUtils.getDir once and keeps it only when unifix_effective is 1.
 * It caches the result in two volatile fields, using double-checked locking, until clearCache
 * resets them. The typed getters parse the JSON string again on every call and fall back to a
 * default on a missing key, wrong type or parse error. Further helpers compare app signatures,
 * merge JSON objects, read text files and delete files or directory trees.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.unifix.ExceptionLogger;
import com.netease.ntunisdk.unifix.StringBuilders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class VerifyInfoUtils {
    public static final String tag = "UniSDK VerifyInfoUtils";

    /**
     * After caching, cachedConfig is "" rather than null when no effective config exists.
     * configCached is what tells an empty cache apart from no cache.
     */
    public static volatile String cachedConfig = null;
    public static volatile boolean configCached = false;

    /**
     * 从Json字符串中解析出对应的int类型字段
     *
     * @param infoStr json
     * @return int
     */
    public static int getIntAttribute(String key, String infoStr, int defValue) {
        // Only a value parsed as Integer is accepted. For example, {"a":1} gives 1, while
        // {"a":"1"} or {"a":1.5} log a warning and return defValue.
        int ans = defValue;
        Object obj = getAttributeObject(key, infoStr);
        if (obj != null) {
            if (obj instanceof Integer) {
                ans = ((Integer) obj).intValue();
            } else {
                UniFixLog.warn(tag, "object type fail");
            }
        }
        return ans;
    }

    /**
     * 从Json字符串中解析出对应的long类型字段
     *
     * @param infoStr json
     * @return long
     */
    public static long getLongAttribute(String key, String infoStr, long defValue) {
        long ans = defValue;
        Object obj = getAttributeObject(key, infoStr);
        if (obj != null) {
            // Any Number is accepted, so a Double such as 2.9 is truncated to 2 by longValue.
            if (obj instanceof Number) {
                ans = ((Number) obj).longValue();
            } else {
                UniFixLog.warn(tag, "object type fail");
            }
        }
        return ans;
    }

    /**
     * 从Json字符串中解析出对应的字段名为key的value
     *
     * @param key     字段key
     * @param infoStr json
     * @return 对应的value
     */
    public static Object getAttributeObject(String key, String infoStr) {
        UniFixLog.info(tag, "getAttributeInfo attribute = " + key
                + " | infoStr = " + infoStr);
        // Returns null when the key is absent or infoStr does not parse as a JSON object;
        // exceptions are logged, not thrown. A JSON null comes back as JSONObject.NULL, which the
        // typed getters reject as a wrong type.
        Object obj = null;
        try {
            JSONObject jsonObject = new JSONObject(infoStr);
            if (jsonObject.has(key)) {
                obj = jsonObject.get(key);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e, new StringBuilder("getAttributeInfo Exception : "), tag);
        }
        return obj;
    }

    /**
     * 从Json字符串中解析出对应的String类型字段
     *
     * @param infoStr json
     * @return String
     */
    public static String getStringAttribute(String key, String infoStr,
                                            String defValue) {
        String ans = defValue;
        Object obj = getAttributeObject(key, infoStr);
        if (obj != null) {
            if (obj instanceof String) {
                ans = (String) obj;
            } else {
                UniFixLog.warn(tag, "object type fail");
            }
        }
        return ans;
    }

    public static boolean matchAttributeInfo(String key, String attribute,
                                             String infoStr) {
        UniFixLog.info(tag, "matchAttributeInfo  value = " + key
                + " | attribute = " + attribute + " infoStr = " + infoStr);
        // Any null argument returns false before parsing.
        if (key != null && attribute != null && infoStr != null) {
            String attributeValue = getStringAttribute(attribute, infoStr, "");
            // A missing or non-string attribute becomes "", so it matches only a key that is
            // itself "". The value "*" matches every key. Otherwise the match is exact and
            // case-sensitive: "arm64" matches {"abi":"arm64"} but not {"abi":"ARM64"}.
            if (attributeValue.equals("*")) {
                return true;
            }
            if (key.equals(attributeValue)) {
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    public static boolean matchSignatures(Context context, List<String> signatures, String sha_type) {
        List<String> curSignatures = UniFixUtils.getSignaturesList(context.getPackageManager(),
                context.getPackageName(), sha_type);
        // False when the app's signatures for sha_type come back null or empty.
        if (curSignatures == null || curSignatures.size() <= 0) {
            return false;
        }
        // Every current signature must appear in the given list, so an app signed with A and B
        // fails against a list holding only A.
        for (String curSignature : curSignatures) {
            if (!signatures.contains(curSignature)) {
                // 当前app的签名中有不在给定签名列表中的
                return false;
            }
        }

        // Reached only when the list is non-empty and fully contained, so this returns true on the
        // first element.
        for (String signature : curSignatures) {
            if (signatures.contains(signature)) {
                return true;
            }
        }
        return false;
    }

    public static boolean deleteUniFixApkAndConfigInfo(Context context) {
        UniFixLog.info(tag, "deleteUniFixApkAndConfigInfo ... ");
        boolean result = true;
        String unifixDirFile = context.getFilesDir().getAbsolutePath() + File.separator + "uf";
        String configInfoFilePath = unifixDirFile + File.separator + "unifixApkConfig.info";
        String apkFilePath = unifixDirFile + File.separator + "unifixApk.apk";
        // Both deletions run even if the first fails. A file that does not exist counts as
        // failure, so the result is true only when both paths existed and were removed.
        boolean rst1 = deleteFile(configInfoFilePath);
        boolean rst2 = deleteFile(apkFilePath);
        if (!rst1 || !rst2) {
            result = false;
        }
        return result;
    }

    /**
     * 获取当前本地保存的配置信息
     *
     * @return 当前本地保存的配置信息
     */
    public static String getConfigInfo(Context context) {
        // Double-checked: the volatile flag lets later calls skip the lock, and the second check
        // keeps two first callers from both reading the file. cacheConfigInfo also locks the class
        // monitor, which is reentrant here.
        if (!configCached) {
            synchronized (VerifyInfoUtils.class) {
                if (!configCached) cacheConfigInfo(context);
            }
        }
        return cachedConfig;
    }

    /**
     * 清除缓存的配置信息
     */
    public static synchronized void clearCache() {
        cachedConfig = null;
        configCached = false;
    }

    public static synchronized void cacheConfigInfo(Context context) {
        String raw = readApkConfigInfo(context);
        // cachedConfig is written before configCached, so a reader that sees the volatile flag as
        // true also sees the new config.
        cachedConfig = filterEffectiveConfig(raw);
        configCached = true;
        UniFixLog.info(tag, "cacheUnifixApkConfigInfo done, rawLen = "
                + (raw == null ? 0 : raw.length())
                + ", cachedLen = " + (cachedConfig == null ? 0 : cachedConfig.length()));
    }

    /**
     * 开始表现生效判断：unifix_effective=1
     */
    public static String filterEffectiveConfig(String configInfo) {
        if (TextUtils.isEmpty(configInfo)) return "";
        // Empty input, a missing key, 0, or the string "1" all yield "". Only the integer 1 keeps
        // the config, so an inactive config looks the same as no config.
        int unifixEffective = getIntAttribute("unifix_effective", configInfo, 0);
        if (unifixEffective != 1) {
            UniFixLog.info(tag, "sanitizeRunningConfig: unifix_effective!=1, treat as empty");
            return "";
        }
        return configInfo;
    }

    public static String readApkConfigInfo(Context context) {
        String dirName = UniFixUtils.getDir(context);
        String unifixApkConfigPath = StringBuilders.newBuilder(dirName).append(File.separator)
                .append("unifixApkConfig.info").toString();
        // hasApkConfigInfo looks in the same UniFixUtils.getDir directory, so the file is read
        // only when it exists; otherwise "" is returned.
        if (VerifyInfoUtils.hasApkConfigInfo(context)) {
            return readFileText(unifixApkConfigPath);
        } else {
            return "";
        }
    }

    public static boolean hasApkConfigInfo(Context context) {
        UniFixLog.info(tag, "isExistUniFixApkConfigInfo");
        File configFile = getUniFixFile(context, "unifixApkConfig.info");
        return configFile != null;
    }

    public static boolean hasApplicationInfo(Context context) {
        UniFixLog.info(tag, "isExistUniFixApplicationInfo");
        File applicationFile = getUniFixFile(context, "unifixApplication.info");
        return applicationFile != null;
    }

    public static boolean hasPreDownloadInfo(Context context) {
        UniFixLog.info(tag, "isExistUniFixPreDownloadInfo");
        File predownFile = getUniFixFile(context, "unifixPreDownload.info");
        return predownFile != null;
    }

    public static boolean hasOtherInfo(Context context) {
        UniFixLog.info(tag, "isExistUniFixOtherInfo");
        File otherInfoFile = getUniFixFile(context, "unifixOther.info");
        return otherInfoFile != null;
    }

    /**
     * Checks existence only, so a directory with that name also counts. Every has* method relies
     * on this null-or-file result.
     */
    public static File getUniFixFile(Context context, String fileName) {
        String dirName = UniFixUtils.getDir(context);
        File file = new File(dirName, fileName);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    public static boolean fileExists(String path, String fileName) {
        UniFixLog.info(tag, "isExistUniFixApk");
        File file = new File(path, fileName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A plain file goes to deleteSingleFile and any other existing path goes to deleteDirectory; a
     * missing path returns false.
     */
    public static boolean deleteFile(String delFile) {
        UniFixLog.info(tag, "deleteFile ... delFile : " + delFile);
        boolean result = false;
        File file = new File(delFile);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                result = deleteSingleFile(delFile);
            } else {
                result = deleteDirectory(delFile);
            }
        }
        return result;
    }

    /**
     * 删除单个文件
     *
     * @param filePath$Name 要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String filePath$Name) {
        boolean result = false;
        UniFixLog.info(tag, "deleteSingleFile ... filePath$Name : " + filePath$Name);
        File file = new File(filePath$Name);
        // 路径为文件且不为空则进行删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 删除目录
     *
     * @param filePath 待删除目录路径
     * @return 目录删除成功返回true，否则返回false
     */
    public static boolean deleteDirectory(String filePath) {
        UniFixLog.info(tag, "deleteDirectory ... filePath : " + filePath);
        boolean result = false;
        if (!filePath.endsWith(File.separator)) {
            filePath = filePath + File.separator;
        }
        // The trailing separator affects only the string: File drops it when normalizing, so
        // dirFile still names the directory.
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        result = true;
        File[] files = dirFile.listFiles();
        // Depth-first: children are removed before the directory itself. The first failure stops
        // the loop, leaves later entries and the directory in place, and returns false. An empty
        // directory goes straight to delete.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // 删除子文件
            if (file.isFile()) {
                result = deleteSingleFile(file.getAbsolutePath());
                // 失败则return 不在继续
                if (!result) {
                    break;
                }
            }
            // 删除子目录
            else if (file.isDirectory()) {
                result = deleteDirectory(file.getAbsolutePath());
                // 失败则return 不在继续
                if (!result) {
                    break;
                }
            }
        }
        if (!result) {
            return false;
        }
        // 删除当前空目录
        return dirFile.delete();
    }

    public static String readFileText(String filepath) {
        UniFixLog.info(tag, "getFileInfo filePath = " + filepath);
        String fileCotent = "";
        File fi = new File(filepath);
        if (!fi.exists()) {
            return "";
        }
        BufferedReader br = null;
        try {
            // 打开流
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(filepath), "UTF-8"));
            String data = null;
            // Lines are joined without their line breaks, so a file "a\nb" yields "ab". On a read
            // error, whatever was read so far is returned; a missing file gives "".
            while ((data = br.readLine()) != null) {
                fileCotent += data;
            }
            br.close();
        } catch (FileNotFoundException e) {
            UniFixLog.error(tag, "getFileInfo FileNotFoundException : " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            UniFixLog.error(tag, "getFileInfo UnsupportedEncodingException : "
                    + e.getMessage());
        } catch (IOException e) {
            UniFixLog.error(tag, "getFileInfo IOException : " + e.getMessage());
        } finally {
            // 关闭流
            try {
                if (null != br)
                    br.close();
            } catch (IOException e) {
                UniFixLog.info(tag, "getUniHotFixConfigInfo IOException : "
                        + e.getMessage());
            }
        }
        return fileCotent;
    }

    /**
     * 读取指定路径文件中的内容并返回相应集合
     *
     * @param path 文件路径
     * @return 指定内容文本集合 ArrayList<String>
     */
    public static List<String> readLinesFromPath(String path) {
        UniFixLog.info(tag, "txt2List : path = " + path);
        return readLinesFromFile(new File(path));
    }

    public static List<String> readLinesFromFile(File file) {
        List<String> ret = new ArrayList<String>();
        BufferedReader br = null;
        InputStreamReader fisr = null;
        try {
            // 以下代码还可能抛IOException 继续转化
            if (file.isFile() && file.exists()) {
                fisr = new InputStreamReader(new FileInputStream(file));
                br = new BufferedReader(fisr);
            } else {
                return ret;
            }

            String curline = null;
            int k = 0;

            // Blank lines are skipped, but a whitespace-only line is kept as "" after trim: "a",
            // "", "  b " give ["a", "b"]. Because k equals the list size, add(k, …) appends. Bytes
            // are decoded with the platform default charset.
            while ((curline = br.readLine()) != null) {
                if (!"".equals(curline)) {
                    ret.add(k++, curline.trim());
                }
            }
        } catch (FileNotFoundException e) {
            UniFixLog.error(tag, "txt2List FileNotFoundException : " + e.toString());
        } catch (IOException e) {
            UniFixLog.error(tag, "txt2List IOException : " + e.toString());
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                UniFixLog.error(tag, "txt2List IOException : " + e.toString());
            } finally {
                if (fisr != null) {
                    try {
                        fisr.close();
                    } catch (IOException e) {
                        UniFixLog.error(tag, "txt2List IOException : " + e.toString());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 合并两个Json字符串
     *
     * @param oneJson mOneJson
     * @param twoJson mTwoJson
     * @return 合并后的Json字符串
     */
    public static String mergeConfigInfo(String oneJson, String twoJson) {
        UniFixLog.info(tag, "mergeJsonString: oneJson | twoJson = "
                + oneJson + " | " + twoJson);
        // When only one side is non-empty, it is returned as is without being parsed; both empty
        // give "".
        if (TextUtils.isEmpty(oneJson) && !TextUtils.isEmpty(twoJson)) {
            return twoJson;
        } else if (!TextUtils.isEmpty(oneJson) && TextUtils.isEmpty(twoJson)) {
            return oneJson;
        } else if (TextUtils.isEmpty(oneJson) && TextUtils.isEmpty(twoJson)) {
            return "";
        }

        // Top-level keys of twoJson overwrite those of oneJson, and nested objects are replaced,
        // not merged. For example, {"a":1,"b":{"x":1}} with {"b":{"y":2}} gives
        // {"a":1,"b":{"y":2}}. Invalid JSON on either side yields "".
        try {
            JSONObject first = new JSONObject(oneJson);
            JSONObject second = new JSONObject(twoJson);

            Iterator<String> keys = second.keys();
            while (keys.hasNext()) {
                String key = String.valueOf(keys.next()).toString();// or other
                // type
                Object values = second.get(key);
                first.putOpt(key, values);
            }

            return first.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String addKeyToJson(String oldJson, String key, String value) {
        UniFixLog.info(tag, "addKeyToJson jsonString | key | value : " +
                oldJson + " | " + key + " | " + value);
        String result = oldJson;
        try {
            //防止出现new JSONObject("")对象报空异常
            if (!UniFixUtils.isNullOrNil(oldJson, key, value)) {
                JSONObject o = new JSONObject(oldJson);
                o.putOpt(key, value);
                result = o.toString();
            }
        } catch (Exception e) {

        }

        return result;

    }

}
