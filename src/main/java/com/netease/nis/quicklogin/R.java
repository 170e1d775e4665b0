package com.netease.nis.quicklogin;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0b002c;

        private string() {
        }
    }
}
