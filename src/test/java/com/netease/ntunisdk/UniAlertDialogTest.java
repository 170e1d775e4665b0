/*
 * Checks the custom alert dialog under Robolectric. Each test builds a real activity and has
 * UniAlertDialog show an alert. It then drains the main looper so any posted show completes, and
 * inspects the latest dialog through its view ids. Both buttons and the back key report through
 * one shared listener, so the tests tell the actions apart by the `which` values it records, in
 * call order.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.onmyoji.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniAlertDialogTest {
    /**
     * Holds every `which` value in the order the callbacks fire; tests read entries by index, so
     * the second alert's back press is read at index 1.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener listener = (d, which) -> clicks.add(which);

    /**
     * Runs the alert code, then idles the main looper because the dialog may be shown by a posted
     * task; it returns whatever dialog Robolectric saw last, which is still the earlier one if no
     * new dialog appeared.
     */
    private AlertDialog show(Runnable alert) {
        alert.run();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void alertShowsTheMessageAndItsButtons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = show(() -> new UniAlertDialog(activity).alert("Update now?", "OK", "Later", listener, listener, false));
        assertEquals("Update now?", ((TextView) dialog.findViewById(R.id.ntunisdk_scanner_alert_message)).getText().toString());
        TextView ok = dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_positive);
        assertEquals("Later", ((TextView) dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_negative)).getText().toString());
        // The click must both report BUTTON_POSITIVE and dismiss the dialog, as the next two
        // assertions check.
        ok.performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(dialog.isShowing());

        // Back runs the cancel action.
        dialog = show(() -> new UniAlertDialog(activity).alert("Quit?", "OK", "Later", listener, listener, false));
        // Only a key-down event is dispatched; the test expects it to report BUTTON_NEGATIVE and
        // close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutCancelTextOnlyTheConfirmButtonShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The four-argument alert takes no cancel text, so the layout is expected to hide the
        // negative button and its separator while the positive button stays visible.
        AlertDialog dialog = show(() -> new UniAlertDialog(activity).alert("Done", "OK", listener, true));
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_negative).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ntunisdk_scanner_alert_sep).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ntunisdk_scanner_alert_btn_positive).getVisibility());

        // An empty message shows no dialog.
        assertSame(dialog, show(() -> new UniAlertDialog(activity).alert("", "OK", listener, true)));
    }
}
