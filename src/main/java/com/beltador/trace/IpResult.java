/*
 * Immutable value of one host, its resolved IPv4 address and the lookup time; only IpUtils in this
 * package can construct it.
 */
package com.beltador.trace;

/**
 * One DNS lookup made by {@link IpUtils#parse}.
 */
public class IpResult {
    private final String host;
    private final String ip;
    /**
     * Float milliseconds, so a sub-millisecond lookup still shows as a fraction instead of 0.
     */
    private final float parseCost;

    IpResult(String host, String ip, float parseCost) {
        this.host = host;
        this.ip = ip;
        this.parseCost = parseCost;
    }

    public String getHost() {
        return host;
    }

    /** The first IPv4 address of the host, null when it has none. */
    public String getIp() {
        return ip;
    }

    /** Time the lookup took, in ms. */
    public float getParseCost() {
        return parseCost;
    }
}
