/*
 * Static helpers that read the clock, the build and the connectivity state. The network helpers
 * fetch system services from the SDK's application. When the application, the service or the
 * answer is missing, they return a fixed fallback ("NONE" or "") instead of null.
 */
package com.zy.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.beltador.gamelib.PCSDK;
import com.zy.wqmt.DeviceIdProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and network facts for the log lines.
 */
public class DeviceUtil {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss" in the device's time zone.
     */
    public static String currentTime() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static class DeviceInfo {

        /**
         * The SDK's device id, null before it is derived.
         */
        public static String deviceId() {
            return DeviceIdProvider.getId();
        }

        public static String systemVersion() {
            return Build.VERSION.RELEASE;
        }
    }

    public static class NetworkInfo {

        /**
         * The active network's type name ("WIFI", "MOBILE", ...), or "NONE" when not connected.
         */
        @SuppressWarnings("deprecation")
        public static String networkType() {
            // The application is null before the SDK has one; each later step checks for null
            // instead of throwing.
            Context app = PCSDK.getInstance().getApplication();
            ConnectivityManager cm = app == null ? null
                    : (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting also reports "NONE".
            return info == null || !info.isConnected() ? "NONE" : info.getTypeName();
        }

        /**
         * The SIM operator's name, "" without a SIM.
         */
        public static String simOperator() {
            Context app = PCSDK.getInstance().getApplication();
            TelephonyManager tm = app == null ? null
                    : (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm == null ? null : tm.getSimOperatorName();
            return name == null ? "" : name;
        }
    }
}
