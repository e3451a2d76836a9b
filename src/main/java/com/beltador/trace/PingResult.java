/*
 * Immutable summary of one ping run, built by Trace.ping. It holds the target, the address that
 * was pinged, the sent and received counts parsed from the command output, and the average,
 * slowest and fastest round trips.
 */
package com.beltador.trace;

/**
 * What one run of {@link Trace#ping} measured. Times are in ms; -1 where nothing was measured.
 */
public class PingResult {
    private final String host;
    private final String ip;
    /**
     * Taken from ping's summary line; stays 0 when that line is missing or the host did not
     * resolve.
     */
    private final int sendCount;
    /**
     * Counted from reply lines rather than taken from ping's summary.
     */
    private final int recvCount;
    private final double time;
    private final double max;
    private final double min;

    PingResult(String host, String ip, int sendCount, int recvCount, double time, double max, double min) {
        this.host = host;
        this.ip = ip;
        this.sendCount = sendCount;
        this.recvCount = recvCount;
        this.time = time;
        this.max = max;
        this.min = min;
    }

    /** The target as it was given. */
    public String getHost() {
        return host;
    }

    /** The IPv4 address that was pinged, null when the host did not resolve. */
    public String getIp() {
        return ip;
    }

    public int getSendCount() {
        return sendCount;
    }

    public int getRecvCount() {
        return recvCount;
    }

    /** Average round trip of the received replies. */
    public double getTime() {
        return time;
    }

    /**
     * Slowest reply; this and getMin are both -1 when no reply was received.
     */
    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }
}
