/*
 * FACTORY gives each call its own listener, which stores the remote IP when the call acquires a
 * connection; get reads that IP back.
 */
package com.dev.downloader.utils;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;

/**
 * The address that a call really connected to, recorded by the client's event listener.
 */
public class RealConIpUtil {
    /**
     * Weak keys let an entry go once its Call is unreachable, and the synchronized wrapper covers
     * listeners that fire on different threads.
     */
    private static final Map<Call, String> IPS = Collections.synchronizedMap(new WeakHashMap<Call, String>());

    public static final EventListener.Factory FACTORY = call -> new EventListener() {
        @Override
        public void connectionAcquired(Call c, Connection connection) {
            InetSocketAddress address = connection.route().socketAddress();
            if (address.getAddress() != null) {
                // A later connection of the same call overwrites the earlier address.
                IPS.put(c, address.getAddress().getHostAddress());
            }
        }
    };

    /** The IP of the call's connection, or null when it got none. */
    public static String get(Call call) {
        return call == null ? null : IPS.get(call);
    }
}
