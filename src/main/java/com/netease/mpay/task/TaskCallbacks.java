/*
 * Callback for login tasks that report a parsed LoginSuccessResponse rather than an untyped
 * result; BaseTask posts both methods to the main thread.
 */
package com.netease.mpay.task;

import com.netease.mpay.server.response.LoginSuccessResponse;
import com.netease.mpay.task.core.TaskCallback;

public abstract class TaskCallbacks {
    /** The outcome of a login task. */
    public interface ResultCallback {
        void onSuccess(LoginSuccessResponse response);

        void onError(TaskCallback.ErrorCode error, String message);
    }
}
