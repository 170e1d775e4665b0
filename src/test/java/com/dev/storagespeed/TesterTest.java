/*
 * Seeds the stored count at 1 and the stored speed at 0, then calls Tester.preCheck. It checks
 * that the count reaches 2, that a positive speed is stored and reported by mbPerSec, and that the
 * big_file test file is removed. The test polls shared preferences and the file system rather than
 * expecting these results when preCheck returns.
 */
package com.dev.storagespeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TesterTest {
    @Test
    public void preCheckTimesAWriteAndAveragesItWithTheStoredSpeed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("Tester", Context.MODE_PRIVATE);
        // commit writes the seed synchronously, so preCheck starts from cnt 1 and speed 0.
        sp.edit().putInt("cnt", 1).putInt("speed", 0).commit();
        Tester.preCheck(app);
        // Waits up to 2400 × 50 ms = 120 s for the count to move past 1.
        for (int i = 0; i < 2400 && sp.getInt("cnt", 0) < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(2, sp.getInt("cnt", 0));
        // a real write is some MB/s; half of it is averaged in with the stored 0
        assertTrue("speed " + sp.getInt("speed", 0), sp.getInt("speed", 0) > 0);
        assertEquals(sp.getInt("speed", 0), Tester.mbPerSec());
        // the test file goes once the speed is kept
        File big = new File(app.getExternalFilesDir(null), "big_file");
        // Waits up to 400 × 50 ms = 20 s for the file to be deleted.
        for (int i = 0; i < 400 && big.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(big.exists());
    }
}
