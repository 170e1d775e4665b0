/*
 * Lazily creates and starts one process-wide HandlerThread, whose looper AppTimeRecorder posts its
 * record ticks to.
 */
package com.netease.ntunisdk.atr.htu;

import android.os.HandlerThread;

/**
 * Util to gen HandlerThread
 */
public class HandlerThreadUtil {

    public static final String TAG = "HandlerThreadUtil";

    public static HandlerThread thread;

    public static HandlerThread getThread(){
        if(thread == null){
            // The second null check under the lock keeps two racing callers from starting two
            // threads.
            synchronized (HandlerThreadUtil.class){
                if(thread == null){
                    thread = new HandlerThread(TAG);
                    thread.start();
                }
            }
        }
        return thread;
    }
}
