/*
 * Resolves a host to its first IPv4 address through InetAddress and measures how long that takes,
 * returning both in an IpResult that Trace and TraceRoute use to get the address they pass to ping
 * and traceroute.
 */
package com.beltador.trace;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class IpUtils {
    private IpUtils() {
    }

    /**
     * Resolves host and times the lookup. An IP literal is its own address; an empty host or one
     * without an IPv4 address gives a null ip. Never returns null.
     */
    public static IpResult parse(String host) {
        // nanoTime is monotonic, so wall-clock changes cannot skew the measured cost.
        long start = System.nanoTime();
        String ip = null;
        if (host != null && !host.isEmpty()) {
            try {
                for (InetAddress address : InetAddress.getAllByName(host)) {
                    // IPv6 addresses are skipped because the ping and traceroute commands built
                    // from this result take the IPv4 address.
                    if (address instanceof Inet4Address) {
                        ip = address.getHostAddress();
                        break;
                    }
                }
            } catch (UnknownHostException | SecurityException ignored) {
                // ip stays null; the time spent failing is still reported
            }
        }
        // Nanoseconds divided by 1e6 give milliseconds: 2,500,000 ns becomes 2.5.
        return new IpResult(host, ip, (System.nanoTime() - start) / 1e6f);
    }
}
