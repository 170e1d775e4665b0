package com.netease.ngpush.miui;

public final class R {
    public static final class string {
        public static final int ngpush_miui_appid = 0x7f0b0678;
        public static final int ngpush_miui_appkey = 0x7f0b0679;
    }
}
