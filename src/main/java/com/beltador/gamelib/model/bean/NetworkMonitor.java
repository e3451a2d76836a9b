/*
 * Carries one monitor's settings, and inTime checks the time window against the device clock.
 * MonitorType and CdnMethod map the numeric type and the method text to enums, answering null for
 * anything not listed.
 */
package com.beltador.gamelib.model.bean;

import java.util.Map;

/**
 * One network monitor of the server config ("network_monitor"/"netDiagnosis"): probe dest with
 * the given type every timeinterval seconds while inside [starttime, endtime].
 */
public class NetworkMonitor {
    /**
     * Rolled by NetworkDiagnosis from rate on each start; not part of the config.
     */
    public boolean enable;
    /**
     * Chance to run, per mille.
     */
    public int rate;
    /**
     * 1 ping, 2 traceroute (mtr), 3 cdn (HTTP); see MonitorType.
     */
    public int type;
    /**
     * A host for ping and mtr, a URL for cdn.
     */
    public String dest;
    /**
     * GET or POST, for cdn.
     */
    public String method;
    public Map<String, String> params;
    /**
     * Period in seconds; must be above 0.
     */
    public long timeinterval;
    /**
     * The window in epoch seconds; 0 leaves that side open.
     */
    public long starttime;
    public long endtime;

    /**
     * Both ends are inclusive: with starttime 100 and endtime 200, now 200 is inside and 201 is
     * outside; starttime 0 with endtime 200 admits any time up to 200.
     */
    public boolean inTime() {
        // Whole seconds, truncated, so they compare with the epoch seconds of the window.
        long now = System.currentTimeMillis() / 1000;
        return (starttime <= 0 || now >= starttime) && (endtime <= 0 || now <= endtime);
    }

    public enum MonitorType {
        PING(1), MTR(2), CDN(3);

        public final int code;

        MonitorType(int code) {
            this.code = code;
        }

        /**
         * null for an unknown code.
         */
        public static MonitorType of(int code) {
            for (MonitorType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum CdnMethod {
        GET, POST;

        /**
         * Ignores case; null for an unknown or missing name.
         */
        public static CdnMethod of(String name) {
            for (CdnMethod m : values()) {
                // A null name never matches, because equalsIgnoreCase(null) is false, so of(null)
                // returns null.
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return null;
        }
    }
}
