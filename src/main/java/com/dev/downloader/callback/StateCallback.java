/*
 * In CallbackAdapter's methods of the same names, a null item stands for the job itself rather
 * than one file.
 */
package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * What happens to a job and its items, as the engine reports it to the callback adapter.
 */
public interface StateCallback {
    void onProgress();

    void onFinish(ItemTask item);

    void onError(ItemTask item, ErrorState errorState);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onDownloadRetry(short times);

    void onSpaceNotEnough();

    void onOtherStateCallback(ItemTask item, ErrorState errorState);
}
