/*
 * On a worker thread, builds a QrcodeFetchResponse, asking the server for a new code when none was
 * passed in, then downloads the code's image at qrSize through ImageStore without keeping it on
 * the device. When the create response asks for an embedded icon and the QR image has loaded, the
 * icon is fetched, kept in the cache, and drawn in the centre of a mutable copy of the QR bitmap.
 * The result reaches the TaskCallback through BaseTask.
 */
package com.netease.mpay.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.netease.mpay.net.util.UrlParamsUtil;
import com.netease.mpay.server.request.login.QrCodeCreateRequest;
import com.netease.mpay.server.request.web.QrImageRequest;
import com.netease.mpay.server.response.QrCodeCreateResponse;
import com.netease.mpay.server.response.QrcodeFetchResponse;
import com.netease.mpay.server.response.QrcodeInfoResponse;
import com.netease.mpay.storage.StorageManager;
import com.netease.mpay.storage.store.ImageStore;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;

/**
 * A QR login code ready to show: a new one from the server unless one is given, with its image
 * (qrSize square; the server's icon drawn in its middle at iconSize when the code asks for it).
 * A missing image is no error: qrImage is then null.
 */
public class QrCodeInfoTask extends BaseTask {
    private final String gameId;
    private final QrcodeFetchResponse fetchResponse;
    private final int qrSize;
    private final int iconSize;

    public QrCodeInfoTask(Activity activity, String gameId, String uid, QrcodeFetchResponse fetchResponse,
                          int qrSize, int iconSize, TaskCallback callback) {
        super(activity, callback);
        this.gameId = gameId;
        this.fetchResponse = fetchResponse;
        this.qrSize = qrSize;
        this.iconSize = iconSize;
    }

    @Override
    protected Object run() throws TaskException {
        StorageManager storage = new StorageManager(activity, gameId);
        QrcodeFetchResponse fetch = fetchResponse;
        // A given fetch response is used as is; if its createResponse is null, no icon is drawn.
        if (fetch == null) {
            String deviceId = storage.getDeviceStorage().read().deviceId;
            QrCodeCreateResponse created = (QrCodeCreateResponse) fetch(activity, new QrCodeCreateRequest(gameId, deviceId));
            fetch = new QrcodeFetchResponse();
            fetch.code = created.uuid;
            fetch.pollInterval = created.queryInterval;
            fetch.createResponse = created;
            QrImageRequest image = new QrImageRequest(gameId, created.uuid);
            // The image URL is built here from the request's URL and params, so the image itself
            // is downloaded by a separate GET below.
            fetch.imageUrl = image.getUrl(activity, "UTF-8") + "?" + UrlParamsUtil.toQueryString(image.getParams(activity));
        }
        ImageStore images = storage.getImageStore();
        QrcodeInfoResponse info = new QrcodeInfoResponse();
        info.fetchResponse = fetch;
        // The QR image is not written to the cache (keep is false); a failed download leaves
        // qrImage null without failing the task.
        info.qrImage = images.loadBitmap(fetch.imageUrl, qrSize, qrSize, false, true);
        QrCodeCreateResponse created = fetch.createResponse;
        // The icon step needs a loaded QR image, a create response that asks for the icon, and a
        // non-empty icon URL.
        if (info.qrImage != null && created != null && created.embeddedIcon && !TextUtils.isEmpty(created.iconUrl)) {
            Bitmap icon = images.loadBitmap(created.iconUrl, iconSize, iconSize, true, true);
            if (icon != null) {
                // The copy is ARGB_8888 and mutable because Canvas draws only on mutable bitmaps,
                // and BitmapFactory returns immutable ones by default.
                Bitmap qr = info.qrImage.copy(Bitmap.Config.ARGB_8888, true);
                // The icon is centred: a 400 px code with a 100 px icon puts the icon's top-left
                // corner at 150,150. The icon is drawn at its decoded size, which can differ from
                // iconSize because downsampling only halves.
                new Canvas(qr).drawBitmap(icon, (qr.getWidth() - icon.getWidth()) / 2f, (qr.getHeight() - icon.getHeight()) / 2f, null);
                info.qrImage = qr;
            }
        }
        return info;
    }
}
