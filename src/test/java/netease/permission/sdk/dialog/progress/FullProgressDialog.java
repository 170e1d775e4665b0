/*
 * Records calls instead of drawing anything. init keeps the data, update keeps the last progress,
 * setDescribe writes into the kept data, and callDismiss dismisses the Dialog.
 */
package netease.permission.sdk.dialog.progress;

import android.app.Dialog;
import android.content.Context;

import netease.permission.sdk.ProgressData;

/** Test double of the optional UI kit's full-screen progress dialog, which the update finds by reflection. */
public class FullProgressDialog extends Dialog {
    public ProgressData data;
    /**
     * -1 shows that update was never called.
     */
    public int progress = -1;

    public FullProgressDialog(Context context) {
        super(context);
    }

    public void init(ProgressData data) {
        this.data = data;
    }

    public void update(int progress) {
        this.progress = progress;
    }

    public void setDescribe(String describe) {
        // Calling this before init throws NullPointerException, because data is still null.
        data.describe = describe;
    }

    public void callDismiss() {
        dismiss();
    }
}
