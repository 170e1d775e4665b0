package com.netease.mpay;

/**
 * The activity of the module's pages that take the plug-in skin (ScanCodeLauncher names the page
 * in its intent).
 */
public class MpayPluginActivity extends PluginBaseActivity {
}
