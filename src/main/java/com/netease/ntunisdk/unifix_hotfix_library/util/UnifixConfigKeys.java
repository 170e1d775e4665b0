/*
 * Collects the string keys, file names and integer codes shared across the library as public
 * static final constants, with no methods or state. Each is a compile-time constant, so the
 * compiler copies its value into every class that uses it, and a change only takes effect in code
 * that is recompiled. Keys are matched by exact text, so renaming a value leaves anything written
 * under the old text unread by the new one.
 */
package com.netease.ntunisdk.unifix_hotfix_library.util;

/**
 * Every member is static, so an instance would carry nothing.
 */
public class UnifixConfigKeys {
    //apk存在健状态key
    public static final String APK_EXIST_KEY = "apk_exist";

    //下载行为key
    public static final String SO_DOWNLOAD_BEHAVIOR_KEY = "so_download_behavior";
    /**
     * Each CODE_ name gives its value as the first number and a running count as the second, from
     * 1 here to 56 at the end.
     */
    public static final int CODE_12_1 = 12;

    //是否兼容so下载key
    public static final String COMPATIBLE_KEY = "compatible";

    //下载界面背景图下载地址key
    public static final String BACKGROUND_IMAGE_DOWNLOAD_ADDRESS_KEY = "background_image_download_address";
    public static final int CODE_13_2 = 13;

    //so列表key
    public static final String SO_LIST_KEY = "so_list";
    //当前控制key
    public static final String SO_UPDATE_CURRENT_CTRL_KEY = "so_update_current_ctrl";
    public static final int CODE_14_3 = 14;

    //下载大小key
    public static final String DOWNLOAD_SIZE_KEY = "download_size";
    //已更新版本号key
    public static final String SO_UPDATE_INSTALLED_VERSION_KEY = "so_update_installed_version";
    public static final int CODE_15_4 = 15;

    //zip包大小key
    public static final String ZIP_DOWNLOAD_SIZE_KEY = "zip_download_size";
    //内容标签key
    public static final String SO_UPDATE_CONTENT_TAG_KEY = "so_update_content_tag";
    public static final int CODE_16_5 = 16;

    //版本号code key
    public static final String SO_VERSION_CODE_KEY = "so_version_code";
    //内容标签key(so更新包用)
    public static final String SO_CONTENT_TAG_KEY = "so_content_tag";

    /**
     * The run from 12 to 16 ends with 998 and 999 instead of continuing to 17.
     */
    public static final int CODE_998_6 = 998;

    //版本号name key
    public static final String SO_VERSION_NAME_KEY = "so_version_name";
    //内容标签版本号key(so更新包用)
    public static final String SO_CONTENT_TAG_VERSION_KEY = "so_content_tag_version";

    public static final int CODE_999_7 = 999;

    //新版本号code
    public static final String NEW_SO_VERSION_CODE_KEY = "new_so_version_code";
    //so还需下载大小
    public static final String SO_REMAINING_DOWNLOAD_SIZE_KEY = "so_remaining_download_size";

    /**
     * Two series interleave from here. The even-counted names run from 1 to 8 and close with
     * CODE_999_24, while CODE_0_9 starts a series that rises by one up to CODE_13_30.
     */
    public static final int CODE_1_8 = 1;

    //新版本号name
    public static final String NEW_SO_VERSION_NAME_KEY = "new_so_version_name";

    public static final int CODE_0_9 = 0;

    public static final int CODE_2_10 = 2;

    //强制wifi
    public static final String FORCED_WIFI_KEY = "forced_wifi";

    public static final int CODE_1_11 = 1;

    public static final int CODE_3_12 = 3;

    //强制wifi（so专用）
    public static final String SO_FORCED_WIFI_KEY = "so_forced_wifi";

    public static final int CODE_2_13 = 2;

    public static final int CODE_4_14 = 4;

    //非强制wifi
    public static final String UNFORCED_WIFI_KEY = "unforced_wifi";

    public static final int CODE_3_15 = 3;

    public static final int CODE_5_16 = 5;

    //非强制wifi（so专用）
    public static final String SO_UNFORCED_WIFI_KEY = "so_unforced_wifi";

    public static final int CODE_4_17 = 4;

    public static final int CODE_6_18 = 6;

    //网络限制
    public static final String NETWORK_LIMITATION_KEY = "network_limitation";

    public static final int CODE_5_19 = 5;

    public static final int CODE_7_20 = 7;

    //网络限制（so专用）
    public static final String SO_NETWORK_LIMITATION_KEY = "so_network_limitation";

    public static final int CODE_6_21 = 6;

    public static final int CODE_8_22 = 8;

    //网络提示
    public static final String PROMPT_NETWORK_KEY = "prompt_network";

    public static final int CODE_7_23 = 7;

    /**
     * Repeats the value 999 of CODE_999_7; equal values under different names cannot be told apart
     * once read as plain ints.
     */
    public static final int CODE_999_24 = 999;

