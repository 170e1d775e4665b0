package com.netease.ntunisdk.catchdcreenshot;

public final class R {

    public static final class string {


        public static final int unisdk_scr_permission_deny = 0x7f0b02c7;


        public static final int unisdk_scr_permission_deny_dialog_pos_btn = 0x7f0b02c8;


        public static final int unisdk_scr_permission_deny_more = 0x7f0b02c9;


        public static final int unisdk_scr_permission_message = 0x7f0b02ca;


        public static final int unisdk_scr_permission_tips = 0x7f0b02cb;
    }
}
