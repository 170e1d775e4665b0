/*
 * Works out how many bytes are still to be downloaded for an APK or for a set of so zip packages,
 * or reads a stored so value. The APK and zip paths describe each file as DownloadManager-style
 * JSON: a "downfile" array whose entries have targeturl, filepath, size and hash. For each entry,
 * DownFile reports whether the file is finished, partly downloaded or not started.
 * getRemainingDownloadSize subtracts the downloaded bytes from a given total, while
 * getAccumulativeRemainingDownloadSize adds up what each file still needs. The zip path first
 * tries to rebuild its config from a saved so_download_list.json, and falls back to building one
 * from soDownloadList. Every method that builds DownFile objects first calls initDownloader, which
 * uses the static initialized flag to run DownloadManager.init only once; results use -1 for
 * errors and 1024 in place of zero.
 */
package com.netease.ntunisdk.unifix.util;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.netease.ntunisdk.unifix.Share.ShareFunc;
import com.netease.ntunisdk.unifix_hotfix_library.util.FileProcessingUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 下载大小检查工具类
 * 用于计算各种类型文件的剩余下载大小
 */
public class DownloadSizeChecker
{
    /**
     * Log tag shared by every debug, warn and error message in this class.
     */
    public static final String TAG = "CheckDownloadSize";

    // DownloadManager 是否已初始化的标志，确保初始化仅执行一次
    public static boolean initialized;

    /**
     * Subtracts from allDnSize the bytes already on disk. A finished file counts its configured
     * "size", a partly downloaded file counts its temp file length, and a file not yet started
     * counts nothing. Example: allDnSize 10000, one finished file of size 4000 and one temp file
     * of 1500 bytes give 10000 - 4000 - 1500 = 4500. A missing or empty downfile array, a negative
     * result or any throwable gives -1.
     */
    public static long getRemainingDownloadSize( Context context, JSONObject jsonDownloadConfig, long allDnSize)
    {
        try
        {
            // Initializes DownloadManager, once per process, before BaseModel and DownFile are
            // built from the config.
            initDownloader( context );

            if ( UniFixLog.enabled )
                UniFixLog.debug( TAG, "jsonDownloadConfig: " + jsonDownloadConfig );
            // One BaseModel built from the whole config is shared by every DownFile created in the
            // loop.
            BaseModel b = BaseModel.newInstance( jsonDownloadConfig );
            JSONArray downfile = jsonDownloadConfig.optJSONArray( "downfile" );
            // With no file entries there is nothing to measure, so the size is reported as unknown
            // (-1) rather than as allDnSize.
            if (downfile == null || downfile.length() == 0)
            {
                return -1;
            }
            long remainDnSize = allDnSize;
            for ( int i = 0; i < downfile.length(); i ++ )
            {
                JSONObject jFile = downfile.optJSONObject( i );
                // Entries that are not JSON objects are skipped rather than failing the whole
                // calculation.
                if ( jFile == null )
                {
                    continue;
                }
                DownFile d = DownFile.newInstance( b, jFile, (short)0 );

                long downloadSize = 0;
                // 无差分包时，已成功下载的文件，通过文件大小判断
                if ( d.dlFinished() ){
                    UniFixLog.debug( TAG,"getRemainingDownloadSize -> finished file: " + d.filepath);
                    // A finished file counts its configured size from the JSON, not its length on
                    // disk.
                    downloadSize = jFile.optLong( "size" );
                }
                else if ( d.dlParted() )
                {
                    // 无差分包时，未下载完的文件，获取临时文件的大小
                    downloadSize = d.tmpFileLength();
                    UniFixLog.debug( TAG,"getRemainingDownloadSize -> temp file: " + d.tmpFileLength() + "  " + d.tmpfilepath);
                }
                else
                {
                    // 无差分包时，还未下载的文件
                    continue;
                }

                // Only finished or partial files reach this line; files not yet started were
                // skipped above, so their bytes stay in the remaining total.
                remainDnSize -= downloadSize;
            }
            // 防止由于 zip 下载完成后文件大小产生的细微差距，导致最终剩余大小为0，DownloadManager使用时当0下载完成，所以将备选默认值设置为1KB
            if ( remainDnSize == 0 )
            {
                remainDnSize = 1024;
            }
            else if ( remainDnSize < 0 )
            {
                // A negative total means the counted bytes exceed allDnSize. Example: allDnSize
                // 3000 with a finished file of size 4000 gives -1000, which is reported as -1, the
                // same value as an error.
                UniFixLog.warn(TAG, "getRemainingDownloadSize -> allDownloadSize lower than downloaded, raw: " + remainDnSize);
                remainDnSize = -1;
            }

            return remainDnSize;
        }
        catch ( Throwable t )
        {
            // The stack trace is printed only when logging is enabled; control then falls through
            // to return -1.
            if ( UniFixLog.enabled )
                t.printStackTrace();
        }

        // 发生异常情况时返回 -1
        return -1;
    }

