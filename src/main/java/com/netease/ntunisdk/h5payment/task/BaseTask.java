/*
 * Base of a server task: a subclass performs its request in execute() and reports through
 * mCallback, which the constructor sets.
 */
package com.netease.ntunisdk.h5payment.task;

/**
 * A server call whose outcome goes to its callback.
 */
public abstract class BaseTask<T> {

    protected ServerApiCallback<T> mCallback;

    public BaseTask(ServerApiCallback<T> callback) {
        this.mCallback = callback;
    }

    public abstract void execute();
}
