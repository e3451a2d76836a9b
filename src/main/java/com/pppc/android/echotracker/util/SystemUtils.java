/*
 * Time helpers for the tracker: a formatted local time from DeviceUtil, and the epoch milliseconds
 * that EchoTracker sends as an event's time.
 */
package com.pppc.android.echotracker.util;

import com.zy.util.DeviceUtil;

public class SystemUtils {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    public static String currentTime() {
        return DeviceUtil.currentTime();
    }

    /**
     * Milliseconds since the epoch (UTC).
     */
    public static long getUtcTimeMillis() {
        return System.currentTimeMillis();
    }
}
