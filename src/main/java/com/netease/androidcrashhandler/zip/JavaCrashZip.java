/*
 * Prepares a Java crash directory for zipping. It decides whether the crash counts, records its
 * time and pid, and folds any OOM heap analysis JSON into the .javaOOM report. checkEffective
 * scans mFileNameList first and fills the name, time and pid fields. afterOperate then reads those
 * fields to pick one of four paths: merge an analysis already in the directory, copy one from the
 * plugin directory and merge it, trigger analysis of a new hprof and return 2, or go on with 1.
 * The last triggered hprof name is kept in SharedPreferences so one hprof does not start analysis
 * on two passes in a row.
 */
package com.netease.androidcrashhandler.zip;

import android.content.Context;
import android.text.TextUtils;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.jvmDumper.OOMMonitor;
import com.netease.androidcrashhandler.jvmDumper.base.JvmMonitorInitTask;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

public class JavaCrashZip extends BaseZip {
    private String mScreenShotFile; // 崩溃现场截屏
    /**
     * Name relative to mTargetDir; a non-empty value is what sends afterOperate into the OOM
     * branch.
     */
    private String mJavaOomFile; // .javaOOM 崩溃数据文件
    private String mOomAnalyzeJsonFile; // 内存插件的oom分析json文件，优先于 .hprof 逻辑
    /**
     * Last-modified time of the last .aci or .javaOOM file met in list order, returned by
     * actionTime.
     */
    private long mCrashTime;
    /**
     * Text before the first underscore of that file name, e.g. "1234_abc.javaOOM" gives "1234"; a
     * name with no underscore yields the whole name.
     */
    private String mPid;

    /**
     * One preferences file and one key hold only the latest triggered hprof name, since each save
     * overwrites it.
     */
    private static final String PREF_NAME = "crashhunter_java_oom";
    private static final String KEY_TRIGGERED_HPROF = "triggered_hprof_name";

    /**
     * Holds the first matching json and hprof found; either or both may stay null.
     */
    private static class OomPluginSearchResult {
        File jsonFile;
        File hprofFile;
    }

    public JavaCrashZip(ZipCore zipCore, String fileNamePrefix) {
        super(zipCore, fileNamePrefix);
    }

