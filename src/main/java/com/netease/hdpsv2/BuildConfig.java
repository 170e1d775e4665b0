package com.netease.hdpsv2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.netease.hdpsv2";
  public static final String BUILD_TYPE = "release";
}