    /**
     * 计算 APK 取剩余未下载文件大小，单位为 Byte。
     * 如果 APK 已下载完成，那么返回值为1024
     * 如果计算出现异常，那么返回值为-1
     *
     * @param filePath APK 的保存路径
     * @param allDownloadSize APK 的总大小
     * @param downloadAddress APK 下载地址
     * @return APK 取剩余未下载文件的大小，单位为 Byte
     */
    public static long getApkRemainingDownloadSize( Context context, String filePath,long allDownloadSize, String downloadAddress )
    {
        try
        {
            UniFixLog.debug(TAG, "getApkRemainingDownloadSize -> filePath: " + filePath);
            UniFixLog.debug(TAG, "getApkRemainingDownloadSize -> allDownloadSize: " + allDownloadSize);
            UniFixLog.debug(TAG, "getApkRemainingDownloadSize -> downloadAddress: " + downloadAddress);
            // Without a context or a path the temp file can't be checked, so the size is unknown
            // (-1).
            if (context == null)
            {
                return -1;
            }
            if ( TextUtils.isEmpty( filePath ) )
            {
                return -1;
            }
            File file = new File( filePath );
            File dir = file.getParentFile();

            // 文件夹都不存在，那么也不存在临时文件
            if ( dir == null || !dir.exists() )
            {
                return -1;
            }

            // Builds a one-entry config for the APK. allDownloadSize is both the entry size and
            // the total, so a finished APK yields 0, which is turned into 1024. Example: total
            // 50,000,000 with a 20,000,000-byte temp file gives 30,000,000.
            JSONObject jDownloadConfig = new JSONObject();
            // 构造符合 DownloadManager 格式的下载配置 json
            JSONArray jArrDownFile = new JSONArray();
            jDownloadConfig.put("downfile", jArrDownFile);
            JSONObject jObjDownFile = new JSONObject();
            jArrDownFile.put( jObjDownFile );
            jObjDownFile.put("targeturl", downloadAddress);
            jObjDownFile.put("filepath", filePath);
            jObjDownFile.put("size", allDownloadSize);
            jObjDownFile.put("hash", "NotMD5");
            // 计算剩余需要下载的大小
            return getRemainingDownloadSize(context, jDownloadConfig, allDownloadSize );
        }
        catch ( Throwable t )
        {
            if ( UniFixLog.enabled )
                t.printStackTrace();
        }

        // 发生异常情况时返回 -1
        return -1;
    }


