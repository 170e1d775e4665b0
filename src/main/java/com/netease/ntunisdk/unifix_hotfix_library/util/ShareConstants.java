/*
 * Holds constants shared across the library: lower-case field names, info file names, hash
 * algorithm names, Android ABI names, dex suffixes and message strings. It also holds one integer
 * status code and one precompiled pattern for dex file names.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

import java.util.regex.Pattern;

/**
 * unifix 配置文件的一些Key定义
 */
public class ShareConstants {

    /**
     * The value matches the lib folder name that holds native libraries inside an APK.
     */
    public static final String SO_PATH = "lib";
    /**
     * Hash algorithm names; the SHA-256 value keeps its hyphen while the SHA1 value has none, so
     * the spellings are not uniform.
     */
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA-256";
    /**
     * Each value here is its constant's name in lower case.
     */
    public static final String PROJECT = "project";
    public static final String GAME_ID = "game_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String APPKEY = "appkey";
    public static final String VERSION_CODE = "version_code";
    public static final String REGION = "region";
    public static final String TRANSID = "transid";
    public static final String LANGUAGE = "language";
    public static final String PACKAGE_NAME = "package_name";
    public static final String CONFIG_INFO_STR = "config_info_str";
    /**
     * Info file names; the apk config and other files each have a Backup-suffixed twin, while the
     * application info file has none.
     */
    public static final String UNIFIX_APK_CONFIG_INFO = "unifixApkConfig.info";
    public static final String UNIFIX_APK_CONFIG_INFO_BACKUP = "unifixApkConfigBackup.info";
    public static final String UNIFIX_OTHER_INFO = "unifixOther.info";
    public static final String UNIFIX_OTHER_INFO_BACKUP = "unifixOtherBackup.info";
    public static final String UNIFIX_APPLICATION_INFO = "unifixApplication.info";
    public static final String BUNDLE_IDENTIFIER = "bundle_identifier";
    /**
     * NEW_ and OLD_ pairs cover apk MD5, version code and version name; NEW_APK_NAME and
     * BASE_APK_PATH have no counterpart.
     */
    public static final String NEW_APK_MD5 = "new_apk_md5";
    public static final String OLD_APK_MD5 = "old_apk_md5";
    public static final String NEW_APK_VERSION_CODE = "new_apk_version_code";
    public static final String OLD_APK_VERSION_CODE = "old_apk_version_code";
    public static final String IS_BASE_VERSION_CODE = "is_base_version_code";
    public static final String NEW_APK_NAME = "new_apk_name";

