/*
 * Rolls back the local APK and SO update state. Each side records its current version as ignored
 * through VersionInfoStore. The APK side then marks its config file with is_rollback 1, and the SO
 * side invalidates every stored SO version. reset runs both and succeeds only if both do.
 */
package com.netease.ntunisdk.unifix;

import android.content.Context;

import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix.util.UniFixLog;
import com.netease.ntunisdk.unifix.util.UniFixUtils;
import com.netease.ntunisdk.unifix.util.VersionInfoStore;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlLocalState {

    public static final String logTag = "ControlLocalState";

    /**
     * 本地状态回滚：同时回滚 APK 与 SO 的本地状态。
     */
    public static boolean reset(Context context) {
        UniFixLog.debug(logTag, "reset ->");
        // Both calls run before the results are combined, so an APK failure never skips the SO
        // rollback.
        boolean resetApk = resetApk(context);
        boolean resetSo = resetSo(context);
        return resetSo && resetApk; //这里对so和apk的回退做一个逻辑与操作。
    }

    /**
     * 回滚本地ApK状态。
     * @param context
     * @return
     */
    public static boolean resetApk(Context context){
        UniFixLog.debug(logTag, "resetApk ->");
        boolean versionInfoResult = false;
        int versionCode = ShareFunc.getPropInt("version_code", 0);
        int baseVersionCode = ShareFunc.getPropInt("base_version_code", 0);
        UniFixLog.debug(logTag, "resetApk -> versionCode: "+ versionCode + " ; baseVersionCode: " + baseVersionCode);
        //可以确定当前无法回滚。
        if (versionCode == 0 || baseVersionCode == 0){
            return false;
        }
        // Example: version_code 120 with base_version_code 100 records 120 as ignored; equal
        // values return true with nothing written.
        if (versionCode !=baseVersionCode){
            //把当前版本记为忽略版本
            versionInfoResult = VersionInfoStore.setApkIgnoreVersion(context, versionCode);
        }else {
            //版本一致，无需回滚
            return true;
        }
        if (versionInfoResult) {
            //忽略版本写入成功后，把 APK 配置标记为已回滚。
            File baseDir =new File(UniFixUtils.getDir(context));
            File apkConfigInfo = new File(baseDir,"unifixApkConfig.info");
            // A missing config file counts as success, as there is no flag to set.
            if (!apkConfigInfo.exists()) {
                return true;
            }
            JSONObject apkConfigJsonObject = FileProcessingUtils.readJsonObject(apkConfigInfo);
            // A null read returns false, yet the ignore version written above stays recorded.
            if (apkConfigJsonObject == null){
                return false;
            }
            try {
                apkConfigJsonObject.put("is_rollback", 1);
                return FileProcessingUtils.writeJsonObject(apkConfigInfo, apkConfigJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                UniFixLog.info(logTag, "resetApk JSONException: " +e.getMessage());
                return false;
            }
        }else {
            return false;
        }
    }

    /**
     * 回滚local的SO状态。
     * @param context 应用Context入参。
     * @return 忽略版本写入与 SO 版本作废都成功时为 TRUE。
     */
    public static boolean resetSo(Context context){
        UniFixLog.debug(logTag, "resetSo ->");
        boolean verResult = true;
        // Only an Integer value is recorded; a missing or other-typed value skips the ignore write
        // and leaves verResult true.
        Object obj = UniFixSoUtils.getSoConfigInfoByKey(context, "so_version_code");
        if (obj instanceof Integer){
            int versionCode = (Integer) obj;
            verResult = VersionInfoStore.setSoIgnoreVersion(context, versionCode);
        }
        // Invalidation runs even when the ignore write failed, so both steps always happen.
        boolean deleteResult = UniFixSoUtils.invalidateAllSoVersions(context);
        return deleteResult && verResult;
    }

}
