package com.netease.ntunisdk.unifix_hotfix_library;

/**
 * Public and non-final, so the default can be reassigned at runtime.
 */
public class UnityProjectFlag {
    //0 表示未确定（扫描安装包中的 libunity.so）, 2 表示是 Unity 项目, 其他值表示不是
    public static int isUnityProject = 0;
}
