/*
 * Tracks which activity is on top by keeping one shared tracker that listens to the application's
 * activity lifecycle callbacks. register() seeds a SparseArray with the first activity, keyed by
 * its hashCode, and subscribes to the callbacks. After that, created, started and resumed events
 * move the current key, and activities that are finishing or destroyed are removed. When the last
 * entry is removed, the tracker clears the map, unsubscribes and drops the singleton, so the next
 * getInstance() builds a fresh tracker that needs register() again.
 */
package com.netease.ntunisdk.aas.wigdet;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.SparseArray;

/**
 * 用于跟踪Activity的生命周期过程, 记录当前栈顶的Activity
 */

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

  /**
   * Maps activityKey values to activities; stays null until register() runs, and until then
   * lifecycle callbacks add nothing to it.
   */
  public SparseArray activities;
  /**
   * Key of the activity most recently created, started or resumed; 0 means no current activity, as
   * after that activity is removed.
   */
  public int currentActivityKey;

  public static synchronized ActivityTracker getInstance(){
    if(null == instance){
      instance = new ActivityTracker();
    }

    return instance;
  }

  public static ActivityTracker instance;

  public final synchronized void release(final Application application){

    if(null != activities){
      this.activities.clear();
    }

    if(null != application){
      application.unregisterActivityLifecycleCallbacks(this);
    }

    // Dropping the singleton makes the next getInstance() return a new, unregistered tracker.
    instance = null;
  };

  public final synchronized void register(final Activity activity){
    if(null == activity){
      return;
    }
    // Only the first call with a non-null activity subscribes; while the map exists, later calls
    // do nothing, so callbacks are not registered twice on this instance.
    if(null == this.activities) {
      this.currentActivityKey = activityKey(activity);
      this.activities = new SparseArray();
      this.activities.put(this.currentActivityKey, activity);

      Application application = activity.getApplication();
      application.registerActivityLifecycleCallbacks(this);
    }
  };

  @Override
  public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    this.currentActivityKey = activityKey(activity);

    if(null != this.activities){
      this.activities.put(this.currentActivityKey, activity);
    }
  }

  @Override
  public final void onActivityStarted(Activity activity) {
    this.currentActivityKey = activityKey(activity);
  }

  @Override
  public final void onActivityResumed(Activity activity) {
    this.currentActivityKey = activityKey(activity);
  }

  @Override
  public final void onActivityPaused(Activity activity) {

    if(null != activity){
      // A finishing activity is dropped at pause or stop, ahead of onActivityDestroyed; the later
      // removal is harmless because SparseArray.remove ignores a missing key.
      if(activity.isFinishing()){
        removeActivity(activity);
      }
    }
  }

  @Override
  public final void onActivityStopped(Activity activity) {

    if(null != activity){
      if(activity.isFinishing()){
        removeActivity(activity);
      }
    }

  }

  public final synchronized void removeActivity(Activity activity){
    int activityKey = activityKey(activity);

    if (this.currentActivityKey == activityKey) {
      this.currentActivityKey = 0;
    }

    if (null != this.activities) {
      this.activities.remove(activityKey);
      // Emptying the map tears the tracker down through release().
      if (this.activities.size() < 1) {
        Application application = null == activity ? null : activity.getApplication();
        release(application);
      }
    }
  }

  @Override
  public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public final void onActivityDestroyed(Activity activity) {
    removeActivity(activity);
  }

  public static int activityKey(Activity activity){
    // Identity comes from hashCode, so a null activity maps to 0, the same value used for no
    // current activity.
    return null == activity ? 0 : activity.hashCode();
  }

  /**
   * 返回栈顶的activity, 这里定义成了Activity就可以了,防止兼容问题<br/>
   * 如果确定是FragmentActivity,在外面转换即可<br/>
   * 需先调用{@link #register(Activity)}
   */
  public final Activity getTopActivity() {

    return null == this.activities ? null : (Activity)this.activities.get(this.currentActivityKey);

  }

}
