/*
 * A one-method callback, package-private, so only classes of this package implement or receive it.
 */
package com.dev.storagespeed;

/**
 * The result of a shell command run by AdbExecutor: its output and how long it ran, in ms.
 */
interface Callback {
    void onResult(String result, long time);
}
