package com.beltador.trace;

/**
 * Receives one trace of {@link TraceRoute#traceRoute}, on the thread that runs it.
 */
public interface TraceRouteCallback {
    /**
     * Once, before the hops: the target as given, its IPv4 address, the max TTL and the probe
     * packet size in bytes.
     */
    void onHeader(String host, String ip, int ttl, int length);

    /**
     * Once per hop: its TTL, its name, and its IPv4 address or "*" when no probe was answered;
     * end is true when the hop is complete.
     */
    void onRoute(int index, String host, String line, boolean end);

    /**
     * Once, last, also when the trace could not run: code 0 when it ran, and its output.
     */
    void onFinished(int code, String result);
}