    @Override
    protected boolean checkEffective() {
        // Only a non-empty .aci or .javaOOM file sets this, so a directory holding just
        // screenshots or analysis JSON is not effective.
        boolean effective = false;
        for (String fileName : mFileNameList) {
            File file = new File(mTargetDir, fileName);
            if (file.length() <= 0) {
                LogUtils.e("trace","JavaCrashZip [checkEffective] file=" + fileName + " is empty");
                // The empty file is removed from disk, but its name stays in mFileNameList.
                file.delete();
                continue;
            }
            if (fileName.endsWith(".aci")) {
                // With several crash files, each later one overwrites mCrashTime and mPid.
                mCrashTime = new File(mTargetDir, fileName).lastModified();
                try {
                    String[] splitUin = fileName.split("_");
                    mPid = splitUin[0];
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (fileName.endsWith(".javaOOM")) {
                mJavaOomFile = fileName;
                mCrashTime = new File(mTargetDir, fileName).lastModified();
                try {
                    String[] splitUin = fileName.split("_");
                    mPid = splitUin[0];
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (fileName.startsWith("action_data_")) {
                mScreenShotFile = fileName;
                continue;
            } else if (fileName.startsWith("appdump_oom_") && fileName.endsWith(".json")) {
                mOomAnalyzeJsonFile = fileName;
                continue;
            } else {
                continue;
            }
            effective = true;
        }
        return effective;
    }

    @Override
    protected void preOprate() {
        return;
    }

    @Override
    protected String getErrorType() {
        return "ANDROID_JAVA_EXCEPTION";
    }

    @Override
    protected String getSubErrorType() {
        return "";
    }

    @Override
    protected long actionTime() {
        return mCrashTime;
    }

    @Override
    protected int afterOperate() {
        // 把 action_data 改为 jpg
        changeScreenShotFileSuffix(mScreenShotFile);

        if (!TextUtils.isEmpty(mJavaOomFile)) {
            // 连续OOM场景：如果本地已有分析完成的json，跳过hprof逻辑直接进入上传
            if (!TextUtils.isEmpty(mOomAnalyzeJsonFile)) {
                // 将分析json的字段合并进崩溃数据文件
                mergeOomAnalysisIntoReport();
                LogUtils.i("trace","JavaCrashZip [afterOperate] OOM report merged, proceed to zip");
            } else {
                // 插件可能已将分析json写入约定目录，先查找并复制到本次崩溃目录
                OomPluginSearchResult pluginResult = searchOomPluginDir();
                // A found JSON is preferred over a hprof even when both match the pid.
                if (pluginResult.jsonFile != null) {
                    // 分析json已存在
                    copyOomAnalysisJsonToCrashDir(pluginResult.jsonFile, pluginResult.hprofFile);
                    // 合并json内容到本次崩溃数据文件
                    mergeOomAnalysisIntoReport();
                    LogUtils.i("trace","JavaCrashZip [afterOperate] OOM report found in plugin dir and copied, proceed to zip");
                } else if (pluginResult.hprofFile != null) {
                    // hprof文件存在
                    String hprofName = pluginResult.hprofFile.getName();
                    String hprofPath = pluginResult.hprofFile.getAbsolutePath();
                    String triggeredName = getTriggeredHprofName();

                    LogUtils.i("trace","JavaCrashZip [afterOperate] hprof found: " + hprofName
                            + ", triggeredName: " + triggeredName);

                    // An empty stored name, from no context or a read failure, also counts as new,
                    // so that case always triggers analysis.
                    if (TextUtils.isEmpty(triggeredName) || !triggeredName.equals(hprofName)) {
                        // 新的hprof，触发OOM分析，跳过本次zip
                        saveTriggeredHprofName(hprofName);
                        triggerOomAnalysisFromHprof(hprofPath);
                        LogUtils.i("trace","JavaCrashZip [afterOperate] hprof found in OOM dir, trigger analysis and skip zip: " + hprofName);
                        // Returns 2 rather than 1, which the inline comment calls skipping this
                        // zip; the next pass sees the saved name and takes the path below.
                        return 2;
                    }
                    // 该hprof已经触发过分析，清理残留后继续正常流程上报
                    LogUtils.i("trace","JavaCrashZip [afterOperate] hprof already triggered, proceed without analysis: " + hprofName);
                    // Deleting the hprof means a later pass with the same pid finds nothing and
                    // takes the plain OOM path.
                    pluginResult.hprofFile.delete();
                } else {
                    LogUtils.i("trace","JavaCrashZip [afterOperate] OOM without hprof, proceed normally");
                }
            }
        } else if (TextUtils.isEmpty(mOomAnalyzeJsonFile)) {
            // Only reached for non-OOM crashes whose directory holds no analysis JSON yet.
            findOOMAnalyzeFile(mPid);
        }
        return 1;
    }

    @Override
    protected void connectFile() {
        return;
    }

    @Override
    protected boolean needExternalFile(String file) {
        return true;
    }

    /**
     * 查找插件产出的分析json和原始hprof文件。
     * 目录为 sUploadFilePath + JVM_OOM_STABLE_/memory/hprof-aly/，
     * 按PID匹配。
     */
    private OomPluginSearchResult searchOomPluginDir() {
        OomPluginSearchResult result = new OomPluginSearchResult();
        try {
            // Resolves to sUploadFilePath/JVM_OOM_STABLE_/memory/hprof-aly.
            File parentDir = new File(InitProxy.sUploadFilePath, "JVM_OOM_STABLE_" + File.separator + "memory" + File.separator + "hprof-aly");
            LogUtils.i("trace","JavaCrashZip [searchOomPluginDir] oomDir=" + parentDir.getAbsolutePath() + " mPid=" + mPid);
            if (!parentDir.exists() || !parentDir.isDirectory()) {
                LogUtils.i("trace","JavaCrashZip [searchOomPluginDir] oomDir not exists");
                return result;
            }
            // Without a pid there is nothing to match, so both fields stay null and afterOperate
            // proceeds normally.
            if (TextUtils.isEmpty(mPid)) {
                LogUtils.i("trace","JavaCrashZip [searchOomPluginDir] mPid is empty");
                return result;
            }

            // 遍历 parentDir 下所有文件，按PID匹配
            String pidPattern = "_" + mPid + "_";
            File[] files = parentDir.listFiles();
            if (files == null) {
                return result;
            }
            for (File f : files) {
                String filename = f.getName();
                if (!filename.contains(pidPattern)) {
                    continue;
                }
                // Empty JSON files are skipped; with several matches the first in listFiles order
                // wins, and that order is not defined.
                if (filename.endsWith(".json") && f.length() > 0 && result.jsonFile == null) {
                    result.jsonFile = f;
                    LogUtils.i("trace","JavaCrashZip [searchOomPluginDir] found json: " + filename);
                } else if (filename.endsWith(".hprof") && result.hprofFile == null) {
                    result.hprofFile = f;
                    LogUtils.i("trace","JavaCrashZip [searchOomPluginDir] found hprof: " + filename);
                }
                // Stops scanning once both kinds are found.
                if (result.jsonFile != null && result.hprofFile != null) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [searchOomPluginDir] err: " + e.getMessage());
        }
        return result;
    }

    /**
     * 将插件找到的分析json复制到本次崩溃目录，纳入此次zip上传。
     * @param jsonFile    分析json文件
     * @param pairedHprof hprof文件
     */
    private void copyOomAnalysisJsonToCrashDir(File jsonFile, File pairedHprof) {
        try {
            if (!jsonFile.exists()) {
                LogUtils.e("trace","JavaCrashZip [copyOomAnalysisJsonToCrashDir] src json not exists: " + jsonFile.getAbsolutePath());
                return;
            }
            File targetFile = new File(mTargetDir, jsonFile.getName());
            // The source and hprof are deleted only after a successful copy, so a failed copy
            // leaves both for a later pass.
            boolean copied = CUtil.copyFile(jsonFile.getAbsolutePath(), targetFile.getAbsolutePath());
            LogUtils.i("trace","JavaCrashZip [copyOomAnalysisJsonToCrashDir] copy result: " + copied
                    + " src=" + jsonFile.getAbsolutePath() + " target=" + targetFile.getAbsolutePath());
            if (copied) {
                mOomAnalyzeJsonFile = jsonFile.getName();
                // Adding the name lets mergeOomAnalysisIntoReport remove it from the upload list
                // again after merging.
                mFileNameList.add(jsonFile.getName());
                jsonFile.delete();
                LogUtils.i("trace","JavaCrashZip [copyOomAnalysisJsonToCrashDir] deleted src json: " + jsonFile.getAbsolutePath());
                if (pairedHprof != null && pairedHprof.exists()) {
                    pairedHprof.delete();
                    LogUtils.i("trace","JavaCrashZip [copyOomAnalysisJsonToCrashDir] deleted paired hprof: " + pairedHprof.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [copyOomAnalysisJsonToCrashDir] err: " + e.getMessage());
        }
    }

    /**
     * 获取已触发过OOM分析的hprof文件名。
     * 持久化在SharedPreferences中，确保进程被杀后仍然有效。
     */
    private String getTriggeredHprofName() {
        try {
            // Falls back to "" when there is no context or reading fails.
            android.content.Context ctx = NTCrashHunterKit.sharedKit().getContext();
            if (ctx != null) {
                android.content.SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
                return sp.getString(KEY_TRIGGERED_HPROF, "");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [getTriggeredHprofName] err: " + e.getMessage());
        }
        return "";
    }

    /**
     * 持久化记录已触发分析的hprof文件名。
     * @param hprofName hprof文件名
     */
    private void saveTriggeredHprofName(String hprofName) {
        try {
            android.content.Context ctx = NTCrashHunterKit.sharedKit().getContext();
            if (ctx != null) {
                android.content.SharedPreferences sp = ctx.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE);
                // apply() writes asynchronously; the in-memory value is visible to the next read
                // at once.
                sp.edit().putString(KEY_TRIGGERED_HPROF, hprofName).apply();
                LogUtils.i("trace","JavaCrashZip [saveTriggeredHprofName] saved: " + hprofName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [saveTriggeredHprofName] err: " + e.getMessage());
        }
    }

    /**
     * 通过OOM Hook保存的hprof文件路径触发插件进行OOM堆内存分析。
     * @param hprofPath hprof文件路径
     */
    private void triggerOomAnalysisFromHprof(String hprofPath) {
        try {
            // With the plugin disabled nothing is analysed, yet afterOperate has already saved the
            // name and returns 2.
            if (!ConfigCore.getInstance().isJavaOomPluginEnabled()) {
                LogUtils.i("trace","JavaCrashZip [triggerOomAnalysisFromHprof] not open oom plugin ");
                return;
            }

            LogUtils.i("trace","JavaCrashZip [triggerOomAnalysisFromHprof] hprofPath=" + hprofPath + " crashDir=" + mTargetDir);
            // 初始化OOM监控插件
            JvmMonitorInitTask.INSTANCE.init(NTCrashHunterKit.sharedKit().getContext());
            // 调用ZIP入口，传入hook已记录的信息
            OOMMonitor.INSTANCE.triggerAnalysisFromZip("" + InitProxy.sUploadFilePath + File.separator + "JVM_OOM_STABLE_", hprofPath, mTargetDir);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [triggerOomAnalysisFromHprof] err: " + e.getMessage());
        }
    }

    /**
     * 将json分析文件内容合并到本次崩溃生成的数据文件中。
     * 合并后从崩溃目录中删除独立的 JSON 文件。
     */
    private void mergeOomAnalysisIntoReport() {
        try {
            File crashFile = new File(mTargetDir, mJavaOomFile);
            File analysisFile = new File(mTargetDir, mOomAnalyzeJsonFile);
            // Requires mJavaOomFile and mOomAnalyzeJsonFile to be set; if either file is gone,
            // nothing changes.
            if (!crashFile.exists() || !analysisFile.exists()) {
                return;
            }

            // 读取崩溃数据文件
            String crashType = CUtil.file2Str(crashFile.getAbsolutePath());
            String analysisJsonStr = CUtil.file2Str(analysisFile.getAbsolutePath());

            // Empty content is parsed as {}; non-JSON content throws, is caught, and leaves both
            // files as they were.
            JSONObject crashJson = new JSONObject(TextUtils.isEmpty(crashType) ? "{}" : crashType);
            JSONObject analysisJson = new JSONObject(TextUtils.isEmpty(analysisJsonStr) ? "{}" : analysisJsonStr);

            // 将分析json的所有顶层字段合并到崩溃数据中
            Iterator<?> keys = analysisJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                // Keys are copied at top level and overwrite equal keys: if both files have
                // "type", the analysis value wins.
                crashJson.put(key, analysisJson.get(key));
            }

            // 写回崩溃数据文件，不新建文件
            CUtil.str2File(crashJson.toString(), mTargetDir, mJavaOomFile, true);

            LogUtils.i("trace","JavaCrashZip [mergeOomAnalysisIntoReport] merged fields from: " + mOomAnalyzeJsonFile);
            // 从上传列表中移除已合并的独立json文件
            mFileNameList.remove(mOomAnalyzeJsonFile);
            analysisFile.delete();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.e("trace","JavaCrashZip [mergeOomAnalysisIntoReport] err: " + e.getMessage());
        }
    }
}
