package com.netease.ntunisdk.ccmoment;

public final class R {

    private R() {

    }

    public static final class string {
        private string() {

        }

        public final static int app_name = 0x7f0b002c;


        public final static int unisdk_ccmt_permission_refuse_tip = 0x7f0b02cc;


        public final static int unisdk_ccmt_permission_tips = 0x7f0b02cd;


        public final static int unisdk_ccmt_permission_to_setting_ression = 0x7f0b02ce;

    }
}
