/*
 * Keeps a process-wide three-state flag (idle, pre-activated, confirmed) recording whether an
 * activation request has started, with every read and change made under the shared lock. Idle can
 * move only to pre-activated, pre-activated can fall back to idle, and confirmActivate moves any
 * state to confirmed, which none of these methods leave. NetworkCallbackImpl reads it through
 * isAlreadyRequested.
 */
package com.netease.ntunisdk.unifix.impl;

import com.netease.ntunisdk.unifix.util.UniFixLog;

import java.util.concurrent.atomic.AtomicInteger;

public class NetCallbackController {
    public static final String TAG = "NetCallbackController";

    public static final int STATE_IDLE = 0;        // 初始
    public static final int STATE_PRE_ACTIVATED = 1; // 预激活
    public static final int STATE_CONFIRMED = 2;   // 已确认激活

    /**
     * Public, but the methods below change it only while holding lock, so a transition and its log
     * line stay together.
     */
    public static final AtomicInteger state = new AtomicInteger(STATE_IDLE);
    public static final Object lock = new Object();

    /**
     * 尝试预激活：将状态从 STATE_IDLE → STATE_PRE_ACTIVATED
     *
     * @return true 表示状态切换成功，false 表示当前不处于 STATE_IDLE
     */
    public static boolean tryPreActivate() {
        synchronized (lock) {
            boolean changed = state.compareAndSet(STATE_IDLE, STATE_PRE_ACTIVATED);
            UniFixLog.debug(TAG, "tryPreActivate -> changed=" + changed + ", state=" + state.get());
            return changed;
        }
    }

    /**
     * 确认激活：将状态置为 STATE_CONFIRMED
     */
    public static void confirmActivate() {
        synchronized (lock) {
            // getAndSet instead of compareAndSet: confirming works from idle, pre-activated or
            // confirmed alike, and prev is only logged.
            int prev = state.getAndSet(STATE_CONFIRMED);
            UniFixLog.debug(TAG, "confirmActivate -> prev=" + prev + ", state=CONFIRMED");
        }
    }

    /**
     * 取消预激活：仅当处于 STATE_PRE_ACTIVATED 时重置状态到 STATE_IDLE
     */
    public static void cancelPreActivate() {
        synchronized (lock) {
            boolean changed = state.compareAndSet(STATE_PRE_ACTIVATED, STATE_IDLE);
            UniFixLog.debug(TAG, "cancelPreActivate -> changed=" + changed + ", state=" + state.get());
        }
    }

    /**
     * 判断是否已经进行过 activate 的初始值（即预激活或已确认）
     *
     * @return true 表示已触发，false 表示还未触发或已取消
     */
    public static boolean isAlreadyRequested() {
        synchronized (lock) {
            // Both pre-activated and confirmed count as requested; after cancelPreActivate the
            // state is idle and this returns false.
            boolean result = state.get() != STATE_IDLE;
            UniFixLog.debug(TAG, "alreadyRequested -> state=" + state.get() + ", result=" + result);
            return result;
        }
    }
}
