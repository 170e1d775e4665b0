package com.netease.ntunisdk.unifix_hotfix_library;

/**
 * Public and non-final, so the default can be reassigned at runtime.
 */
public class UnityProjectFlag {
    //1 表示是 Unity 项目, 0 表示不是
    public static int isUnityProject = 1;
}
