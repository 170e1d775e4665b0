/*
 * Drives the guest-recover page against a content provider that refuses to open its file until a
 * static flag allows it. The page should ask the user, then report the answer through the callback
 * held in GuestRecoverData. Backup throws RecoverableSecurityException while granted is false, and
 * the page is expected to launch that exception's intent sender. The test flips granted before
 * answering that request, so the page's retry succeeds. Each boolean the page reports is appended
 * to results, and a null Uri must finish at once with false.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.netease.mpay.intent.GuestRecoverData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuestRecoverHandlerTest {
    /**
     * Static because Robolectric creates Backup itself; the test toggles it between the page's
     * first attempt and the simulated answer, so openFile first fails and then succeeds.
     */
    private static boolean granted;
    /**
     * Collects each report from the GuestRecoverData callback in order; both opens in the test
     * share it, so the last assertion sees two entries.
     */
    private final List<Boolean> results = new ArrayList<>();

    /** The guest's backup file of another app: writable only after the user allows it. */
    public static class Backup extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Before consent, throws the recoverable exception with a RemoteAction whose
            // PendingIntent the page can launch to ask the user; the one-byte icon is there
            // because RemoteAction requires an Icon.
            if (!granted) {
                PendingIntent ask = PendingIntent.getActivity(getContext(), 0, new Intent("allow"), PendingIntent.FLAG_IMMUTABLE);
                throw new RecoverableSecurityException(new SecurityException("not yours"), "allow?",
                        new RemoteAction(Icon.createWithData(new byte[1], 0, 1), "allow", "allow", ask));
            }
            try {
                // After consent, opens a new empty temp file read-write; an IOException from
                // creating it is rethrown as FileNotFoundException, the only checked exception
                // openFile declares.
                return ParcelFileDescriptor.open(File.createTempFile("guest", ".dat"), ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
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

    /**
     * Starts a bare host activity, has ScanCodeLauncher start GuestRecoverActivity with the Uri
     * and the results collector, then builds that started page, which makes its first attempt
     * during setup.
     */
    private Activity open(Uri uri) throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ScanCodeLauncher.launch(game, ScanCodeLauncher.ActivityTarget.GuestRecoverActivity,
                new GuestRecoverData(uri, results::add), null, 1);
        return Pages.open(game);
    }

    @Test
    public void theUserIsAskedAndTheirConsentIsReported() throws Exception {
        Robolectric.setupContentProvider(Backup.class, "backup.example");
        granted = false;
        Activity page = open(Uri.parse("content://backup.example/guest"));
        // Nothing reported yet: the page must wait for the user instead of reporting false on the
        // security exception.
        assertTrue(results.isEmpty());
        // The request code the page used for the consent sender; answering with any other code
        // would not reach its handler.
        int request = shadowOf(page).getLastIntentSenderRequest().requestCode;

        granted = true;
        // Simulates the user allowing: with granted now true the retry opens the file, so the page
        // reports true and finishes.
        shadowOf(page).callOnActivityResult(request, Activity.RESULT_OK, null);
        assertEquals("[true]", results.toString());
        assertTrue(page.isFinishing());

        // With a null Uri there is nothing to open, so the page finishes during setup and reports
        // false after the earlier true.
        assertTrue(open(null).isFinishing());
        assertEquals("[true, false]", results.toString());
    }
}
