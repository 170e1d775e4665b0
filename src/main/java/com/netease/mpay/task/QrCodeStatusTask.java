/*
 * Sends one state query for a code, with the scan state last seen, and hands the parsed reply to
 * the TaskCallback; each further poll needs a new task. An expired-code server error reaches
 * onTaskError as ERR_QR_CODE_EXPIRED through BaseTask.fetch.
 */
package com.netease.mpay.task;

import android.app.Activity;

import com.netease.mpay.server.request.QrcodeQueryRequest;
import com.netease.mpay.task.core.BaseTask;
import com.netease.mpay.task.core.TaskCallback;
import com.netease.mpay.task.core.TaskException;

/**
 * One poll of a QR login code's state (QrcodeLoginResponse); an expired code ends in
 * ERR_QR_CODE_EXPIRED.
 */
public class QrCodeStatusTask extends BaseTask {
    private final String gameId;
    private final String code;
    private final String scanState;

    public QrCodeStatusTask(Activity activity, String gameId, String uid, String code, String scanState, TaskCallback callback) {
        super(activity, callback);
        this.gameId = gameId;
        this.code = code;
        this.scanState = scanState;
    }

    @Override
    protected Object run() throws TaskException {
        return fetch(activity, new QrcodeQueryRequest(gameId, code, scanState));
    }
}
