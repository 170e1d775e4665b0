/*
 * Measures roughly how long each app process lives and keeps the most recent results in
 * SharedPreferences. A RecordHandler on a shared background looper picks one ring-buffer slot when
 * it is built. After triggerRecord posts the first message, it re-posts itself at each
 * Regulation's spacing in turn and overwrites that slot with the milliseconds since it was built.
 * getRecords reads the ring back newest first, skipping the running process's slot.
 */
package com.netease.ntunisdk.atr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.netease.ntunisdk.atr.htu.HandlerThreadUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Vector;

public class AppTimeRecorder {

    public static final String PREF_NAME = "AppTimeRecorder_v2";

    /**
     * Ring size: slots RECORD_0 to RECORD_10; the running process holds one, so getRecords returns
     * at most 10 past values.
     */
    public static final int MAX_RECORDS = 11;

    /**
     * Each entry fires cnt + 1 ticks at delayMilliSec spacing before the next entry starts, so
     * sampling gets coarser the longer the process lives.
     */
    public static final Regulation[] REGULATIONS = new Regulation[]{
            new Regulation(10, 10),
            new Regulation(100, 10),
            new Regulation(1000, 10),
            new Regulation(2000, 5),
            new Regulation(5000, 8)
    };

    public final SharedPreferences prefs;

    public final Handler handler;

    public static final class Regulation {
        public long delayMilliSec;
        public int cnt;
        public Regulation(long delay, int count){
            delayMilliSec = delay;
            cnt = count;
        }

        @Override
        public String toString() {
            return "Regulation{" +
                    "delayMilliSec=" + delayMilliSec +
                    ", cnt=" + cnt +
                    '}';
        }
    }

    public static class RecordHandler extends Handler {
        public final WeakReference<SharedPreferences> prefsRef;
        public final int pointer;
        public final int count;
        public final long startTime;
        public int elapsed;
        public Regulation current;
        public final Vector<Regulation> queue = new Vector<>();

        /**
         * The slot is fixed once per instance: with no CNT or PTR stored, count becomes 1 and
         * pointer 0; with PTR 10 the pointer wraps to 0 while count stays capped at 11.
         */
        public RecordHandler(Looper looper, SharedPreferences pref, Regulation... regulations){
            super(looper);
            queue.addAll(Arrays.asList(regulations));
            startTime = System.currentTimeMillis();
            elapsed = 0;
            prefsRef = new WeakReference<>(pref);
            // advance the stored record count and ring buffer pointer
            final int raw_count = pref.getInt("CNT", 0);
            count = Math.min(raw_count + 1, MAX_RECORDS);
            final int raw_ptr = pref.getInt("PTR", -1);
            pointer = (raw_ptr + 1) % MAX_RECORDS;
        }

        @SuppressLint("ApplySharedPref")
		@Override
        public void handleMessage(Message msg) {
            if(current == null){
            	if(queue == null || queue.isEmpty()){
                    Log.i(PREF_NAME, "app time recorder end");
                    return;
                }
                current = queue.remove(0);
            }
            if(current != null){
                Log.i(PREF_NAME, ""+current);
                current.cnt -= 1;
                elapsed = (int)(System.currentTimeMillis() - startTime);
                sendEmptyMessageDelayed(0, current.delayMilliSec);
                if(current.cnt < 0){
                    current = null;
                }

                // write into preference and commit
                if(prefsRef.get() != null){
                    // commit writes synchronously on the handler thread, so the latest elapsed is
                    // on disk before the next tick; if the weak reference is cleared, the write is
                    // skipped.
                    prefsRef.get().edit()
                            .putInt("CNT", count)
                            .putInt("PTR", pointer)
                            .putInt("RECORD_" + pointer, elapsed)
                            .commit();
                }
            }else {
                Log.e(PREF_NAME, "Error happen.");
            }
        }
    }

    public static AppTimeRecorder instance;

    public static AppTimeRecorder getInstance(Context context) {
        if(instance == null){
            instance = new AppTimeRecorder(context);
        }
        return instance;
    }

    public AppTimeRecorder(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // All ticks and disk writes run on the shared HandlerThread looper, not the caller's
        // thread.
        handler = new RecordHandler(HandlerThreadUtil.getThread().getLooper(), prefs, REGULATIONS);
    }

    /**
     * Recorder will reformed the record array
     * @return a chain of records
     */
    public int[] getRecords(){
        // Example with CNT 4 and PTR 2: slots 0, 1 and 3 are cached and cache_ptr starts at 1; the
        // backward walk with wrap returns RECORD_1, RECORD_0, RECORD_3.
        final int cnt = prefs.getInt("CNT", 0);
        // With no past run stored, this returns a single 0 rather than an empty array.
        if(cnt <= 1){
            return new int[]{0};
        }else {
            final int[] ret = new int[cnt - 1];
            final int[] cache_arr = new int[cnt - 1];
            // If a read fails, the remaining entries of ret stay 0.
            try{
                final int ptr = prefs.getInt("PTR", 0);
                int cache_idx = 0;
                int cache_ptr = 0;
                for(int i = 0; i < cnt; i++){
                    if(i != ptr){
                        cache_arr[cache_idx] = prefs.getInt("RECORD_" + i, 0);
                        cache_idx++;
                    }else {
                        cache_ptr = cache_idx - 1;
                    }
                }
                for(int i = 0; i < ret.length; i++){
                    if(cache_ptr < 0){
                        cache_ptr = cnt - 2;
                    }
                    ret[i] = cache_arr[cache_ptr];
                    cache_ptr--;
                    if(cache_ptr < 0){
                        cache_ptr = cnt - 2;
                    }
                }
            }catch (Exception e){
                // just for safe do nothing
            }
            return ret;
        }
    }

    public void triggerRecord(){
        // Each call posts an immediate tick, which starts its own self-rescheduling chain.
        handler.sendEmptyMessage(0);
    }

}
