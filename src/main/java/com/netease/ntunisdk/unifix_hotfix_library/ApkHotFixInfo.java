/*
 * Holds a patch apk's file path, version code and version name; toString renders all three for
 * logging.
 */
package com.netease.ntunisdk.unifix_hotfix_library;

public class ApkHotFixInfo {
    public String apkPath;
    public long versionCode;
    public String versionName;

    @Override
    public String toString() {
        return "ApkHotFixInfo{" +
                "apkPath='" + apkPath + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                '}';
    }
}
