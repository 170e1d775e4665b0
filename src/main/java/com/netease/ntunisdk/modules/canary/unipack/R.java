package com.netease.ntunisdk.modules.canary.unipack;

public final class R {

    private R() {
    }

    public static final class string {

        public static final int app_name = 0x7f0b002c;

        private string() {
        }
    }
}
