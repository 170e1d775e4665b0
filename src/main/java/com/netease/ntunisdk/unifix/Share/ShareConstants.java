/*
 * Collects the shared constants of this package: two separately numbered sets of int status codes,
 * string keys, file and folder names, ABI names, digest algorithm names, dialog text keys, a set
 * of bit masks and one compiled regex. Every int and String field here is a compile-time constant,
 * so the compiler copies its value into each class that reads it, and after a value changes every
 * user must be recompiled or it keeps the old one. CLASS_N_PATTERN is the only field that is not
 * such a constant; it is built once, when the class initializes.
 */
package com.netease.ntunisdk.unifix.Share;

import java.util.regex.Pattern;

/** 常量定义 */
public class ShareConstants
{
    /**
     * The query status codes form one set numbered 0 to 21 with no gaps or repeats, plus -1
     * further down. As plain ints they are not checked for uniqueness, so a new code needs the
     * next free value, 22.
     */
    public static final int QUERY_STATUS_SUCCESS = 0;

    public static final int QUERY_STATUS_MATCH_FAIL = 1;

    public static final int QUERY_STATUS_CONFIG_ALREADY_EXIST = 2;

    public static final int QUERY_STATUS_ACQUIRE_CONFIG_FAIL = 3;

    public static final int QUERY_STATUS_CONTEXT_NULL = 4;

    public static final int QUERY_STATUS_URL_NULL = 5;

    public static final int QUERY_STATUS_RETRY = 6;

    public static final int QUERY_STATUS_NO_UPDATE = 7;

    public static final int QUERY_STATUS_APPLICATION_FAILED = 8;

    public static final int QUERY_STATUS_IS_BASE_VERSION_CODE = 9;

    public static final int QUERY_STATUS_UNCONTROLLABLE_VER_UPDATE = 10;

    public static final int QUERY_STATUS_ALREADY_PRE_DOWNLOAD = 11;

    public static final int QUERY_STATUS_PRE_DOWNLOAD_AND_OVERLAY_ONLINE = 12;

    public static final int QUERY_STATUS_DIRECTLY_OVERLAY_INSTALL = 13;

    public static final int QUERY_STATUS_DIRECTLY_OVERLAY_INSTALL_FORCE = 14;

    /**
     * The 3 in the name is not the value; this code is 15.
     */
    public static final int QUERY_STATUS_CRASH_TIME_MORE_THAN_3 = 15;

    public static final int QUERY_STATUS_INTERNET_PROBLEM = 16;

    public static final int QUERY_STATUS_UNCONTROLLABLE_VER_UPDATE_OPTIONAL = 17;

    public static final int QUERY_STATUS_UNCONTROLLABLE_VER_UPDATE_DIRECTLY_OVERLAY_INSTALL = 18;

    public static final int QUERY_STATUS_CRASH_ROLLBACK_BROWSER_FALLBACK = 19;

    public static final int QUERY_STATUS_BROWSER_FALLBACK = 20;

    public static final int QUERY_STATUS_CRASH_TIME_MORE_THAN_3_OPTIONAL = 21;

    /**
     * Lies outside the 0 to 21 range of the query codes, so it can never equal any of them.
     */
    public static final int QUERY_STATUS_INVALID_VALUE = -1;

    /**
     * From here most String fields are keys whose value is the constant name in lower case, for
     * example APK_MD5 is "apk_md5". Some are not, such as REAL_UNIFIX_STATUS, UNIFIX_STATUS and
     * UNFORCED_UPDATE_DOWNLOAD_BEHAVIOR, so never derive a key from its constant name.
     */
    public static final String APK_MD5 = "apk_md5";

    public static final String APK_NAME = "apk_name";

    public static final String VERSION_NAME = "version_name";

    public static final String VERSION_CODE = "version_code";

    public static final String APK_SIZE = "apk_size";

    public static final String APK_DOWNLOAD_ADDRESS = "apk_download_address";

    public static final String DOWNLOAD_THREAD_NUM = "download_thread_num";

    /**
     * The _wifi settings are whole separate keys, not a suffix added at run time, so each one has
     * its own stored value.
     */
    public static final String DOWNLOAD_THREAD_NUM_WIFI = "download_thread_num_wifi";

    public static final String DOWNLOAD_NET_LIMIT = "download_net_limit";

    public static final String DOWNLOAD_NET_LIMIT_WIFI = "download_net_limit_wifi";

    public static final String SYSTEM_LEVEL = "system_level";

