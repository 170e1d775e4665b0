/*
 * Checks that StorageManager keeps data per game id and across instances. An account saved through
 * one manager is found by a fresh manager for g1, both by login type and by user id, keeps a null
 * maskRelatedMobile, and is absent under g2. Device info read twice gives the same id and AES key,
 * and clearing session storage leaves it in place.
 */
package com.netease.mpay.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.netease.mpay.storage.module.AccountRecord;
import com.netease.mpay.storage.module.DeviceInfo;
import com.netease.mpay.storage.store.AccountStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {
    @Test
    public void accountsAndDevicePerGame() {
        Context context = RuntimeEnvironment.getApplication();
        StorageManager storage = new StorageManager(context, "g1");
        AccountRecord r = new AccountRecord();
        r.userId = "u1";
        r.accessToken = "t1";
        r.isLoggedIn = true;
        r.maskRelatedMobile = null;
        storage.getAccountRecords().save(r, "u1", true);

        AccountStore accounts = new StorageManager(context, "g1").getAccountRecords();
        // A new manager for the same game sees the record, so the save is stored and not just held
        // by the first instance.
        assertEquals("t1", accounts.getByType("login").accessToken);
        assertEquals("u1", accounts.findRecord("u1").userId);
        assertNull(accounts.findRecord("u1").maskRelatedMobile);
        // A different game id sees none of g1's accounts.
        assertNull(new StorageManager(context, "g2").getAccountRecords().getByType("login"));

        DeviceInfo device = storage.getDeviceStorage().read();
        // A second manager reads back the same id and key, so device info is kept between reads
        // rather than made anew each time.
        DeviceInfo again = new StorageManager(context, "g1").getDeviceStorage().read();
        assertEquals(device.deviceId, again.deviceId);
        assertArrayEquals(device.aesKey, again.aesKey);

        storage.getSessionStorage().clear();
        // Clearing session storage does not touch device info.
        assertEquals(device.deviceId, storage.getDeviceStorage().read().deviceId);
    }
}
