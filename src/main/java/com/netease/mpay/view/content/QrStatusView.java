/*
 * Shows what became of a displayed QR code. createView inflates the status layout and wires
 * refresh, switch and close to the Callback. setStatus then picks the text and decides whether
 * refresh shows. setStatus reads the view built by createView, so it must come after show().
 */
package com.netease.mpay.view.content;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.R;

/**
 * What became of a shown QR code: scanned (to be confirmed on the phone), or expired (a new one
 * can be fetched when the page allows it).
 */
public class QrStatusView extends ContentView {
    public enum Status {
        LOGIN_QR_CODE_SCANNED, QR_CODE_EXPIRED
    }

    public interface Callback {
        void onRefresh();

        void onSwitch();

        void onClose();

        boolean canRefresh();
    }

    private final Callback callback;
    /**
     * Own reference to the inflated view, kept so setStatus can reach its children.
     */
    private View root;

    public QrStatusView(Activity activity, Callback callback) {
        super(activity);
        this.callback = callback;
    }

    @Override
    protected View createView() {
        root = activity.getLayoutInflater().inflate(R.layout.netease_mpay__login_qrcode_status, null);
        // Refresh starts hidden; only setStatus with an expired code can show it.
        bind(root, R.id.netease_mpay__qrcode_refresh, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRefresh();
            }
        });
        bind(root, R.id.netease_mpay__qrcode_switch, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSwitch();
            }
        });
        bind(root, R.id.netease_mpay__qrcode_close, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClose();
            }
        });
        return root;
    }

    public void setStatus(Status status) {
        boolean expired = status == Status.QR_CODE_EXPIRED;
        ((TextView) root.findViewById(R.id.netease_mpay__qrcode_status)).setText(expired
                ? R.string.netease_mpay__login_qrcode_expired : R.string.netease_mpay__login_qrcode_scanned);
        // Refresh shows only when the code expired and canRefresh() agrees, asked anew on each
        // call; a scanned status always hides it, even after an earlier expiry showed it.
        root.findViewById(R.id.netease_mpay__qrcode_refresh).setVisibility(expired && callback.canRefresh() ? View.VISIBLE : View.GONE);
    }
}
