package com.netease.mpay.widget.webview.js;

public final class R {
    private R() {
    }

    public static final class string {
        public static int netease_mpay_webview_js__select_file_title = 0x7f0b02bc;// 选择工具条标题
        public static int netease_mpay_webview_js__failed_to_select_file = 0x7f0b02bb;// 出错提示

        private string() {
        }
    }
}
