/*
 * Tracks ActivityHost dialog objects shown on the UniFix host activity so they can outlive that
 * activity being destroyed. register accepts a host only when its activity's class is exactly
 * UniFixBase.aClass, stores it once, and on first acceptance hooks onHostDestroyed into
 * ActivityLifecycleListener. When that activity is destroyed, its hosts are released and then
 * either kept for recreation or dropped. reshowPendingOn and reshowPendingOnAliveHosts later walk
 * the kept hosts and call setActivity on them. Every access to the list locks dialogs, and loops
 * that call into hosts work on a copy.
 */
package com.netease.ntunisdk.unifix.util;

import android.app.Activity;

import com.netease.ntunisdk.ThrowableLogger;
import com.netease.ntunisdk.unifix.UniFixBase;
import com.netease.ntunisdk.unifix.listener.ActivityLifecycleListener;
import com.netease.ntunisdk.aas.AasUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示弹窗注册表
 * <p>
 * 登记宿主为 {@link UniFixBase#aClass} 的弹窗对象；宿主 Activity 销毁时做收尾，
 * 并支持把待显示的弹窗重绑到新宿主或在存活宿主上补弹。
 */
public class TipDialogRegistry {
    public static final String TAG = "TipDialogRegistry";
    /**
     * Access is guarded by the list's own monitor. Every method here either synchronizes on it or
     * iterates snapshot().
     */
    public static final List<ActivityHost> dialogs = new ArrayList<>();

    /** 销毁监听是否已注册 */
    public static boolean destroyListenerRegistered = false;

    public static boolean isUniFixHostActivity(Activity activity) {
        if (activity == null) return false;
        Class<?> host = UniFixBase.aClass;
        // The class must match exactly, so a subclass of aClass is rejected, and any activity is
        // rejected while aClass is null.
        return host != null && activity.getClass() == host;
    }

    /**
     * {@link ActivityLifecycleListener} destroy 事件的消费端。
     * <p>
     * 二态语义：
     * <ul>
     *   <li>{@link Activity#isChangingConfigurations()} = true：配置重建。先 release 弹窗窗口，
     *   但让弹窗对象留在 dialogs 注册表里，等待 {@link #reshowPendingOn(Activity)} 重绑到新 Activity。</li>
     *   <li>{@link Activity#isChangingConfigurations()} = false：Activity 永久销毁。调用 {@link ActivityHost#release()}
     *   做收尾后移出注册表。</li>
     * </ul>
     */
    public static void onHostDestroyed(Activity destroyedActivity) {
        try {
            if (destroyedActivity == null) return;
            // This is read once before the loop, so every matching host is handled the same way.
            boolean willRecreate = destroyedActivity.isChangingConfigurations();
            for (ActivityHost h : snapshot()) {
                try {
                    // Hosts of other activities, compared by identity, and hosts that are no
                    // longer alive are skipped.
                    if (h.getActivity() != destroyedActivity || !h.isAlive()) continue;
                    if (willRecreate) {
                        UniFixLog.info(TAG, "onHostDestroyed: dismiss window, keep pending -> "
                                + h.getClass().getSimpleName());
                        h.release();
                        // dialog 保留在 dialogs 注册表中，留待下一个 Activity 接力 reshowPendingOn。
                    } else {
                        // Activity 永久销毁，release 后立即移出注册表。
                        UniFixLog.info(TAG, "onHostDestroyed: permanent destroy, drop -> "
                                + h.getClass().getSimpleName());
                        h.release();
                        removeDialog(h);
                    }
                } catch (Throwable e) {
                    UniFixLog.error(TAG, "onHostDestroyed e: " + e.getMessage());
                }
            }
            // 清理已失效的 host
            prune();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 清空注册表
     */
    public static void clearAll() {
        synchronized (dialogs) {
            dialogs.clear();
        }
    }

    /** 移除为 null 或已失效的 host，调用方需持有 dialogs 锁 */
    public static void pruneInvalid() {
        // The loop runs backward so that removing index i does not shift entries not yet visited.
        // If isAlive throws, gone stays true and the host is removed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            ActivityHost o = dialogs.get(i);
            boolean gone = true;
            try {
                gone = (o == null || !o.isAlive());
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder("prune e: "), TAG);
            }
            if (gone) dialogs.remove(i);
        }
    }

    /** 对外清空悬空弹窗 */
    public static void prune() {
        synchronized (dialogs) {
            pruneInvalid();
        }
    }

    /** 登记弹窗对象，登记之前先清掉无效引用 */
    public static void register(ActivityHost host) {
        if (host == null) return;
        Activity anchor = host.getActivity();
        if (!isUniFixHostActivity(anchor)) {
            return;
        }
        synchronized (dialogs) {
            pruneInvalid();
            // contains uses equals, so a host registered twice appears only once.
            if (!dialogs.contains(host)) dialogs.add(host);
        }
        // This is called outside the lock, and only after a host has been accepted.
        ensureDestroyListener();
    }

    /** 只注册一次，弹窗命中 Activity 销毁时由 {@link #onHostDestroyed} 处理 */
    public static void ensureDestroyListener() {
        if (destroyListenerRegistered) return;
        // The flag is set before registering, so if registerDestroyListener throws, the
        // registration is not attempted again.
        destroyListenerRegistered = true;
        ActivityLifecycleListener.registerDestroyListener(TipDialogRegistry::onHostDestroyed);
    }

    /**
     * {@link #reshowPendingOn(Activity)} 与 {@link #reshowPendingOnAliveHosts} 的公共实现。
     * @param reshowTag        日志前缀
     * @param rebindActivity   宿主已失效的 host 要重绑到的 Activity；为 null 时不重绑。
     * @param aliveOnly        true 时只在存活宿主上补弹，不做重绑。
     */
    public static void reshowPending(String reshowTag, Activity rebindActivity, boolean aliveOnly) {
        for (ActivityHost h : snapshot()) {
            try {
                if (!h.isAlive()) continue;
                Activity hostAct = h.getActivity();
                // 仅 aliveOnly=false 且给了新 Activity 时才重绑
                boolean needsRebind = !aliveOnly && rebindActivity != null;
                // There are three outcomes. A gone activity with rebind moves the host to
                // rebindActivity. A gone activity without rebind leaves the host pending and
                // unchanged. A live activity that is not finishing gets setActivity called again
                // with that same activity.
                if (AasUtils.isActivityGone(hostAct)) {
                    if (needsRebind) {
                        // 原 Activity 已失效，改绑到新 Activity。
                        UniFixLog.info(TAG, reshowTag + ": rebind to new host -> " + h.getClass().getSimpleName());
                        h.setActivity(rebindActivity);
                    }
                } else {
                    // 宿主仍存活：未在结束中时以原宿主重新显示。
                    if (h.isFinishing()) continue;
                    UniFixLog.info(TAG, reshowTag + ": reshow on alive host -> " + h.getClass().getSimpleName());
                    h.setActivity(hostAct);
                }
            } catch (Throwable e) {
                ThrowableLogger.logThrowable(e, new StringBuilder().append(reshowTag).append(" e: "), TAG);
            }
        }
        // Hosts that are no longer alive after the pass are dropped.
        prune();
    }

    /**
     * 把宿主已失效的弹窗重绑到指定 Activity，并在存活宿主上补弹。
     */
    public static void reshowPendingOn(Activity fg) {
        if (fg == null) return;
        reshowPending("reshowPendingOn", fg, false);
    }

    /**
     * 只在仍存活的宿主上补弹，不做重绑。
     */
    public static void reshowPendingOnAliveHosts() {
        reshowPending("reshowPendingOnAliveHosts", null, true);
    }

    /** 取注册表快照，避免在回调中修改原集合 */
    public static List<ActivityHost> snapshot() {
        // The copy is taken under the lock, so loops can call into hosts, which may register or
        // remove entries, without holding the lock or modifying the list they iterate.
        synchronized (dialogs) { return new ArrayList<>(dialogs); }
    }

    /** 从注册表移除指定弹窗对象。 */
    public static void removeDialog(ActivityHost host) {
        if (host == null) return;
        synchronized (dialogs) { dialogs.remove(host); }
    }

}
