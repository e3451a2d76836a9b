/*
 * Formats device facts as strings. Disk sizes come from StatFs on the data directory, the model
 * and version from the build, and the HTTP agent and proxy from Java system properties.
 */
package com.zy.wqmt;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.zy.util.DeviceUtil;

import java.util.Locale;

/**
 * Device facts for EchoTracker's super-properties.
 */
public class DeviceInfo {

    public static class HardDisk {

        /**
         * Size of the data partition, e.g. "118.25GB".
         */
        public static String diskSizeFormat() {
            // A new StatFs on each call, so the figure is current at the time of the call.
            return format(new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes());
        }

        /**
         * Space left for the app on the data partition, e.g. "37.04GB".
         */
        public static String diskFreeSizeFormat() {
            return format(new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes());
        }

        static String format(long bytes) {
            // Divides by 1024³ and prints two decimals: 126,969,970,688 bytes / 1,073,741,824 =
            // 118.25 gives "118.25GB". Locale.US keeps the decimal point a dot.
            return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
        }
    }

    public static class SystemInfo {

        public static final String machine = Build.MODEL;

        public static String systemVersion() {
            return DeviceUtil.DeviceInfo.systemVersion();
        }

        /**
         * The VM's HTTP user agent ("http.agent"), "" when unset.
         */
        public static String userAgent() {
            return System.getProperty("http.agent", "");
        }
    }

    public static class NetworkInfo {

        public static String networkStatus() {
            return DeviceUtil.NetworkInfo.networkType();
        }

        /**
         * The system HTTP proxy as "host:port", "" when none is set.
         */
        public static String proxy() {
            String host = System.getProperty("http.proxyHost");
            return host == null || host.isEmpty() ? "" : host + ":" + System.getProperty("http.proxyPort", "80");
        }
    }
}
