/*
 * Checks the readContacts call of the read_contacts plug-in through SdkMgr. With READ_CONTACTS
 * granted, it answers with phone numbers grouped by contact name. Without the permission it asks
 * for it and answers only once the request is answered. Contacts is a ContentProvider registered
 * under the contacts authority that serves fixed phone rows. setUp collects every JSON answer from
 * the game callback into heard, which answer polls. heard is a CopyOnWriteArrayList because
 * answers may be added from another thread while the test thread reads it.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SdkAndroidReadContactsTest {
    /**
     * Both tests send this request: channel picks the plug-in, methodId picks the call, and
     * methodId comes back in the answer.
     */
    private static final String CALL = "{\"channel\":\"read_contacts\",\"methodId\":\"readContacts\"}";
    private final List<JSONObject> heard = new CopyOnWriteArrayList<>();
    private Activity activity;

    /** The phone rows of the device's contacts. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor uses whatever projection the caller asked for, and MatrixCursor's row
            // builder ignores columns outside it, so the plug-in sees only the columns it named.
            // Selection and args are ignored, so every query returns all five rows.
            MatrixCursor c = new MatrixCursor(projection);
            // The rows cover each rule in the expected answer. Contact 3, Ann, has one number.
            // Contact 5, Tom, has two numbers, and the spaces in the first are removed. Contact 9,
            // a second Tom, is listed as Tom[1]. Contact 11 has no display name and does not
            // appear.
            Object[][] rows = {{"Ann", "Ann", 3, "110"}, {"Tom", "Tom", 5, "138 0000 1111"}, {"Tom", "Tom", 5, "139"},
                    {"Tom", "Tom", 9, "150"}, {null, "x", 11, "151"}};
            for (Object[] r : rows) {
                c.newRow().add(Phone.DISPLAY_NAME, r[0]).add(Phone.SORT_KEY_PRIMARY, r[1])
                        .add(Phone.CONTACT_ID, r[2]).add(Phone.NUMBER, r[3]).add(Phone.TYPE, 2);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Registering under com.android.contacts makes the ContactsContract phone URI resolve to
        // Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkMgr.init(activity);
        SdkMgr.setGameCallback((name, data) -> {
            try {
                JSONObject json = new JSONObject(data);
                // The update plug-in's events (channel_unifix) are not this plug-in's answers.
                if (!"channel_unifix".equals(json.optString("channel"))) {
                    heard.add(json);
                }
            } catch (Exception ignored) {
                // not a plug-in answer
            }
        });
        // The main looper is drained after ntInit so set-up work posted to it finishes before a
        // test makes its call.
        SdkMgr.getInst().ntInit(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject answer(int n) throws InterruptedException {
        // Waits up to 1000 rounds of 20 ms (about 20 s) for at least n answers, idling the main
        // looper each round. It then requires exactly n and returns the nth, so an extra answer
        // fails the assertion rather than being skipped.
        for (int i = 0; i < 1000 && heard.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, heard.size());
        return heard.get(n - 1);
    }

    @Test
    public void readContactsAnswersNamesWithTheirNumbers() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SdkMgr.getInst().ntExtendFunc(CALL);
        JSONObject answer = answer(1);
        assertEquals("readContacts", answer.getString("methodId"));
        assertEquals("{\"Ann\":[\"110\"],\"Tom\":[\"13800001111\",\"139\"],\"Tom[1]\":[\"150\"]}",
                answer.getJSONObject("contacts").toString());
    }

    @Test
    public void withoutPermissionItAsksAndADenialAnswersNoContacts() throws Exception {
        SdkMgr.getInst().ntExtendFunc(CALL);
        // Without the permission, the plug-in only requests it and sends no answer yet.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        assertTrue(heard.isEmpty());

        // A denial still answers readContacts, but with no contacts field, and a toast names the
        // missing permission.
        SdkMgr.getInst().handleOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject answer = answer(1);
        assertEquals("readContacts", answer.getString("methodId"));
        assertFalse(answer.has("contacts"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Manifest.permission.READ_CONTACTS));

        // The permission is granted first, then the same request code is answered again, so the
        // plug-in reads the contacts and sends a second answer. Its three keys, Ann, Tom and
        // Tom[1], give length 3.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SdkMgr.getInst().handleOnRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(3, answer(2).getJSONObject("contacts").length());
    }
}
