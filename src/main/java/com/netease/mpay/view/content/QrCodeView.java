/*
 * Shows the QR login page. createView draws the QR bitmap from info and replaces the guide text
 * when the create response supplies one. It shows the user line only when displayInfo is
 * non-empty. Each of the four buttons forwards to Callback: back, close and switch follow the
 * flags given at construction, while save always shows and passes the same bitmap to onSaveImage.
 */
package com.netease.mpay.view.content;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.netease.mpay.R;
import com.netease.mpay.server.response.QrCodeCreateResponse;
import com.netease.mpay.server.response.QrcodeInfoResponse;
import com.netease.mpay.widget.ViewUtils;

/**
 * The QR code to scan, with the scanner's guide and the user it logs in for. Back shows when
 * allowed; close only when the page is not embedded in a host (which closes it itself); switch
 * when there is a user to switch from; the code can be saved as a picture.
 */
public class QrCodeView extends ContentView {
    public interface Callback {
        void onSwitch();

        void onClose();

        void onBack();

        void onSaveImage(android.graphics.Bitmap qrCode);
    }

    private final QrcodeInfoResponse info;
    private final Callback callback;
    private final String displayInfo;
    private final boolean allowBack;
    /**
     * True when a host holds the page; the close button is then never shown, since closing is left
     * to the host.
     */
    private final boolean embedded;
    private final boolean canSwitch;

    public QrCodeView(Activity activity, QrcodeInfoResponse info, Callback callback, String displayInfo,
                      boolean allowBack, boolean embedded, boolean canSwitch) {
        super(activity);
        this.info = info;
        this.callback = callback;
        this.displayInfo = displayInfo;
        this.allowBack = allowBack;
        this.embedded = embedded;
        this.canSwitch = canSwitch;
    }

    @Override
    protected View createView() {
        View root = activity.getLayoutInflater().inflate(R.layout.netease_mpay__login_qrcode, null);
        ViewUtils.setBitmap(activity, root.findViewById(R.id.netease_mpay__qrcode_image), info.qrImage);
        // createResponse may be null, and an empty guide text is skipped as well, so the layout's
        // own guide text stays in both cases; info.fetchResponse itself must not be null.
        QrCodeCreateResponse created = info.fetchResponse.createResponse;
        if (created != null && !TextUtils.isEmpty(created.scannerGuideText)) {
            ((TextView) root.findViewById(R.id.netease_mpay__qrcode_guide)).setText(created.scannerGuideText);
        }
        TextView user = root.findViewById(R.id.netease_mpay__qrcode_user);
        user.setText(displayInfo);
        // GONE rather than INVISIBLE, so an empty user line takes no space.
        user.setVisibility(TextUtils.isEmpty(displayInfo) ? View.GONE : View.VISIBLE);
        bind(root, R.id.netease_mpay__qrcode_back, allowBack, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBack();
            }
        });
        // Inverted flag: embedded=true gives GONE, embedded=false shows close.
        bind(root, R.id.netease_mpay__qrcode_close, !embedded, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClose();
            }
        });
        bind(root, R.id.netease_mpay__qrcode_switch, canSwitch, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onSwitch();
            }
        });
        bind(root, R.id.netease_mpay__qrcode_save, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes info.qrImage, the very bitmap drawn above, so the saved picture matches
                // the one on screen.
                callback.onSaveImage(info.qrImage);
            }
        });
        return root;
    }
}
