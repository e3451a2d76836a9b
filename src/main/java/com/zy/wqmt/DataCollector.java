/*
 * Gathers ids for the collected data. Event ids come from one shared atomic counter, device ids
 * are read lazily through a nested holder class, and the Wi-Fi MAC comes from a provider instance.
 */
package com.zy.wqmt;

import android.os.Build;

import com.beltador.gamelib.utils.DeviceInfoUtils;

import java.net.NetworkInterface;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids and device facts for the collected data.
 */
public class DataCollector {

    static final AtomicLong LAST_EVENT_ID = new AtomicLong();

    public static final MacProvider macProvider = new MacProvider();

    /**
     * A new event id: the current time in microseconds, raised past the last one given so that
     * ids are unique in this process and increase.
     */
    public static long createEventId() {
        long now = System.currentTimeMillis() * 1000;
        // updateAndGet retries under contention, so two threads never get the same id. With last
        // at 1000000 and now at 1000000 the result is 1000001, and a clock that goes back keeps
        // counting from last + 1.
        return LAST_EVENT_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    /**
     * Read once, when first used (after the application is set).
     */
    public static class DeviceIds {
        /**
         * Static final, so the value is fixed when the class loads; if that happens before the
         * application is set, it stays null for the rest of the process.
         */
        public static final String androidId = DeviceIdentifiers.Reader.androidId();
        @SuppressWarnings("deprecation")
        public static final String serial = Build.SERIAL;
    }

    public static class MacProvider {

        /**
         * The Wi-Fi interface's hardware address as "AA:BB:..", null when the system hides it.
         */
        public String getMacAddress() {
            try {
                NetworkInterface wlan = NetworkInterface.getByName("wlan0");
                return wlan == null ? null : DeviceInfoUtils.bytesToString(wlan.getHardwareAddress());
            } catch (Exception e) {
                return null;
            }
        }
    }
}
