package com.pppc.android.echotracker.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemUtils {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Milliseconds since the epoch (UTC).
     */
    public static long getUtcTimeMillis() {
        return System.currentTimeMillis();
    }
}
