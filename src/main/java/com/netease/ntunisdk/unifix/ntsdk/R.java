package com.netease.ntunisdk.unifix.ntsdk;

public final class R {

    public static final class ResourceIds {
        public static int resourceId = 0x7f0e000f;
    }
}