    //网络提示（so专用）
    public static final String SO_PROMPT_NETWORK_KEY = "so_prompt_network";

    public static final int CODE_8_25 = 8;

    //容错
    public static final String FAULT_TOLERANCE_KEY = "fault_tolerance";

    public static final int CODE_9_26 = 9;

    //容错（so专用）
    public static final String SO_FAULT_TOLERANCE_KEY = "so_fault_tolerance";

    //上一次so修复版本号
    public static final String SO_FIX_LAST_VERSION_CODE_KEY = "so_fix_last_version_code";

    //非强制提示更新
    public static final String UNFORCE_PROMPT_UPDATE_KEY = "unforce_prompt_update";

    //忘记当前so修复版本号
    public static final String FORGET_CURRENT_SO_FIX_VERSION_CODE_KEY = "forget_current_so_fix_version_code";

    //非强制提示更新 (so专用)
    public static final String SO_UNFORCE_PROMPT_UPDATE_KEY = "so_unforce_prompt_update";

    //崩溃so修复版本号
    public static final String CRASH_SO_FIX_VERSION_CODE_KEY = "crash_so_fix_version_code";

    //unity需要同步运行时sp文件的预置列表
    public static final String SO_UNITY_SP_FILES_KEY = "so_unity_sp_files";

    //so修复容错版本号
    public static final String SO_FIX_TOLERANCE_VERSION_CODE_KEY = "so_fix_tolerance_version_code";

    //地址key
    public static final String ADDRESS_KEY = "address";

    public static final int CODE_10_27 = 10;

    //大小key
    public static final String SIZE_KEY = "size";

    public static final int CODE_11_28 = 11;

    //md5值key
    public static final String MD5_KEY = "md5";

    public static final int CODE_12_29 = 12;

    //需要同步的unity运行时sp版本key
    public static final String SO_UNITY_SP_FILES_VER_KEY = "so_unity_sp_files_ver";

    public static final int CODE_13_30 = 13;

    public static final String SO_UF_PREFIX = "so_uf";

    //标题提示key
    public static final String PROMPT_TITLE_KEY = "prompt_title";
    /**
     * A new series starts here: CODE_1_31 and CODE_1_32 are both 1, then values rise by one to
     * CODE_17_48 and close with CODE_999_49.
     */
    public static final int CODE_1_31 = 1;

    /**
     * This is a file name rather than a JSON key; changing it makes code look for a different file
     * than one already saved under the old name.
     */
    public static final String SO_CONFIG_FILE_NAME = "unifixSoConfig.info";

    //标题提示（so专用）
    public static final String SO_PROMPT_TITLE_KEY = "so_prompt_title";

    public static final int CODE_1_32 = 1;

    /**
     * Differs from SO_CONFIG_FILE_NAME only by Other; both use the .info extension, as does the
     * version file in UnifixBaseVersionStore.
     */
    public static final String SO_OTHER_CONFIG_FILE_NAME = "unifixSoOtherConfig.info";

    //内容提示
    public static final String PROMPT_CONTENT_KEY = "prompt_content";
    public static final int CODE_2_33 = 2;

    //基础apk版本号
    public static final String BASE_APK_VERSION_CODE_KEY = "base_apk_version_code";

    //内容提示（so专用）
    public static final String SO_PROMPT_CONTENT_KEY = "so_prompt_content";
    public static final int CODE_3_34 = 3;

    //基础apk版本名称
    public static final String BASE_APK_VERSION_NAME_KEY = "base_apk_version_name";

    //通知提示
    public static final String NOTIFICATION_PROMPT_KEY = "notification_prompt";
    public static final int CODE_4_35 = 4;

    //当前abi
    public static final String CURRENT_ABI_KEY = "current_abi";

    //通知提示（so专用）
    public static final String SO_NOTIFICATION_PROMPT_KEY = "so_notification_prompt";
    public static final int CODE_5_36 = 5;

    //上一次so运行版本号
    public static final String LAST_SO_RUNNING_VERSION_CODE_KEY = "last_so_running_version_code";

    //更新后提示
    public static final String PROMPT_AFTER_KEY = "prompt_after";
    public static final int CODE_6_37 = 6;

    //引擎版本
    public static final String ENGINE_VERSION_KEY = "engine_version";

    //更新后提示（so专用）
    public static final String SO_PROMPT_AFTER_KEY = "so_prompt_after";
    public static final int CODE_7_38 = 7;

    //强制更新准备完毕action
    public static final String FORCE_UPDATE_READY_ACTION = "force_update_ready_action";

    //是否含有pcdn
    public static final String WITH_PCDN_KEY = "with_pcdn";
    public static final int CODE_8_39 = 8;

    /**
     * The only FLAG_ constant; it is outside the numbered CODE_ count, though its value 3 equals
     * several CODE_ constants.
     */
    public static final int FLAG_3 = 3;

    //是否含有pcdn（so专用）
    public static final String SO_WITH_PCDN_KEY = "so_with_pcdn";
    public static final int CODE_9_40 = 9;

