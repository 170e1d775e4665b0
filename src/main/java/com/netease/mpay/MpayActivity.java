package com.netease.mpay;

/**
 * The activity of the module's pages (ScanCodeLauncher names the page in its intent).
 */
public class MpayActivity extends Base2Activity {
}
