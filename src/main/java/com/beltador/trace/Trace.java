/*
 * Builds a ping command line, runs it through exec, and parses each output line with two patterns:
 * REPLY lines give the round-trip times, and the SENT summary gives the transmitted count.
 * TraceRoute also uses exec and the WAIT and INTERVAL settings, so exec is the one place where
 * processes are started and read. Every call blocks the calling thread until the command exits.
 */
package com.beltador.trace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ping through the system's {@code ping} command: the echoes are sent synchronously and the
 * result is read from the command's output.
 */
public final class Trace {
    /** Echoes sent by {@link #ping(String)}. */
    public static final int DEFAULT_COUNT = 4;
    /** Seconds to wait for each reply. */
    static final int WAIT = 1;
    /** Seconds between echoes; 0.2 is the least that ping allows without root. */
    static final String INTERVAL = "0.2";

    /**
     * Matches reply lines such as "64 bytes from ...: icmp_seq=1 ttl=57 time=12.3 ms" and captures
     * 12.3; "time<1 ms" also matches.
     */
    private static final Pattern REPLY = Pattern.compile("bytes from .*time[=<]([\\d.]+) ?ms");
    /**
     * Captures the transmitted count from the summary, for example 4 in "4 packets transmitted".
     */
    private static final Pattern SENT = Pattern.compile("(\\d+) packets transmitted");

    private Trace() {
    }

    public static PingResult ping(String host) {
        return ping(host, null, DEFAULT_COUNT);
    }

    /**
     * Sends count echoes to the IPv4 address of host and waits for the replies.
     *
     * @param iface the interface or source address to send from ({@code ping -I}), null for the
     *              default route
     */
    public static PingResult ping(String host, String iface, int count) {
        // An unresolved host skips the command and yields zero counts and -1 times.
        String ip = IpUtils.parse(host).getIp();
        int sent = 0;
        int recv = 0;
        double sum = 0;
        double max = -1;
        double min = -1;
        if (ip != null) {
            List<Object> cmd = new ArrayList<>();
            cmd.add("ping");
            // -n keeps ping from looking up names, so reply lines carry numeric addresses.
            cmd.add("-n");
            if (iface != null) {
                cmd.add("-I");
                cmd.add(iface);
            }
            // Numbers stay as objects here because exec turns every argument into a string.
            for (Object arg : new Object[]{"-c", count, "-i", INTERVAL, "-W", WAIT, ip}) {
                cmd.add(arg);
            }
            for (String line : exec(cmd.toArray())) {
                Matcher m = REPLY.matcher(line);
                if (m.find()) {
                    double t = Double.parseDouble(m.group(1));
                    recv++;
                    sum += t;
                    // The first reply sets max and min, replacing their -1 start values.
                    max = recv == 1 ? t : Math.max(max, t);
                    min = recv == 1 ? t : Math.min(min, t);
                } else if ((m = SENT.matcher(line)).find()) {
                    sent = Integer.parseInt(m.group(1));
                }
            }
        }
        // Example: replies of 10, 20 and 30 ms give an average of 20, a max of 30 and a min of 10.
        // With no reply the average is -1.
        return new PingResult(host, ip, sent, recv, recv > 0 ? sum / recv : -1, max, min);
    }

    /**
     * Runs a command to its end and returns its output lines, errors included. A command that
     * cannot start gives the reason as its only line.
     */
    static List<String> exec(Object... cmd) {
        List<String> args = new ArrayList<>();
        for (Object arg : cmd) {
            args.add(String.valueOf(arg));
        }
        List<String> lines = new ArrayList<>();
        Process process = null;
        try {
            // Merging stderr into stdout puts error text into the returned lines, and only one
            // stream has to be drained.
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
            // Reading to the end of the stream before waiting keeps the process from stalling on a
            // full pipe.
            process.waitFor();
        } catch (IOException e) {
            // valueOf turns a null message into "null" instead of failing.
            lines.add(String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the lines read so far are still returned.
            Thread.currentThread().interrupt();
        } finally {
            if (process != null) {
                // Ends a process left running when reading or waiting was cut short.
                process.destroy();
            }
        }
        return lines;
    }
}
