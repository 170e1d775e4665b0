/*
 * Runs one NetworkRequest2, returning a NetworkResponse or throwing NetworkException.
 */
package com.netease.mpay.net;

/**
 * 网络请求执行器接口。
 *
 * 上层调用方只需面向此接口编程，无需关心底层网络实现。
 *
 */
public interface NetworkAdapter {

    NetworkResponse execute(NetworkRequest2 request) throws NetworkException;

    /**
     * 获取当前网络实现的名称（用于日志）
     */
    String getName();
}
