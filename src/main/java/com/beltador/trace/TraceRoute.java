/*
 * Parses a traceroute-style argv into mode, max TTL, probes per hop and wait time, resolves the
 * host with IpUtils, and runs one of two loops that feed TraceRouteCallback. pingTrace runs one
 * ping per TTL through Trace.exec, while systemTrace parses a single traceroute run line by line.
 * Both append readable output to a shared StringBuilder that onFinished receives. Both also report
 * whether the tool printed its header, which traceRoute turns into code 0 or ERROR. onFinished is
 * called once at the end, for an unknown host as well.
 */
package com.beltador.trace;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Traceroute without root. An ICMP trace ({@code -I}) sends pings with a growing TTL
 * ({@code ping -t TTL}) and takes each hop from the "Time to live exceeded" answer; a UDP trace
 * (no {@code -I}) runs the system's {@code traceroute}. Both go up to the max TTL and stop at the
 * target.
 */
public final class TraceRoute {
    /** Code of a trace that could not run: the host has no IPv4 address or the tool is missing. */
    public static final int ERROR = 1;

    /**
     * Matches only the dotted-quad shape; octet values are not range-checked.
     */
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}\\b");
    /**
     * Matches ping's header, whose parenthesized number is the packet size including headers, for
     * example 84 in "56(84) bytes of data".
     */
    private static final Pattern PING_HEAD = Pattern.compile("\\((\\d+)\\) bytes");
    /**
     * Captures max hops and packet size from the traceroute header, for example 30 and 60 in "30
     * hops max, 60 byte packets".
     */
    private static final Pattern TRACE_HEAD = Pattern.compile("(\\d+) hops max, (\\d+) byte");
    /**
     * A hop line starts with its number, and the rest of the line is searched for the address.
     */
    private static final Pattern TRACE_HOP = Pattern.compile("^\\s*(\\d+)\\s");

    private TraceRoute() {
    }

    /** How a trace ended. */
    public static final class Result {
        private final int code;

        Result(int code) {
            this.code = code;
        }

        /** 0 when the trace ran, else {@link #ERROR}. */
        public int getCode() {
            return code;
        }
    }

    /**
     * Runs a trace synchronously and reports it to cb.
     *
     * @param argv a traceroute command line: {@code traceroute [-I] [-m maxTtl] [-q probes]
     *             [-w seconds] host}
     */
    public static Result traceRoute(String[] argv, TraceRouteCallback cb) {
        boolean icmp = false;
        // Defaults used when argv omits an option: 30 hops, 3 probes and 5 seconds.
        int max = 30;
        int probes = 3;
        int wait = 5;
        String host = null;
        // Index 0 is the command name and is skipped. Any word that is not an option becomes the
        // host, and the last such word wins.
        for (int i = 1; i < argv.length; i++) {
            if ("-I".equals(argv[i])) icmp = true;
            else if ("-m".equals(argv[i])) max = Integer.parseInt(argv[++i]);
            else if ("-q".equals(argv[i])) probes = Integer.parseInt(argv[++i]);
            else if ("-w".equals(argv[i])) wait = Integer.parseInt(argv[++i]);
            else host = argv[i];
        }
        // An argv without a host gives a null host, which resolves to a null ip and ends as
        // "unknown host".
        String ip = IpUtils.parse(host).getIp();
        StringBuilder out = new StringBuilder();
        boolean ran;
        if (ip == null) {
            out.append("unknown host ").append(host);
            ran = false;
        } else if (icmp) {
            ran = pingTrace(host, ip, max, probes, wait, cb, out);
        } else {
            ran = systemTrace(host, ip, max, probes, wait, cb, out);
        }
        int code = ran ? 0 : ERROR;
        cb.onFinished(code, out.toString());
        return new Result(code);
    }

    private static boolean pingTrace(String host, String ip, int max, int probes, int wait,
                                     TraceRouteCallback cb, StringBuilder out) {
        // One ping run per TTL: probes echoes with that TTL, each waiting up to wait seconds.
        for (int ttl = 1; ttl <= max; ttl++) {
            List<String> lines = Trace.exec("ping", "-n", "-c", probes, "-i", Trace.INTERVAL,
                    "-t", ttl, "-W", wait, ip);
            String hop = "*";
            boolean ran = false;
            boolean last = false;
            for (String line : lines) {
                Matcher m = PING_HEAD.matcher(line);
                if (m.find()) {
                    // The header is sent once, from the first TTL's run, with the size that ping
                    // reports.
                    if (ttl == 1) cb.onHeader(host, ip, max, Integer.parseInt(m.group(1)));
                    ran = true;
                } else if ("*".equals(hop) && (line.startsWith("From ") || line.contains(" bytes from "))) {
                    hop = firstIp(line);
                    // the target's reply or an unreachable error ends the trace
                    last = !line.contains("Time to live exceeded");
                }
            }
            // No header means ping did not run. Its output lines, appended as a list, become the
            // result, and the trace fails.
            if (!ran) {
                out.append(lines);
                return false;
            }
            // A hop that no probe answered is shown as "*", for example " 3  *".
            out.append(String.format("%2d  %s%n", ttl, hop));
            // The same value is passed as name and address because -n gives no names.
            cb.onRoute(ttl, hop, hop, true);
            // Stops at the target's reply or an error line; otherwise the loop ends after max
            // TTLs.
            if (last) break;
        }
        return true;
    }

    private static boolean systemTrace(String host, String ip, int max, int probes, int wait,
                                       TraceRouteCallback cb, StringBuilder out) {
        boolean ran = false;
        // -n, -m, -q and -w mirror the parsed options, and the whole output is copied into out.
        for (String line : Trace.exec("traceroute", "-n", "-m", max, "-q", probes, "-w", wait, ip)) {
            out.append(line).append('\n');
            Matcher m = TRACE_HEAD.matcher(line);
            // Lines before the header, such as error messages, are only copied to out.
            if (!ran && m.find()) {
                cb.onHeader(host, ip, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                ran = true;
            } else if (ran && (m = TRACE_HOP.matcher(line)).find()) {
                // The hop number is cut off first so it cannot be read as part of an address; a
                // line with only timeouts gives "*".
                String hop = firstIp(line.substring(m.end()));
                cb.onRoute(Integer.parseInt(m.group(1)), hop, hop, true);
            }
        }
        // A missing tool or a failed start prints no header, so the trace reports ERROR.
        return ran;
    }

    /** The first IPv4 address in text, or "*". */
    private static String firstIp(String text) {
        Matcher m = IPV4.matcher(text);
        return m.find() ? m.group() : "*";
    }
}
