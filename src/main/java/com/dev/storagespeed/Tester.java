/*
 * Measures storage write speed by having dd write a 100 MiB file of zeros into the app's external
 * files directory through AdbExecutor. Results go to SharedPreferences as a run count and a
 * running speed. preCheck must run first to load the preferences; until then mbPerSec returns 0. A
 * test starts only while fewer than three runs are stored.
 */
package com.dev.storagespeed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;

public class Tester {
    private static final String TAG = "Tester";
    private static SharedPreferences sp;
    private static final int RUN_CNT = 3;

    @SuppressLint("ApplySharedPref")
    private static void append(int speed) {
        if (null != sp) {
            int cnt = sp.getInt("cnt", 0);
            if (cnt == 0) {
                sp.edit()
                        .putInt("cnt", 1)
                        .putInt("speed", speed)
                        .commit();
            } else {
                int _speed = sp.getInt("speed", 0);
                sp.edit()
                        .putInt("cnt", ++cnt)
                        .putInt("speed", (speed + _speed) / 2)
                        .commit();
            }
        }
    }

    private static int getRunCnt() {
        if (null != sp) {
            return sp.getInt("cnt", 0);
        }
        return 0;
    }

    public static int mbPerSec() {
        if (null != sp) {
            return sp.getInt("speed", 0);
        }
        return 0;
    }

    public static void preCheck(Context context) {
        if (null == sp) {
            sp = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        }

        // The count only grows when a run's callback completes.
        if (RUN_CNT > getRunCnt()) {
            final File bigFile = new File(context.getExternalFilesDir(null), "big_file");
            String cmd = String.format("dd if=/dev/zero of=%s bs=104857600 count=1", bigFile.getPath());
            AdbExecutor.getInstance().executeAsync(cmd, new Callback() {
                @Override
                public void onResult(String result, long time) {
                    Log.i(TAG, result + ", " + time);
                    // Skips a zero time, such as from the empty command path, which would divide
                    // by zero.
                    if (time > 0) {
                        // 100 MB written in `time` ms, converted to MB/s
                        long speed = 104857600_000L / time >> 20;
                        Log.i(TAG, speed + "MB/s");
                        append((int) speed);
                    }
                    // The file is deleted and the executor released even when no sample is
                    // recorded.
                    bigFile.delete();
                    AdbExecutor.release();
                }
            });
        }
    }
}
