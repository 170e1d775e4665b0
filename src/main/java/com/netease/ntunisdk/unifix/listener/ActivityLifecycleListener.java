/*
 * Registers one set of application-wide callbacks and passes their events to four static listener
 * lists: activity count, activity created, activity destroyed and configuration changed. The count
 * is the size of a set of activity hash codes that grows on create and shrinks on destroy, and
 * count listeners hear it before the created or destroyed listeners do. Each notify method copies
 * its list under that list's lock and calls the copy outside it. A listener that throws is logged
 * and the rest are still called.
 */
package com.netease.ntunisdk.unifix.listener;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.ntunisdk.unifix_hotfix_library.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class ActivityLifecycleListener {

    private static final String TAG = "";
    /**
     * Stores hashCode values rather than activities, so no Activity reference is kept; its size is
     * the count sent to count listeners.
     */
    private static final HashSet<Integer> set = new HashSet<>();
    
    /**
     * Guarded by synchronizing on the list object itself; the other three lists follow the same
     * rule.
     */
    private static final List<IActivityCountListener> list = new LinkedList<>();
    private static final List<IActivityDestroyListener> destroyList = new LinkedList<>();
    private static final List<IActivityCreatedListener> createdList = new LinkedList<>();
    
    private static final List<IConfigurationChangedListener> configChangedList = new LinkedList<>();

    private static void notifyAllConfigurationChangedListener() {
        ArrayList<IConfigurationChangedListener> arrayList;
        // Because dispatch iterates a copy, a listener added or removed during a callback affects
        // only the next event.
        synchronized (configChangedList) {
            arrayList = new ArrayList<>(configChangedList);
        }
        for (IConfigurationChangedListener listener : arrayList) {
            try {
                listener.onConfigurationChanged();
            } catch (Throwable e) {
                LogUtil.e(TAG,"onConfigurationChanged listener e: " + e.getMessage());
            }
        }
    }

    private static void notifyAllCreatedListener(Activity activity, boolean savedState) {
        ArrayList<IActivityCreatedListener> arrayList;
        synchronized (createdList) {
            arrayList = new ArrayList<>(createdList);
        }
        for (IActivityCreatedListener listener : arrayList) {
            try {
                listener.onActivityCreated(activity, savedState);
            } catch (Throwable e) {
                LogUtil.e(TAG,"onActivityCreated listener e: " + e.getMessage());
            }
        }
    }

    private static void notifyAllDestroyListener(Activity activity) {
        ArrayList<IActivityDestroyListener> arrayList;
        synchronized (destroyList) {
            arrayList = new ArrayList<>(destroyList);
        }
        for (IActivityDestroyListener listener : arrayList) {
            try {
                listener.onActivityDestroyed(activity);
            } catch (Throwable e) {
                LogUtil.e(TAG,"onActivityDestroyed listener e: " + e.getMessage());
            }
        }
    }

    private static void notifyAllListener(int count) {
        ArrayList<IActivityCountListener> arrayList;
        synchronized (list) {
            arrayList = new ArrayList<>(list);
        }
        for (IActivityCountListener listener : arrayList) {
            try {
                listener.onCountChanged(count);
            } catch (Throwable e) {
                LogUtil.e(TAG, "onCountChanged listener e: " + e.getMessage());
            }
        }
    }



    /**
     * @description: 注册activity 生命周期监听器
     */
    public static void registerActivityLifecycleListener(Application application) {
        LogUtil.d(TAG, "registerActivityLifecycleListener -> application: " + application);
        // onLowMemory is left empty; only configuration changes are forwarded to listeners.
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(@NonNull Configuration newConfig) {
                try {
                    notifyAllConfigurationChangedListener();
                } catch (Throwable t) {
                    LogUtil.e(TAG, "application onConfigurationChanged e: " + t.getMessage());
                }
            }

            @Override
            public void onLowMemory() {

            }
        });
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                try {
                    // Example: with two activities alive, a third create reports 3; a hash already
                    // in the set leaves the count unchanged.
                    set.add(activity.hashCode());
                    notifyAllListener(set.size());
                    // savedState is true exactly when the system passed a non-null saved Bundle.
                    notifyAllCreatedListener(activity, savedInstanceState != null);
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onActivityCreated dispatch e: " + t.getMessage());
                }
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                try {
                    // Removing a hash that is not in the set does nothing, so the reported count
                    // stays the same.
                    set.remove(activity.hashCode());
                    // Count listeners run before destroy listeners, so they already see the
                    // reduced count.
                    notifyAllListener(set.size());
                    notifyAllDestroyListener(activity);
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onActivityDestroyed dispatch e: " + t.getMessage());
                }
            }
        });
    }

    /**
     * @description: 注销activity 数量监听器
     */
    public static void unregisterListener(IActivityCountListener listener) {
        // Null is ignored, and removing a listener that was never registered changes nothing.
        if (listener != null) {
            synchronized (list) {
                list.remove(listener);
            }
        }
    }

    /**
     * @description: 注册activity 数量监听器，注册时立即回调当前数量
     */
    public static void registerListener(IActivityCountListener listener) {
        if (listener != null) {
            // Unlike the other register methods, this one adds without a duplicate check, and it
            // reports the current count to the new listener while still holding the list lock.
            synchronized (list) {
                list.add(listener);
                try {
                    listener.onCountChanged(set.size());
                } catch (Throwable t) {
                    LogUtil.e(TAG, "onCountChanged initial e: " + t.getMessage());
                }
            }
        }
    }

    public static void unregisterDestroyListener(IActivityDestroyListener listener) {
        if (listener != null) {
            synchronized (destroyList) {
                destroyList.remove(listener);
            }
        }
    }

    public static void registerDestroyListener(IActivityDestroyListener listener) {
        if (listener != null) {
            synchronized (destroyList) {
                // The contains check makes a repeated registration do nothing, so each listener is
                // called at most once per event; the created and configuration lists use the same
                // check.
                if (!destroyList.contains(listener)) {
                    destroyList.add(listener);
                }
            }
        }
    }

    public static void unregisterCreatedListener(IActivityCreatedListener listener) {
        if (listener != null) {
            synchronized (createdList) {
                createdList.remove(listener);
            }
        }
    }

    public static void registerCreatedListener(IActivityCreatedListener listener) {
        if (listener != null) {
            synchronized (createdList) {
                if (!createdList.contains(listener)) {
                    createdList.add(listener);
                }
            }
        }
    }

    public static void unregisterConfigurationChangedListener(IConfigurationChangedListener listener) {
        if (listener != null) {
            synchronized (configChangedList) {
                configChangedList.remove(listener);
            }
        }
    }

    public static void registerConfigurationChangedListener(IConfigurationChangedListener listener) {
        if (listener != null) {
            synchronized (configChangedList) {
                if (!configChangedList.contains(listener)) {
                    configChangedList.add(listener);
                }
            }
        }
    }

    /**
     * Called after count listeners have been told the reduced count.
     */
    public interface IActivityDestroyListener {
        void onActivityDestroyed(Activity activity);
    }

    /**
     * savedState mirrors whether the platform callback received a non-null Bundle.
     */
    public interface IActivityCreatedListener {
        void onActivityCreated(Activity activity, boolean savedState);
    }

    /**
     * count is the number of distinct activity hash codes currently in the set.
     */
    public interface IActivityCountListener {
        void onCountChanged(int count);
    }

    public interface IConfigurationChangedListener {
        void onConfigurationChanged();
    }

}