    public static final String BASE_APK_PATH = "base_apk_path";
    public static final String NEW_APK_VERSION_NAME = "new_apk_version_name";
    public static final String OLD_APK_VERSION_NAME = "old_apk_version_name";
    public static final String PROMPT_TITLE = "prompt_title";
    public static final String PROMPT_CONTENT = "prompt_content";
    public static final String PROMPT_NETWORK = "prompt_network";
    public static final String PROMPT_AFTER = "prompt_after";
    /**
     * URL_PATH uses the camelCase value urlPath, unlike the snake_case values around it.
     */
    public static final String DIFF_MD5 = "diff_md5";
    public static final String DIFF_NAME = "diff_name";
    public static final String URL_PATH = "urlPath";
    public static final String DIFF_HASH_VALUE = "diff_hash_value";
    public static final String DIFF_ADDRESS = "diff_address";
    public static final String IS_EMULATOR = "is_emulator";    //是否模拟器
    public static final String ALLOW_UNIFIX = "allow_unifix";    //是否允许UniFix
    public static final String ALLOW_UNIFIX_BACKUP = "allow_unifix_backup";    //是否允许UniFix_backup
    public static final String ALLOW_ROOT = "allow_root";
    public static final String ALLOW_EMULATOR = "allow_emulator";
    public static final String IS_ROLLBACK = "is_rollback";    //是否UniFix版本回退
    public static final String IP = "ip";    //ip地址
    /**
     * Each value here is its constant's name in lower case.
     */
    public static final String MOBILE_VER = "mobile_ver";
    public static final String MODEL = "model";
    public static final String ANDROID_VER = "android_ver";
    public static final String UNISDK_VER = "unisdk_ver";
    public static final String APP_VER = "app_ver";
    public static final String IMEI = "imei";
    public static final String MAC = "mac";
    public static final String DIRECTORY = "directory";
    public static final String EXTRAS = "extras";
    /**
     * These values drop the DISTRICT_ prefix of the constant names.
     */
    public static final String DISTRICT_COUNTRY_CN = "country_cn";    //国家
    public static final String DISTRICT_CITY_CN = "city_cn";         //城市
    public static final String DISTRICT_SUBDIVISION_CN = "subdivision_cn";	//行政区域
    public static final String FORCED_INSTALLATION = "forced_installation";     //是否强制安装
    public static final String OVERLAY_INSTALLATION = "overlay_installation";  //是否覆盖安装
    public static final String DEVICE_ID = "device_id"; //UniFix设备标识
    public static final String HAS_RUN_IN_MAIN_PROCESS = "has_run_in_main_process";
    /**
     * A name prefix rather than a complete value, unlike the constants around it.
     */
    public static final String CHANGED_CLASSES_DEX_PREFIX = "changed_classes";
    /**
     * ABI and SUB_ABI are field names; the LIB_ values below are the standard Android ABI
     * identifiers, which are also the lib subfolder names inside an APK.
     */
    public static final String ABI = "abi";
    public static final String SUB_ABI = "sub_abi";
    public static final String LIB_ARM64 = "arm64-v8a";
    public static final String LIB_ARMEABI_V = "armeabi-v7a";
    public static final String LIB_ARMEABI = "armeabi";
    public static final String LIB_X86_64 = "x86_64";
    public static final String LIB_X86 = "x86";
    public static final String SYSTEM_LEVEL = "system_level";
    public static final String ONLINE_STATUS = "online_status";
    /**
     * The suffix values include the leading dot, so they can be appended to a base name directly.
     */
    public static final String TEST_DEX_NAME = "test.dex";
    public static final String UNIFIX_DEX_SUFFIX = ".dex";
    public static final String UNIFIX_ODEX_SUFFIX = ".odex";
    /**
     * These are message strings rather than field names; CHECK_DEX_INSTALL_FAIL contains spaces
     * and mixed case, unlike the others.
     */
    public static final String CHECK_DEX_INSTALL_FAIL = "checkDexInstall failed";
    public static final String APPLICATION_FIX_FAILED = "application_fix_failed";
    public static final String APPLICATION_MATCH_FAILED = "application_match_failed";
    public static final String APPLICATION_MATCH_FAILED_CRASH_BACKUP = "application_match_failed_crash_backup";
    public static final String UNIFIX_NATIVE_LIBRAY_DIR = "unifix_native_library_dir";
    /**
     * Upper-case values that repeat the constant name without its META_DATA_ prefix.
     */
    public static final String META_DATA_UNIFIX_CHANNEL_ID = "UNIFIX_CHANNEL_ID";
    public static final String META_DATA_UNIFIX_APP_KEY = "UNIFIX_APP_KEY";
    public static final String META_DATA_UNIFIX_PROJECT = "UNIFIX_PROJECT";
    public static final String META_DATA_UNIFIX_SERVER_NAME = "UNIFIX_SERVER_NAME";
    public static final String BRAND = "brand"; //机型品牌
    public static final String UNIFIX_STATUS = "unifix_status";
    public static final String UNIFIX_LEVEL = "unifix_level";
    public static final String IS_UNIFIX = "is_unifix";
    /**
     * The one integer constant in this class, paired by name with the UNIFIX_STATUS string.
     */
    public static final int UNIFIX_STATUS_PATCH_SUCCESS = 1;
    public static final String UPDATE_REGULARLY = "update_regularly";
    public static final String FORCED_WIFI = "forced_wifi";
    public static final String UNFORCED_WIFI = "unforced_wifi";
    public static final String DIFF_SIZE = "diff_size";             //补丁文件大小
    public static final String NOTIFICATION_PROMPT = "notification_prompt";    //是否需要消息提示
    public static final String PROBABILITY = "probability";   //安装概率
    public static final String NETWORK_LIMITATION = "network_limitation";    //网络限制
    public static final String PRE_DOWNLOAD = "pre_download";   //是否需要提前下载
    public static final String SPLIT_APK_LIB_SUM = "split_apk_lib_sum";
    public static final String SPLIT_APK_DEX_SUM = "split_apk_dex_sum";
    public static final String SIGN_MD5 = "sign_md5";
    public static final String SIGN_SHA1 = "sign_sha1";
    public static final String VERSION_NAME = "version_name";
    public static final String UNIFIX_PATCH_AND_HOTFIX_EVENT = "unifix_patch_and_hotfix_event";       //事件上报
    public static final String SERVER_NAME = "server_name";
    public static final String NET_TYPE = "net_type";           //当前网络类型
    public static final String UNISDK_SUB_VER = "unisdk_sub_ver";
    public static final String UNIFIX_VERSION_CODE_CHANGE = "unifix_version_code_change";      //versionCode改变

    public static final String UNIFIX_EFFECTIVE = "unifix_effective";
    public static final String UNIFIX_PACKAGE_NAME = "uf";

    //overlay上报
    public static final String UNIFIX_OVERLAY_VERSION_CODE = "overlay_install_version_code";        //覆盖安装的版本号

    /**
     * Matches classes.dex through the empty first branch, classes2.dex to classes9.dex, and
     * classes10.dex upward, each optionally ending in .jar, which group 1 captures. classes1.dex
     * and classes01.dex do not match, since a single digit must be 2 to 9 and longer numbers
     * cannot start with 0.
     */
    public static final Pattern CLASS_N_PATTERN = Pattern.compile("classes(?:[2-9]{0,1}|[1-9][0-9]+)\\.dex(\\.jar)?");

}
