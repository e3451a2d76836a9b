/*
 * Reads the IMEI and the Android id from the SDK's application. Both return null instead of
 * throwing when the application is missing. The IMEI read also returns null when the permission,
 * the service or the platform call fails.
 */
package com.zy.wqmt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.beltador.gamelib.PCSDK;

/**
 * Hardware and system identifiers read from the platform.
 */
public class DeviceIdentifiers {

    public static class Reader {

        /**
         * The IMEI, or null without READ_PHONE_STATE or when the system refuses it (apps other
         * than system ones get no IMEI since Android 10).
         */
        @SuppressLint({"MissingPermission", "HardwareIds"})
        public static String imei() {
            Context app = PCSDK.getInstance().getApplication();
            // The permission check comes first, so the telephony call is never made without
            // READ_PHONE_STATE, which would throw a SecurityException.
            if (app == null || app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            try {
                TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm == null) {
                    return null;
                }
                // getImei exists from API 26 (O), and older releases only have getDeviceId. A
                // SecurityException from either is a RuntimeException, so it ends in null below.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Settings.Secure.ANDROID_ID, or null before the application is set.
         */
        @SuppressLint("HardwareIds")
        public static String androidId() {
            Context app = PCSDK.getInstance().getApplication();
            if (app == null) {
                return null;
            }
            return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
