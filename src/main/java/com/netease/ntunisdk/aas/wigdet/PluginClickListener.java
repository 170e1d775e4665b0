/*
 * Base class for the plugin's button listeners. The final onCustomClick plays sound 1 through the
 * Anti-Addiction plugin manager and then calls onClicked. Subclasses implement only onClicked.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.view.View;

import com.netease.ntunisdk.aas.PluginSkinInfo;
import com.netease.ntunisdk.core.others.CustomClickListener;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.proxy.PluginManagerProxy;

public abstract class PluginClickListener extends CustomClickListener {
    @Override
    public final void onCustomClick(View v) {
        SkinCheckInfo skinCheckInfo = PluginSkinInfo.skinCheckInfo;
        PluginManagerProxy.getInstance("Anti-Addiction").playSound(1);
        onClicked(v);
    }

    public abstract void onClicked(View v);

}
