package com.netease.ntunisdk.aas.hw;

import com.netease.ntunisdk.aas.AasCallback;

/**
 * A login channel that keeps the play time itself; setLoginChannelApi picks HuaweiChannelHandler
 * for it.
 */
public interface HWChannelApi extends AasCallback {
}
