/*
 * Holds one SkinCheckInfo built from fixed values, which the dialog tasks read, and a
 * PluginHandler field that starts as null.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.ngplugin.common.PluginHandler;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;

public abstract class PluginSkinInfo {
    public static final SkinCheckInfo skinCheckInfo = new SkinCheckInfo(2L, "1.7.1", new String[]{"ca095b86cafb6522b55f8526445c5898"}, true);
    public static PluginHandler pluginHandler = null;
}