    public static final String FORCED_INSTALLATION = "forced_installation";

    public static final String OVERLAY_INSTALLATION = "overlay_installation";

    public static final String UNFORCED_WIFI = "unforced_wifi";

    public static final String FORCED_WIFI = "forced_wifi";

    public static final String NETWORK_LIMITATION = "network_limitation";

    public static final String PROMPT_CONTENT = "prompt_content";

    public static final String PROMPT_AFTER = "prompt_after";

    public static final String BUNDLE_IDENTIFIER = "bundle_identifier";

    public static final String SERVER_NAME = "server_name";

    public static final String GAME_ID = "game_id";

    public static final String APPKEY = "appkey";

    public static final String MAC = "mac";

    public static final String TRANSID = "transid";

    public static final String DEVICE_ID = "device_id";

    public static final String PACKAGE_NAME = "package_name";

    public static final String CHANNEL_ID = "channel_id";

    public static final String CPS_CHANNEL = "cps_channel";

    public static final String IP = "ip";

    public static final String ANDROID_VER = "android_ver";

    public static final String MODEL = "model";

    public static final String REGION = "region";

    public static final String LANGUAGE = "language";

    public static final String BRAND = "brand";

    public static final String PROJECT = "project";

    public static final String APP_VER = "app_ver";

    public static final String MOBILE_VER = "mobile_ver";

    public static final String UNISDK_VER = "unisdk_ver";

    public static final String UNISDK_SUB_VER = "unisdk_sub_ver";

    /**
     * A full file name that already ends in the same ".dex" text held by UNIFIX_DEX_SUFFIX.
     */
    public static final String TEST_DEX_NAME = "test.dex";

    public static final String UNIFIX_CONFIG_INFO = "unifixConfig.info";

    public static final String UNIFIX_APK_CONFIG_INFO = "unifixApkConfig.info";

    /**
     * Each backup name differs from its primary, for example "unifixApkConfig.info" and
     * "unifixApkConfigBackup.info", so the two files can exist side by side.
     */
    public static final String UNIFIX_APK_CONFIG_INFO_BACKUP = "unifixApkConfigBackup.info";

    public static final String UNIFIX_OTHER_INFO = "unifixOther.info";

    public static final String UNIFIX_OTHER_INFO_BACKUP = "unifixOtherBackup.info";

    public static final String UNIFIX_PRE_DOWNLOAD_INFO = "unifixPreDownload.info";

    /**
     * The value "unifix_device_id" differs from DEVICE_ID's "device_id", so the two keys never
     * collide.
     */
    public static final String UNIFIX_DEVICE_ID = "unifix_device_id";

    /**
     * The value "unifix_status" does not follow the name. The field named UNIFIX_STATUS holds
     * "record_unifix_status" instead, so these are two different keys.
     */
    public static final String REAL_UNIFIX_STATUS = "unifix_status";

    public static final String IS_ROLLBACK = "is_rollback";

    public static final String UNCONTROLLABLE_VER_FORCE = "uncontrollable_ver_force";

    public static final String UNCONTROLLABLE_VER_FROM_CRASH_ROLLBACK = "uncontrollable_ver_from_crash_rollback";

    public static final String LATEST_DOWNLOAD_FAULT_TOLERANCE = "latest_download_fault_tolerance";

    public static final String UNFORCE_PROMPT_UPDATE = "unforce_prompt_update";

    /**
     * 是否是cps包
     */
    public static final String IS_CPS_APK = "is_cps_apk";

    /**
     * 是否是uf包
     */
    public static final String IS_UNIFIX = "is_unifix";
    /**
     * 是否是基础apk的VersionCode
     */
    public static final String IS_BASE_VERSION_CODE = "is_base_version_code";
    /**
     * 非强制更新下次不再提示的标识位
     */
    public static final String IS_NOT_NEXT_TIME_UNFORCED = "is_not_next_time_unforced";

    /**
     * Mirrors IS_NOT_NEXT_TIME_UNFORCED but is a separate key, so the two flags are stored apart.
     */
    public static final String IS_NOT_NEXT_TIME_UNCONTROLLABLE_VER = "is_not_next_time_uncontrollable_ver";
    /**
     * 是否是叠加安装
     */
    public static final String IS_UNIFIX_OVERLAY = "is_unifix_overlay";

    public static final String IS_UNIFIX_DEFAULT_UPDATE = "is_unifix_default_update";

    public static final String SO_UPDATE_EXTRA = "so_update_extra";

