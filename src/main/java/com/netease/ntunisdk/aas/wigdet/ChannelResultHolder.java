/*
 * Hands a DurationResult between threads. setResult stores the result under lock, sets state to 2
 * and calls notify only when state was 1, which marks a thread waiting on lock. notify wakes one
 * waiter.
 */
package com.netease.ntunisdk.aas.wigdet;

import com.netease.ntunisdk.aas.channel.DurationResult;

/**
 * 线程同步持有获取channel接口的结果
 */
public final class ChannelResultHolder {
    public final Object lock = new Object();
    public DurationResult channel = null;

    // ================================================================================== 信息状态
    public int state = 0; // 0 not request, 1 waiting, 2 result set

    public long timestamp = 0;

    public final void setResult(final DurationResult durationInfo) {
        synchronized (lock){
            boolean waiting = 1 == state;
            channel = durationInfo;
            state = 2;
            if (waiting) {
                lock.notify();
            }
        }
    }
}
