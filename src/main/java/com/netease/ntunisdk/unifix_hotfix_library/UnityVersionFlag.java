package com.netease.ntunisdk.unifix_hotfix_library;

/**
 * Public and non-final, so the default 0 can be reassigned.
 */
public class UnityVersionFlag {
    //是否需要兼容 Unity 版本, 1 表示需要兼容, 0 表示不需要兼容
    public static int UNITY_COMPATIBILITY = 0;
}