    public static final String APK_UPDATE_EXTRA = "apk_update_extra";

    public static final String INTENT_PATCH_LIBS_PATH = "intent_patch_libs_path";

    public static final String NEW_APK_VERSION_CODE = "new_apk_version_code";

    public static final String NEW_APK_VERSION_NAME = "new_apk_version_name";

    public static final String NEW_APK_MD5 = "new_apk_md5";

    public static final String NEW_APK_MD5_HEX = "new_apk_md5_hex";

    /**
     * 新apk包的大小
     */
    public static final String NEW_APK_SIZE = "new_apk_size";

    /**
     * 新apk包文件名
     */
    public static final String NEW_APK_NAME = "new_apk_name";

    /**
     * 新apk包下载地址
     */
    public static final String NEW_APK_ADDRESS = "new_apk_address";

    /**
     * These keys differ from NEW_APK_VERSION_CODE and NEW_APK_VERSION_NAME, so both pairs can be
     * held at once.
     */
    public static final String NEW_FULL_APK_VERSION_CODE = "new_full_apk_version_code";

    public static final String NEW_FULL_APK_VERSION_NAME = "new_full_apk_version_name";

    /**
     * 用户正在使用的UF包versionCode
     */
    public static final String OLD_APK_VERSION_CODE = "old_apk_version_code";

    /**
     * 用户正在使用的UF包versionName
     */
    public static final String OLD_APK_VERSION_NAME = "old_apk_version_name";

    /**
     * 用户正在使用的UF包的摘要
     */
    public static final String OLD_APK_DIGEST = "old_apk_digest";

    public static final String NEW_APK_DOWNLOAD_SCORE = "new_apk_download_score";

    public static final String DIFF_SIZE = "diff_size";

    public static final String DIFF_ADDRESS = "diff_address";

    public static final String DIFF_DOWNLOAD_SCORE = "diff_download_score";

    public static final String DIFF_ARITHMETIC = "diff_arithmetic";

    public static final String DIFF_HASH_VALUE = "diff_hash_value";

    public static final String BACKGROUND_IMAGE_DOWNLOAD_ADDRESS = "background_image_download_address";

    /**
     * 1024 * 100 is folded to 102400 at compile time.
     */
    public static final int MD5_FILE_BUF_LENGTH = 1024 * 100;

    public static final String GET_CONFIG_URL_PATH = "get_config_url_path";

    public static final String POST_URL_PATH = "post_url_path";

    public static final String GET_UNCONTROLLABLE_URL_PATH = "get_uncontrollable_url_path";

    public static final String IS_EMULATOR = "is_emulator";

    public static final String ALLOW_EMULATOR = "allow_emulator";

    public static final String OVERLAY_UPDATE_OPTIONAL = "overlay_update_optional";

    public static final String OVERLAY_INSTALL_STATUS = "overlay_install_status";

    public static final String IS_OVERLAY_UPDATE = "is_overlay_update";

    public static final String ONLINE_STATUS = "online_status";

    /**
     * 当前热修复相关信息存储配置的文件夹
     */
    public static final String DIRECTORY = "directory";

    /**
     * The fix status codes run 0 to 11 and are numbered apart from the query codes, so one int
     * means different things in each set. For example, 9 is UNIFIX_STATUS_NOT_UPDATE here but
     * QUERY_STATUS_IS_BASE_VERSION_CODE above, so keep track of which set a value came from.
     */
    public static final int UNIFIX_STATUS_DOWNLOAD_SUCCESS = 0;

    public static final int UNIFIX_STATUS_PATCH_SUCCESS = 1;

    public static final int UNIFIX_STATUS_PATCH_FAIL = 2;

    public static final int UNIFIX_STATUS_NULL = 3;

    public static final int UNIFIX_STATUS_DOWNLOAD_FAILED = 4;

    public static final int UNIFIX_STATUS_FIX_START = 5;

    public static final int UNIFIX_STATUS_FIX_SUCCESS = 6;

    public static final int UNIFIX_STATUS_FIX_FAILED = 7;

    public static final int UNIFIX_STATUS_LAUNCH_CRASH = 8;

    public static final int UNIFIX_STATUS_NOT_UPDATE = 9;

    public static final int UNIFIX_STATUS_FALLBACK = 10;

    public static final int UNIFIX_STATUS_TIME_CONSUMED_REPORT = 11;

    /**
     * The value is "record_unifix_status", not the lower-cased name; REAL_UNIFIX_STATUS holds
     * "unifix_status".
     */
    public static final String UNIFIX_STATUS = "record_unifix_status";

