/*
 * Runs TraceRoute.traceRoute on system traceroute arguments and checks the code it returns and the
 * callbacks it makes, which are recorded in order as short strings.
 */
package com.beltador.trace;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Needs the system's ping and traceroute (iputils-ping, traceroute).
 */
public class TraceTest {

    @Test
    public void udpTraceReadsSystemTraceroute() {
        List<String> calls = new ArrayList<>();
        // -m 5 caps the hops at 5 (the header's ttl), -q 1 sends one probe per hop and -w 1 waits
        // one second; to localhost the first hop is the target, so a single route line with end
        // true follows.
        int code = TraceRoute.traceRoute(new String[]{"traceroute", "-m", "5", "-q", "1", "-w", "1", "localhost"},
                recorder(calls)).getCode();
        assertEquals(0, code);
        assertEquals("header localhost 127.0.0.1 5", calls.get(0));
        assertEquals("route 1 127.0.0.1 true", calls.get(1));
        assertEquals("finished 0", calls.get(2));
        assertEquals(3, calls.size());
    }

    @Test
    public void unresolvedTraceStillFinishesOnce() {
        List<String> calls = new ArrayList<>();
        // -I probes with ICMP; a .invalid name never resolves, so no header or route comes, only
        // onFinished with code 1.
        int code = TraceRoute.traceRoute(new String[]{"traceroute", "-I", "no-such-host.invalid"},
                recorder(calls)).getCode();
        assertEquals(TraceRoute.ERROR, code);
        assertEquals("[finished 1]", calls.toString());
    }

    private static TraceRouteCallback recorder(List<String> calls) {
        return new TraceRouteCallback() {
            @Override
            public void onHeader(String host, String ip, int ttl, int length) {
                calls.add("header " + host + " " + ip + " " + ttl);
            }

            @Override
            public void onRoute(int index, String host, String line, boolean end) {
                calls.add("route " + index + " " + line + " " + end);
            }

            @Override
            public void onFinished(int code, String result) {
                calls.add("finished " + code);
            }
        };
    }
}
