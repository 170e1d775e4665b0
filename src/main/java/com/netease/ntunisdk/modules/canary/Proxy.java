/*
 * Defines a one-argument call that takes an A and returns an R.
 */
package com.netease.ntunisdk.modules.canary;

/**
 * A call handed in by the host, e.g. its log uploader.
 */
public interface Proxy<R, A> {

    R exec(A arg);
}
