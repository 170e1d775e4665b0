/*
 * Stores a boolean reset flag in a private preferences file. Separately, it deletes the so root
 * directory, the UniFix directory, the Unity info file and three app-private directories. The
 * saved "abis" config value is carried across that wipe. Reading the flag and deleting the files
 * are independent calls.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.unifix_hotfix_library.util.UnityTools;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixInfoUtil;
import com.netease.ntunisdk.unifix_hotfix_library.util.UniFixSoUtils;

import java.io.File;

import org.json.JSONArray;

public class ResetFlagController {
    public static final String versionLogTag = "VersionController4Test";

    public static final String prefsName = "uniFixSp4Test";
    public static final String resetKey = "isReset";

    public static boolean setResetFlag(Context context, boolean flag){
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(resetKey, flag);
        // commit writes synchronously and returns whether the write succeeded, so the caller
        // learns at once whether the flag was stored.
        return editor.commit();
    }

    public static boolean getResetFlag(Context context){
        SharedPreferences sp = context.getSharedPreferences(prefsName, 0);
        return sp.getBoolean(resetKey, false);
    }

    public static void deleteAllUfRelatedFiles(Context context){
        UniFixLog.debug(versionLogTag, "deleteAllUfRelatedFiles ->");
        // The "abis" value is read before the so root is deleted and saved again afterwards, so it
        // survives the wipe. A value that is not a JSONArray is not restored.
        Object obj = UniFixSoUtils.getOtherConfigValue(context, "abis");
        JSONArray bup = obj instanceof JSONArray ? (JSONArray) obj : null;

        File fileSoDirBase = UniFixSoUtils.getSoUfRootDir(context);
        UniFixSoUtils.deleteFileTree(fileSoDirBase, null);
        if (bup != null){
            UniFixSoUtils.saveOtherConfigValue(context, "abis", bup);
        }

        String uniFixDirPath = UniFixInfoUtil.getUniFixDir(context);
        UniFixSoUtils.deleteFileTree(new File(uniFixDirPath), null);

        File unityFix = UnityTools.getUnityInfoFile(context);
        UniFixSoUtils.deleteFileTree(unityFix, null);

        // getDir creates a directory when it is missing, so these calls may create each directory
        // just before it is deleted.
        File verDir = context.getDir("uf_ver", Context.MODE_PRIVATE);
        File dataDir = context.getDir("uf_data",Context.MODE_PRIVATE);
        File dataUnityDir = context.getDir("uf_unity_info", Context.MODE_PRIVATE);

        UniFixSoUtils.deleteFileTree(verDir, null);
        UniFixSoUtils.deleteFileTree(dataDir, null);
        UniFixSoUtils.deleteFileTree(dataUnityDir, null);
    }
}