    /**
     * 计算 zip 资源取剩余未下载文件大小，单位为 Byte。
     * 如果 zip 已下载完成，那么返回值为1024
     * 如果计算出现异常，那么返回值为-1
     *
     * @param zipName zip 保存的顶级文件夹名称
     * @param soDownloadList 包含的 so 资源的 JSON 列表
     * @param soAdditionStartupInfo so 库 面板包下载配置
     * @param superSonicApkInfo 超音速下载配置
     * @param diffZipSize zip 包的全量大小，单位为 Byte
     * @return zip 取剩余未下载文件的大小，单位为 Byte
     */
    public static long getZipRemainingDownloadSize( Context context, String zipName, JSONArray soDownloadList,
                                                    JSONObject soAdditionStartupInfo, JSONObject superSonicApkInfo,long diffZipSize)
    {
        try{
            // Without an so list the zip contents can't be described, so -1 is returned.
            if ( soDownloadList == null || soDownloadList.length() == 0 )
            {
                return -1;
            }

            // If the zip's temp directory doesn't exist, nothing has been downloaded yet, and the
            // result is -1 rather than the full size.
            File tempDir = SoDownloader.getTempFile(context, zipName);
            if ( !tempDir.exists() )
            {
                return -1;
            }

            // 优先使用已保存的 so_download_list.json 构造下载配置
            JSONObject jBatchDownloadContent = buildSoDownloadList(tempDir, soDownloadList, soAdditionStartupInfo, superSonicApkInfo);
            // When the saved list can be rebuilt, sizes come from each entry and the remainders
            // are added up, so diffZipSize is not used on this path.
            if (jBatchDownloadContent != null){
                return getAccumulativeRemainingDownloadSize(context, jBatchDownloadContent);
            }


            // 构造符合 DownloadManager 格式的下载配置 json
            JSONArray jArrDownFile = new JSONArray();
            // Fallback config: one entry per so item, stored under tempDir by its "name", with
            // "zip_size" as its size. getJSONObject throws on a non-object item, which is caught
            // below and gives -1.
            for ( int i = 0; i < soDownloadList.length(); i ++ )
            {
                JSONObject jFile = soDownloadList.getJSONObject( i );
                JSONObject jObjDownFile = new JSONObject();
                jArrDownFile.put( jObjDownFile );
                jObjDownFile.put("targeturl", jFile.optString("zip_address"));
                jObjDownFile.put("filepath", tempDir + File.separator + jFile.optString("name"));
                jObjDownFile.put("size", jFile.optLong("zip_size"));
                jObjDownFile.put("hash", "NotMD5");
            }

            // so库面板包zip的处理
            if (soAdditionStartupInfo != null)
            {
                // Stored under the fixed name unity_sp_files.zip; buildSoDownloadList uses the
                // same name as its URL key.
                JSONObject jObjDownFile = new JSONObject();
                jArrDownFile.put( jObjDownFile );
                jObjDownFile.put("targeturl", soAdditionStartupInfo.optString("address"));
                jObjDownFile.put("filepath", tempDir + File.separator + "unity_sp_files.zip");
                jObjDownFile.put("size", soAdditionStartupInfo.optLong("size"));
                jObjDownFile.put("hash", "NotMD5");
            }

            //超音速so 包下载配置
            if (superSonicApkInfo != null)
            {
                // Stored under the fixed name so_addition.zip, which matches the key used in
                // buildSoDownloadList.
                JSONObject jObjDownFile = new JSONObject();
                jArrDownFile.put( jObjDownFile );
                jObjDownFile.put("targeturl", superSonicApkInfo.optString("zip_address"));
                jObjDownFile.put("filepath", tempDir + File.separator + "so_addition.zip");
                jObjDownFile.put("size", superSonicApkInfo.optLong("zip_size"));
                jObjDownFile.put("hash", "NotMD5");
            }

            JSONObject jDownloadConfig = new JSONObject();
            jDownloadConfig.put("downfile", jArrDownFile);

            // 计算剩余需要下载的大小
            return getRemainingDownloadSize(context, jDownloadConfig, diffZipSize );
        }
        catch ( Throwable t )
        {
            if ( UniFixLog.enabled )
                t.printStackTrace();
        }
        return -1;
    }