    //是否是未进行过so修复的标志
    public static final String NO_SO_FIXED_KEY = "no_so_fixed";

    //自定义字段
    public static final String CUSTOM_FIELD_KEY = "custom_field";

    public static final int CODE_10_41 = 10;

    //当前控制
    public static final String CURRENT_CTRL_KEY = "current_ctrl";
    public static final String SO_FIX_CONFIG_KEY = "so_fix_config";

    public static final int CODE_11_42 = 11;

    public static final String TEMP_DIFF_SO_KEY = "temp_diff_so";

    //一半的整包so大小名称
    public static final String HALF_SIZE_OF_ALL_SO_KEY = "half_size_of_all_so";

    public static final int CODE_12_43 = 12;

    //本地so目录标记
    public static final String LOCAL_SO_DIR_FLAG_KEY = "local_so_dir_flag";

    //是否是so修复标记
    public static final String IS_SO_FIX_FLAG_KEY = "is_so_fix_flag";

    public static final int CODE_13_44 = 13;

    //so修复标记
    public static final String SO_FIX_FLAG_KEY = "so_fix_flag";

    //是否需要通知整包更新标记
    public static final String NEED_NOTIFY_FULL_KEY = "need_notify_full";

    public static final int CODE_14_45 = 14;

    //so修复的目标整包文件夹
    public static final String SO_FIX_TARGET_FULL_DIR_KEY = "so_fix_target_full_dir";

    //强制走so修复流程
    public static final String IS_SO_FIX_FORCE_FLAG_KEY = "is_so_fix_force_flag";

    public static final int CODE_15_46 = 15;

    //so修复版本因为覆盖安装升级而失效标记
    public static final String SO_FIX_AFTER_OVERLAY_INSTALL_KEY = "so_fix_after_overlay_install";

    //so修复当前运行版本
    public static final String SO_FIX_CURRENT_RUN_VERSION_KEY = "so_fix_current_run_version";

    public static final int CODE_16_47 = 16;

    //so修复unity尚未运行
    public static final String SO_FIX_UNITY_NOT_RUNNING_YET_KEY = "so_fix_unity_not_running_yet";

    //so修复新运行版本号
    public static final String SO_FIX_NEW_RUN_VERSION_CODE_KEY = "so_fix_new_run_version_code";

    public static final int CODE_17_48 = 17;

    //目标so版本号
    public static final String TARGET_SO_VERSION_CODE_KEY = "target_so_version_code";

    //so修复新运行版本名称
    public static final String SO_FIX_NEW_RUN_VERSION_NAME_KEY = "so_fix_new_run_version_name";

    public static final int CODE_999_49 = 999;

    //unity运行时sp文件preset列表
    public static final String UNITY_SP_FILES_KEY = "unity_sp_files";

    //全量基础apk版本号
    public static final String FULL_FIX_APK_VERSION_CODE_KEY = "full_fix_apk_version_code";

    /**
     * The last series runs from 1 to 5, then skips to 9 and 11 in CODE_9_55 and CODE_11_56.
     */
    public static final int CODE_1_50 = 1;

    //增量内容
    public static final String SO_ADDITION_KEY = "so_addition";

    //全量基础apk版本名称
    public static final String FULL_FIX_APK_VERSION_NAME_KEY = "full_fix_apk_version_name";

    public static final int CODE_2_51 = 2;

    //增量so目录
    public static final String SO_ADDITION_DIR_KEY = "so_addition_dir";

    //对应的so修复版本
    public static final String FOR_SO_FIX_VERSION_KEY = "for_so_fix_version";

    public static final int CODE_3_52 = 3;

    //增量包存放路径
    public static final String SO_ADDITION_ZIP_PATH_KEY = "so_addition_zip_path";

    //当前so版本
    public static final String CURRENT_SO_VERSION_KEY = "current_so_version";

    public static final int CODE_4_53 = 4;

    //增量包名称
    public static final String SO_ADDITION_ZIP_FILE_NAME = "so_addition.zip";

    //so修复需要回退到该版本
    public static final String SO_FIX_VERSION_NEED_GO_BACK_KEY = "so_fix_version_need_go_back";

    public static final int CODE_5_54 = 5;

    /**
     * Also a file name; it ends in .json while the two config file names end in .info.
     */
    public static final String SO_DOWNLOAD_LIST_FILE_NAME = "so_download_list.json";

    //整包所有so大小
    public static final String SIZE_OF_ALL_SO_KEY = "size_of_all_so";

    public static final int CODE_9_55 = 9;

    //目标so版本名称
    public static final String TARGET_SO_VERSION_NAME_KEY = "target_so_version_name";

    //下载行为
    public static final String DOWNLOAD_BEHAVIOR_KEY = "download_behavior";

    /**
     * Closes the count at 56; since values repeat, only the count keeps two CODE_ names with the
     * same value distinct.
     */
    public static final int CODE_11_56 = 11;
}