    /**
     * These five values are the standard Android ABI names, spelled exactly as the folders under
     * an APK's lib directory. Hyphens and underscores matter, as in "armeabi-v7a" against
     * "x86_64".
     */
    public static final String LIB_ARMEABI = "armeabi";

    public static final String LIB_ARMEABI_V7A = "armeabi-v7a";

    public static final String LIB_ARM64_V8A = "arm64-v8a";

    public static final String LIB_X86 = "x86";

    public static final String LIB_X86_64 = "x86_64";

    /**
     * A bare folder name with no slash. Joined with an ABI name it gives a path such as
     * "lib/arm64-v8a".
     */
    public static final String SO_PATH = "lib";

    public static final String UNIFIX_LEVEL = "unifix_level";

    /**
     * Unlike most keys here, this value and the next two are upper case and equal to their
     * constant names.
     */
    public static final String IS_EXECUTE_QUERY_UPDATE = "IS_EXECUTE_QUERY_UPDATE";

    public static final String IS_DOWNLOAD_STATUS = "IS_DOWNLOAD_STATUS";

    public static final String IS_APP_LAUNCH_STATUS = "IS_APP_LAUNCH_STATUS";

    public static final String UNIFIX_PACKAGE_NAME = "uf";

    public static final String UNIFIX_APK_NAME = "unifixApk.apk";

    public static final String UNIFIX_APPLICATION_INFO = "unifixApplication.info";

    /**
     * The leading dot is included, so appending this to a bare name gives a file name with no
     * extra separator, for example "changed_classes" + ".dex" = "changed_classes.dex".
     */
    public static final String UNIFIX_DEX_SUFFIX = ".dex";

    public static final String UNIFIX_ODEX_SUFFIX = ".odex";

    /**
     * The algorithm name spellings are not uniform: SHA256 holds "SHA-256" with a hyphen, while
     * SHA1 holds "SHA1" without one.
     */
    public static final String MD5 = "MD5";

    public static final String SHA1 = "SHA1";

    public static final String SHA256 = "SHA-256";

    public static final String CHANGED_CLASSES_DEX_PREFIX = "changed_classes";

    public static final String APPLICATION_MATCH_FAILED = "application_match_failed";

    /**
     * A key apart from APPLICATION_MATCH_FAILED, so the two are stored separately.
     */
    public static final String APPLICATION_MATCH_FAILED_CRASH_BACKUP = "application_match_failed_crash_backup";

    public static final String APPLICATION_FIX_FAILED = "application_fix_failed";

    public static final String UNIFIX_NATIVE_LIBRAY_DIR = "unifix_native_library_dir";

    public static final String UNIFIX_PATCH_AND_HOTFIX_EVENT = "unifix_patch_and_hotfix_event";

    /**
     * 用户本次（如果执行了多次热修复，包括历史）操作是否有效
     */
    public static final String UNIFIX_EFFECTIVE = "unifix_effective";

    public static final String UNIFIX_VERSION_CODE_CHANGE = "unifix_version_code_change";

    public static final String UNIFIX_VERSION_CODE = "unifix_version_code";

    public static final String SIGN_MD5 = "sign_md5";

    public static final String SIGN_SHA1 = "sign_sha1";

    public static final String NETEASE = "netease";

    public static final String NETEASE_DEBUG = "netease_debug";

    public static final String DISTRICT_COUNTRY_CN = "country_cn";

    public static final String DISTRICT_SUBDIVISION_CN = "subdivision_cn";

    public static final String DISTRICT_CITY_CN = "city_cn";

    public static final String DIFF_NAME = "diff_name";

    public static final String OLD_APK_MD5 = "old_apk_md5";

    public static final String ENCRYPTED_IP = "encrypted_ip";

    public static final String DIFF_MD5 = "diff_md5";

    public static final String PROBABILITY = "probability";

    public static final String LAUNCH_CRASH_TIME = "launch_crash_time";

    public static final String PROMPT_NETWORK = "prompt_network";

    public static final String DIFF_DOWNLOAD_CODE = "diff_download_code";

    public static final String IMEI = "imei";

    public static final String ALLOW_ROOT = "allow_root";

    public static final String SPLIT_APK_DEX_SUM = "split_apk_dex_sum";

    public static final String SPLIT_APK_LIB_SUM = "split_apk_lib_sum";

    public static final String EXTRAS = "extras";