    /**
     * 获取缓存的 so 库剩余下载大小，单位为 Byte
     *
     * @return so 库剩余下载大小，单位为 Byte，大于0才生效，否则返回0
     */
    public static long getCacheSoRemainingDownloadSize()
    {
        // Only a positive value that parses as a long is returned. An empty, unparsable, zero or
        // negative value gives 0.
        String soRemainingDownloadSizeStr = ShareFunc.getPropStr("so_remaining_download_size");
        UniFixLog.debug(TAG, "getCacheSoRemainingDownloadSize -> soRemainingDownloadSizeStr: " + soRemainingDownloadSizeStr );
        if ( !TextUtils.isEmpty( soRemainingDownloadSizeStr ) )
        {
            try
            {
                long soRemainingDownloadSize = Long.parseLong( soRemainingDownloadSizeStr );
                if ( soRemainingDownloadSize > 0 )
                {
                    return soRemainingDownloadSize;
                }
            }
            catch ( Throwable t )
            {
                if ( UniFixLog.enabled )
                    t.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Rebuilds a download config from the "downfile" list saved in so_download_list.json. Each
     * entry's name and size come from that file, and its URL comes from the current soDownloadList
     * ("zip_address", else "address") or from the two extra infos. Returns null if the file is
     * missing, unreadable or empty, or if any entry is not an object, has no name, has a size of 0
     * or less, or has no known URL; the caller then falls back to soDownloadList.
     */
    public static JSONObject buildSoDownloadList( File soDownloadDir, JSONArray soDownloadList,
                                                   JSONObject soAdditionStartupInfo, JSONObject superSonicApkInfo )
    {
        try
        {
            if ( soDownloadDir == null || soDownloadList == null )
            {
                return null;
            }

            File soDownloadListFile = new File(soDownloadDir, "so_download_list.json");
            if (!soDownloadListFile.exists())
            {
                return null;
            }

            JSONObject soDownloadListJson = FileProcessingUtils.readJsonObject(soDownloadListFile);
            if (soDownloadListJson == null)
            {
                return null;
            }

            JSONArray downfileArray = soDownloadListJson.optJSONArray("downfile");
            if (downfileArray == null || downfileArray.length() == 0)
            {
                return null;
            }

            // Maps each file name to its URL. Items with the same name keep the last URL.
            Map<String, String> downloadAddressMap = new HashMap<>();
            for (int i = 0; i < soDownloadList.length(); i++)
            {
                JSONObject jFile = soDownloadList.optJSONObject( i );
                if (jFile != null)
                {
                    String downloadAddress = jFile.optString("zip_address");
                    if (TextUtils.isEmpty(downloadAddress))
                    {
                        downloadAddress = jFile.optString("address");
                    }
                    downloadAddressMap.put(jFile.optString("name"), downloadAddress);
                }
            }

            if (soAdditionStartupInfo != null) {
                // The extra packages are added after the so items, so they replace any so item
                // that has the same file name.
                downloadAddressMap.put("unity_sp_files.zip", soAdditionStartupInfo.optString("address"));
            }

            if (superSonicApkInfo != null) {
                downloadAddressMap.put("so_addition.zip", superSonicApkInfo.optString("zip_address"));
            }

            JSONArray rebuiltArray = new JSONArray();
            for (int i = 0; i < downfileArray.length(); i++)
            {
                JSONObject oldItem = downfileArray.optJSONObject(i);
                if (oldItem == null)
                {
                    // One bad entry discards the whole rebuilt list; a partial config is never
                    // returned.
                    return null;
                }
                String fileName = oldItem.optString("name");
                long size = oldItem.optLong("size");
                String targetUrl = downloadAddressMap.get(fileName);
                if (TextUtils.isEmpty(fileName) || size <= 0 || TextUtils.isEmpty(targetUrl))
                {
                    return null;
                }
                JSONObject newItem = new JSONObject();
                newItem.put("targeturl", targetUrl);
                // Paths are rebuilt under soDownloadDir, so the saved list only needs file names
                // and sizes.
                newItem.put("filepath", soDownloadDir + File.separator + fileName);
                newItem.put("size", size);
                newItem.put("hash", "NotMD5");
                rebuiltArray.put(newItem);
            }

            JSONObject newConfig = new JSONObject();
            newConfig.put("downfile", rebuiltArray);
            return newConfig;
        }
        catch ( Throwable t )
        {
            if ( UniFixLog.enabled )
                t.printStackTrace();
            return null;
        }
    }

    /**
     * Adds up what each file still needs instead of subtracting from a total. A file not yet
     * started adds its full size, a partial file adds its size minus its temp length, and a
     * finished file adds 0. Example: 3000 finished, 5000 with 2000 in temp, and 1000 not started
     * give 0 + 3000 + 1000 = 4000. A total of 0 becomes 1024; -1 means error.
     */
    public static long getAccumulativeRemainingDownloadSize( Context context, JSONObject jsonDownloadConfig )
    {
        try
        {
            initDownloader( context );

            BaseModel b = BaseModel.newInstance( jsonDownloadConfig );
            JSONArray downfile = jsonDownloadConfig.optJSONArray( "downfile" );
            if (downfile == null || downfile.length() == 0)
            {
                return -1;
            }

            long remainDnSize = 0;
            for ( int i = 0; i < downfile.length(); i ++ )
            {
                JSONObject jFile = downfile.optJSONObject( i );
                if ( jFile == null )
                {
                    continue;
                }
                DownFile d = DownFile.newInstance( b, jFile, (short)0 );

                long downloadSize = 0;
                // 无差分包时，已成功下载的文件，通过文件大小判断
                if ( d.dlFinished() )
                {
                    UniFixLog.debug( TAG,"getAccumulativeRemainingDownloadSize -> finished file: " + d.filepath);
                    downloadSize = jFile.optLong( "size" );
                }
                else if ( d.dlParted() )
                {
                    // 无差分包时，未下载完的文件，获取临时文件的大小
                    downloadSize = d.tmpFileLength();
                    UniFixLog.debug( TAG,"getAccumulativeRemainingDownloadSize -> temp file: " + d.tmpFileLength() + "  " + d.tmpfilepath);
                }
                else
                {
                    // 无差分包时，还未下载的文件
                    remainDnSize += jFile.optLong( "size" );
                    continue;
                }

                // For a finished file this adds size - size = 0. The max keeps a temp file longer
                // than the configured size from lowering the total.
                remainDnSize += Math.max( 0, jFile.optLong( "size" ) - downloadSize );
            }

            // 防止由于 zip 下载完成后文件大小产生的细微差距，导致最终剩余大小为0，DownloadManager使用时当0下载完成，所以将备选默认值设置为1KB
            if ( remainDnSize == 0 )
            {
                remainDnSize = 1024;
            }

            return remainDnSize;
        }
        catch ( Throwable t )
        {
            if ( UniFixLog.enabled )
                t.printStackTrace();
        }

        // 发生异常情况时返回 -1
        return -1;
    }

    /**
     * 获取指定下载文件在下载目录下的临时文件名
     *
     * @param tempFileName 目标下载文件
     * @param downloadUrl 目标下载文件的下载链接
     * @param fileSize 目标下载文件的文件大小
     *
     * @return 下载临时文件名
     */
    public static String getDiffTempFileName( Context context, String tempFileName, String downloadUrl, long fileSize )
    {
        try
        {
            initDownloader( context );

            // The diff file is placed in the directory from UniFixUtils.getDir, so the temp path
            // DownFile derives refers to that directory.
            String downloadDir = UniFixUtils.getDir( context );
            String diffPath = downloadDir + File.separator + tempFileName;
            UniFixLog.debug(TAG, "getDiffTempFileName -> filePath: " + diffPath);
            JSONObject jDownloadConfig = new JSONObject();
            // 构造符合 DownloadManager 格式的下载配置 json
            JSONArray jArrDownFile = new JSONArray();
            jDownloadConfig.put("downfile", jArrDownFile);
            JSONObject jObjDownFile = new JSONObject();
            jArrDownFile.put( jObjDownFile );
            jObjDownFile.put("targeturl", downloadUrl);
            jObjDownFile.put("filepath", diffPath);
            jObjDownFile.put("size", fileSize);
            jObjDownFile.put("hash", "NotMD5");

            // 构建可用于下载的 BaseModel 对象
            BaseModel b = BaseModel.newInstance( jDownloadConfig );
            // DownFile is built only to get the temp path it derives for this URL, path and size;
            // nothing is downloaded here.
            DownFile d = DownFile.newInstance( b, jObjDownFile, (short)0);

            UniFixLog.debug(TAG, "getDiffTempFileName -> tmpfilepath: " + d.tmpfilepath);
            // Only a partly downloaded file returns its temp file name. A finished or missing
            // file, or an error, gives the empty string below.
            if ( d.dlParted() )
            {
                return new File(d.tmpfilepath).getName();
            }
        }
        catch ( Throwable t )
        {
            if ( UniFixLog.enabled )
                t.printStackTrace();
        }

        // 没有未完成的临时文件时，返回一个空字串
        return "";
    }

    /**
     * 初始化 {@code DownloadManager}
     * <p>此方法确保 {@code DownloadManager.init(context)} 仅调用一次，重复调用将被忽略。</p>
     *
     * @param context 用于初始化 {@code DownloadManager} 的上下文对象
     */
    public static void initDownloader(Context context)
    {
        if (initialized)
        {
            return;
        }
        // The flag is set only after init returns, so if init throws, the next call tries again.
        DownloadManager.init( context );
        initialized = true;
    }
}
