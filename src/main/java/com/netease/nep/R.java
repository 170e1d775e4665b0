package com.netease.nep;

public final class R {
    private R() {
    }

    public static final class id {
        public static int none = 0x7f0800c5;

        private id() {
        }
    }
}
