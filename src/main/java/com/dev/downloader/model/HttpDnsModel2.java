/*
 * Maps each domain to the addresses HTTP DNS returned for it. update parses and stores them,
 * OrbitClientDns.lookup reads them before any system lookup, and resetFlag forgets all domains at
 * once.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Addresses learned by HTTP DNS, per domain; the client's resolver tries them first. They are
 * forgotten when a job ends (resetFlag), so each job asks again.
 */
public class HttpDnsModel2 {
    private static final Map<String, Queue<InetAddress>> ADDRESSES = new ConcurrentHashMap<>();

    public static Queue<InetAddress> get(String domain) {
        return domain == null ? null : ADDRESSES.get(domain);
    }

    public static void update(String domain, String[] ips) {
        Queue<InetAddress> queue = new ConcurrentLinkedQueue<>();
        for (String ip : ips) {
            try {
                // For an IP literal, getByName only parses the text; a host name given here would
                // be looked up through the system.
                queue.add(InetAddress.getByName(ip));
            } catch (Exception e) {
                // not an address: skipped
            }
        }
        // When no text parses as an address, the domain keeps its earlier addresses; otherwise
        // they are replaced as a whole.
        if (!queue.isEmpty()) {
            ADDRESSES.put(domain, queue);
        }
    }

    public static void resetFlag() {
        ADDRESSES.clear();
    }
}
