/*
 * Keeps one process-wide registry of ApiEventListener lists, one list per Platform, and fans out
 * activity lifecycle events to them. Callback activities call a dispatch method with their
 * Platform constant, and every listener in that list is invoked in registration order. Exceptions
 * thrown by a listener are caught, so later listeners still run. Listeners can be added as objects
 * or by class name through reflection. Changes to a list are made under the instance lock.
 * Dispatch iterates a CopyOnWriteArrayList snapshot, so listeners added or removed during a
 * dispatch do not affect the loop already running. All logging is gated by one flag.
 */
package com.netease.mpay.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiEventManager {
    private static final String TAG = "ApiEventManager";
    private static final String VERSION = "1.0.0";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and always returns
     * this same object.
     */
    private static final ApiEventManager INSTANCE = new ApiEventManager();

    /**
     * Volatile so that a setLogEnabled call on one thread is seen by dispatches and registrations
     * running on other threads.
     */
    private volatile boolean mLogEnabled = false;
    /**
     * EnumMap itself is not thread-safe; the constructor fills an entry for every Platform
     * constant, so later reads normally find a list and never write to the map.
     */
    private final EnumMap<Platform, CopyOnWriteArrayList<ApiEventListener>> mListeners =
            new EnumMap<>(Platform.class);

    /**
     * Pre-creating every list lets getList skip its locked creation path for any valid Platform.
     */
    private ApiEventManager() {
        for (Platform platform : Platform.values()) {
            mListeners.put(platform, new CopyOnWriteArrayList<ApiEventListener>());
        }
    }

    public static ApiEventManager getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return VERSION;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    /**
     * A null platform or null listener is ignored silently. addIfAbsent compares with equals, so
     * registering the same listener twice leaves one entry and logs added=false.
     */
    public void registerListener(Platform platform, ApiEventListener listener) {
        if (platform == null || listener == null) {
            return;
        }
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        boolean added;
        // Taking the same lock as clearListeners keeps an add from landing between that method's
        // size read and its clear.
        synchronized (this) {
            added = list.addIfAbsent(listener);
        }
        if (mLogEnabled) {
            Log.d(TAG, "registerListener: platform=" + platform
                    + " listener=" + listener.getClass().getSimpleName()
                    + " added=" + added
                    + " listenerCount=" + list.size());
        }
    }

    /**
     * Loads the class by name and creates it with its no-arg constructor. Each call builds a fresh
     * instance, so two calls with the same name add two entries unless that class's equals treats
     * the instances as equal. Every failure, including a class that does not implement
     * ApiEventListener, is dropped and only logged when logging is on.
     */
    public void registerListener(Platform platform, String className) {
        if (platform == null || className == null || className.isEmpty()) {
            return;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.newInstance();
            if (instance instanceof ApiEventListener) {
                registerListener(platform, (ApiEventListener) instance);
            } else {
                if (mLogEnabled) {
                    Log.w(TAG, "registerListener: " + className + " does not implement ApiEventListener, skipped");
                }
            }
        } catch (ClassNotFoundException e) {
            if (mLogEnabled) {
                Log.w(TAG, "registerListener: " + className + " not found, skipped");
            }
        } catch (Exception e) {
            if (mLogEnabled) {
                Log.w(TAG, "registerListener: " + className + " reflect failed: " + e.getMessage());
            }
        }
    }

    /**
     * Removes the first element equal to the listener; if none matches, the list is unchanged and
     * removed=false is logged.
     */
    public void unregisterListener(Platform platform, ApiEventListener listener) {
        if (platform == null || listener == null) {
            return;
        }
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        boolean removed;
        synchronized (this) {
            removed = list.remove(listener);
        }
        if (mLogEnabled) {
            Log.d(TAG, "unregisterListener: platform=" + platform
                    + " listener=" + listener.getClass().getSimpleName()
                    + " removed=" + removed
                    + " listenerCount=" + list.size());
        }
    }

    /**
     * Returns 0 for a null platform rather than failing.
     */
    public int getListenerCount(Platform platform) {
        if (platform == null) {
            return 0;
        }
        return getList(platform).size();
    }

    /**
     * The size is read inside the lock so the logged "cleared" count matches the entries actually
     * removed by clear.
     */
    public void clearListeners(Platform platform) {
        if (platform == null) {
            return;
        }
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        int count;
        synchronized (this) {
            count = list.size();
            list.clear();
        }
        if (mLogEnabled) {
            Log.d(TAG, "clearListeners: platform=" + platform + " cleared=" + count);
        }
    }

    /**
     * Double-checked creation: the unlocked get covers the normal case, and the recheck under the
     * lock stops two threads from each putting a list. For a null platform, EnumMap.put throws
     * NullPointerException, and the dispatch methods do not filter null before calling here.
     */
    private CopyOnWriteArrayList<ApiEventListener> getList(Platform platform) {
        CopyOnWriteArrayList<ApiEventListener> list = mListeners.get(platform);
        if (list == null) {
            synchronized (this) {
                list = mListeners.get(platform);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    mListeners.put(platform, list);
                }
            }
        }
        return list;
    }

    /**
     * When logging is on, activity.getClass() is called, so activity must be non-null in that
     * case.
     */
    public void dispatchOnActivityCreate(Platform platform, Activity activity, Bundle savedInstanceState) {
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        if (mLogEnabled) {
            Log.d(TAG, "dispatchOnActivityCreate: platform=" + platform
                    + " activity=" + activity.getClass().getSimpleName()
                    + " listenerCount=" + list.size());
        }
        // The iterator works on the array present when the loop began. A listener that unregisters
        // itself here is still called for this event and is skipped from the next event onward.
        for (ApiEventListener listener : list) {
            try {
                listener.onActivityCreate(activity, savedInstanceState);
            } catch (Exception e) {
                if (mLogEnabled) {
                    Log.w(TAG, "dispatchOnActivityCreate: "
                            + listener.getClass().getSimpleName()
                            + " threw " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same snapshot-and-isolate pattern as dispatchOnActivityCreate, for the start event.
     */
    public void dispatchOnActivityStart(Platform platform, Activity activity) {
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        if (mLogEnabled) {
            Log.d(TAG, "dispatchOnActivityStart: platform=" + platform
                    + " activity=" + activity.getClass().getSimpleName()
                    + " listenerCount=" + list.size());
        }
        for (ApiEventListener listener : list) {
            try {
                listener.onActivityStart(activity);
            } catch (Exception e) {
                if (mLogEnabled) {
                    Log.w(TAG, "dispatchOnActivityStart: "
                            + listener.getClass().getSimpleName()
                            + " threw " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * The Intent is passed through unchanged to each listener, the same pattern as the other
     * dispatch methods.
     */
    public void dispatchOnActivityNewIntent(Platform platform, Activity activity, Intent intent) {
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        if (mLogEnabled) {
            Log.d(TAG, "dispatchOnActivityNewIntent: platform=" + platform
                    + " activity=" + activity.getClass().getSimpleName()
                    + " listenerCount=" + list.size());
        }
        for (ApiEventListener listener : list) {
            try {
                listener.onActivityNewIntent(activity, intent);
            } catch (Exception e) {
                if (mLogEnabled) {
                    Log.w(TAG, "dispatchOnActivityNewIntent: "
                            + listener.getClass().getSimpleName()
                            + " threw " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Listeners are called after the activity's own onDestroy has already run, because the caller
     * invokes super first.
     */
    public void dispatchOnActivityDestroy(Platform platform, Activity activity) {
        CopyOnWriteArrayList<ApiEventListener> list = getList(platform);
        if (mLogEnabled) {
            Log.d(TAG, "dispatchOnActivityDestroy: platform=" + platform
                    + " activity=" + activity.getClass().getSimpleName()
                    + " listenerCount=" + list.size());
        }
        for (ApiEventListener listener : list) {
            try {
                listener.onActivityDestroy(activity);
            } catch (Exception e) {
                if (mLogEnabled) {
                    Log.w(TAG, "dispatchOnActivityDestroy: "
                            + listener.getClass().getSimpleName()
                            + " threw " + e.getClass().getSimpleName()
                            + ": " + e.getMessage());
                }
            }
        }
    }
}