    public static final String NET_TYPE = "net_type";

    public static final String PRE_DOWNLOAD = "pre_download";

    public static final String ALLOW_UNIFIX = "allow_unifix";

    public static final String ALLOW_UNIFIX_BACKUP = "allow_unifix_backup";

    public static final String FAULT_TOLERANCE = "fault_tolerance";

    public static final String CONFIG_INFO_STR = "config_info_str";

    public static final String CUSTOM_FIELD = "custom_field";

    public static final String ABI = "abi";

    public static final String SUB_ABI = "sub_abi";

    /**
     * These four values are upper-case names equal to the constant names minus the META_DATA_
     * prefix, for example META_DATA_UNIFIX_PROJECT is "UNIFIX_PROJECT".
     */
    public static final String META_DATA_UNIFIX_PROJECT = "UNIFIX_PROJECT";

    public static final String META_DATA_UNIFIX_SERVER_NAME = "UNIFIX_SERVER_NAME";

    public static final String META_DATA_UNIFIX_APP_KEY = "UNIFIX_APP_KEY";

    public static final String META_DATA_UNIFIX_CHANNEL_ID = "UNIFIX_CHANNEL_ID";

    /**
     * Matches "classes" followed by either nothing, one digit from 2 to 9, or a number of two or
     * more digits not starting with 0, then ".dex" and an optional ".jar" that group 1 captures.
     * So "classes.dex", "classes2.dex", "classes10.dex" and "classes3.dex.jar" match, while
     * "classes1.dex" and "classes01.dex" do not. The pattern is not anchored, so find() also
     * accepts text around a match; matches() requires the whole string. A Pattern is immutable and
     * shareable, but each Matcher made from it is not.
     */
    public static final Pattern CLASS_N_PATTERN = Pattern.compile("classes(?:[2-9]{0,1}|[1-9][0-9]+)\\.dex(\\.jar)?");

    public static final String BASE_VERSION_CODE = "base_version_code";

    public static final String BASE_VERSION_NAME = "base_version_name";

    public static final String BASE_APK_PATH = "base_apk_path";

    public static final String BASE_APK_ABI_LIST = "base_apk_abi_list";

    public static final String IS_REPORTED_FULL_FIX_SUCCESS_CODE = "is_reported_full_fix_success_code";

    public static final String PROMPT_TITLE = "prompt_title";

    public static final String NOTIFICATION_PROMPT = "notification_prompt";

    /**
     * The value is upper case and identical to the constant name, unlike the lower-case keys
     * around it.
     */
    public static final String UNIFIX_DISABLE_BACKGROUND_DOWNLOAD_OVERLAY_INSTALL = "UNIFIX_DISABLE_BACKGROUND_DOWNLOAD_OVERLAY_INSTALL";


    public static final String UPDATE_REGULARLY = "update_regularly";

    public static final String UNIX_MILLI = "unix_milli";


    public static final String DOWNLOAD_FULL_APK_FLAG = "download_full_apk_flag";

    /**
     * The value "download_behavior" drops the name's UNFORCED_UPDATE_ part, so trace this key by
     * its value.
     */
    public static final String UNFORCED_UPDATE_DOWNLOAD_BEHAVIOR = "download_behavior";//非强制更新 下载相关设置
    /**
     * The three masks are distinct powers of two, so they combine with OR without overlap, for
     * example DEX | SO = 3 and all three = 7. Test one with (value & MASK) != 0. UNIHOTFIX_DISABLE
     * is 0 and has no bit set, so every such test fails for it.
     */
    public static final int UNIHOTFIX_DEX_MASK = 1;    // b0000 0001
    public static final int UNIHOTFIX_SO_MASK = 2;    // b0000 0010
    public static final int UNIHOTFIX_RESOURCE_MASK = 4;    // b0000 0100
    /**
     * 关闭所有热更新
     */
    public static final int UNIHOTFIX_DISABLE = 0;

