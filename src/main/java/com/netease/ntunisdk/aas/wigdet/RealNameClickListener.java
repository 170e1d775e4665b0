package com.netease.ntunisdk.aas.wigdet;

import android.view.View;

import com.netease.ntunisdk.aas.AntiAddiction;
import com.netease.ntunisdk.aas.ServiceHolder;

public final class RealNameClickListener extends PluginClickListener {
    public final FloatCountdown window;
    public RealNameClickListener(FloatCountdown fc) {
        super();
        window = fc;
    }

    @Override
    public void onClicked(View v) {
        // Does nothing while the float window has no aasState. Otherwise calls onRealName with the
        // config's optional real-name text.
        ServiceHolder serviceHolder = window.aasState;
        if (serviceHolder != null) {
            AntiAddiction antiAddiction = serviceHolder.service.addiction;
            antiAddiction.onRealName(false, antiAddiction.config.unRealNameText, true);
        }
    }
}
