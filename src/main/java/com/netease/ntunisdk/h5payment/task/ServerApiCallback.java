/*
 * Outcome of a server task: a typed response, or a code and a message.
 */
package com.netease.ntunisdk.h5payment.task;

public interface ServerApiCallback<T> {

    void onSuccess(T resp);

    void onFailure(int code, String msg);
}