    /**
     * The dialog keys from here through UNIFIX_ALERT_DIALOG_INFO_UPDATE_SUCCESS_EXIT_TIP hold
     * upper-case values equal to their constant names.
     */
    public static final String UNIFIX_ALERT_DIALOG_BUTTON_EXIT_RESTART = "UNIFIX_ALERT_DIALOG_BUTTON_EXIT_RESTART";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_CANCEL =
            "UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_CANCEL";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_EXECUTE =
            "UNIFIX_ALERT_DIALOG_BUTTON_FORCE_UPDATE_EXECUTE";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_EXECUTE =
            "UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_EXECUTE";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_FORCE_CANCEL =
            "UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_FORCE_CANCEL";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_OPTIONAL_CANCEL =
            "UNIFIX_ALERT_DIALOG_BUTTON_INSTALL_OPTIONAL_CANCEL";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_BACKGROUND_DOWNLOAD =
            "UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_BACKGROUND_DOWNLOAD";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL =
            "UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_CANCEL";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW =
            "UNIFIX_ALERT_DIALOG_BUTTON_OPTIONAL_UPDATE_EXECUTE_NOW";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_CANCEL =
            "UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_CANCEL";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_EXECUTE =
            "UNIFIX_ALERT_DIALOG_BUTTON_REBOOT_EXECUTE";

    public static final String UNIFIX_ALERT_DIALOG_BUTTON_UPDATE_SUCCESS_EXIT =
            "UNIFIX_ALERT_DIALOG_BUTTON_UPDATE_SUCCESS_EXIT";

    public static final String UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT = "UNIFIX_ALERT_DIALOG_CHECK_BOX_TEXT";

    public static final String UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE = "UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE";

    public static final String UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE_EXIT_RESTART =
            "UNIFIX_ALERT_DIALOG_INFO_AFTER_UPDATE_EXIT_RESTART";

    public static final String UNIFIX_ALERT_DIALOG_INFO_APPLY_PERMISSION_REASON =
            "UNIFIX_ALERT_DIALOG_INFO_APPLY_PERMISSION_REASON";

    public static final String UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE = "UNIFIX_ALERT_DIALOG_INFO_BEFORE_UPDATE";

    public static final String UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_EXIT_TIP =
            "UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_EXIT_TIP";

    public static final String UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_RESTART_TIP =
            "UNIFIX_ALERT_DIALOG_INFO_FORCE_UPDATE_RESTART_TIP";

    public static final String UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE =
            "UNIFIX_ALERT_DIALOG_INFO_OVERLAY_INSTALL_AFTER_UPDATE";

    public static final String UNIFIX_ALERT_DIALOG_INFO_UNCONTROLLABLE_VERSION =
            "UNIFIX_ALERT_DIALOG_INFO_UNCONTROLLABLE_VERSION";

    public static final String UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE =
            "UNIFIX_ALERT_DIALOG_INFO_UNWIFI_BEFORE_UPDATE";

    public static final String UNIFIX_ALERT_DIALOG_INFO_UPDATE_SUCCESS_EXIT_TIP =
            "UNIFIX_ALERT_DIALOG_INFO_UPDATE_SUCCESS_EXIT_TIP";

    /**
     * The fallback keys hold lower-case forms of their names, except FALLBACK_INAPP_DOWNLOAD_INFO
     * below.
     */
    public static final String FALLBACK_BROWSER_SCENE = "fallback_browser_scene";

    public static final String FALLBACK_BROWSER_ACTION = "fallback_browser_action";

    public static final String FALLBACK_BROWSER_PENDING = "fallback_browser_pending";

    public static final String FALLBACK_BROWSER_CONTENT = "fallback_browser_content";

    public static final String FALLBACK_BROWSER_CAN_RESUME = "fallback_browser_can_resume";

    /**
     * Unlike its neighbours, this holds a file name ending in ".info" rather than a snake_case
     * key.
     */
    public static final String FALLBACK_INAPP_DOWNLOAD_INFO = "fallback_inapp_download.info";

    public static final String FALLBACK_INAPP_DOWNLOAD_RESUME_SCENE = "fallback_inapp_download_resume_scene";

    public static final String FALLBACK_INAPP_DOWNLOAD_RESUME_ACTION = "fallback_inapp_download_resume_action";

    public static final String FALLBACK_INAPP_DOWNLOAD_RESUME = "fallback_inapp_download_resume";

    /**
     * The value "optimize_dex" lacks the UNIFIX_ part of the constant name.
     */
    public static final String UNIFIX_OPTIMIZE_DEX = "optimize_dex";

    /**
     * An upper-case value equal to the name, unlike the lower-case keys near it.
     */
    public static final String IS_RETRY_PATCH = "IS_RETRY_PATCH";

    public static final String PATCH_RESULT_CODE = "patch_result_code";

    public static final String WITH_PCDN = "with_pcdn";

    /**
     * Holds plain text with a space and mixed case, not a snake_case key.
     */
    public static final String CHECK_DEX_INSTALL_FAIL = "checkDexInstall failed";


}
