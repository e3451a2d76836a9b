/*
 * Thin facade over DeviceUtil in which every method forwards to the matching DeviceUtil call.
 * Device ids are static methods, and network values are instance methods reached through the
 * shared network field.
 */
package com.zy.analytics;

import com.zy.util.DeviceUtil;

/**
 * Device, network and time values for the diagnosis columns.
 */
public class AnalyticsSdk {

    /**
     * One shared instance; Network holds no state, so any thread can use it.
     */
    public static final Network network = new Network();

    public static String currentTime() {
        return DeviceUtil.currentTime();
    }

    public static class DeviceIdentifier {

        public static String deviceId() {
            return DeviceUtil.DeviceInfo.deviceId();
        }

        public static String systemVersion() {
            return DeviceUtil.DeviceInfo.systemVersion();
        }
    }

    public static class Network {

        public String networkType() {
            return DeviceUtil.NetworkInfo.networkType();
        }

        public String simOperator() {
            return DeviceUtil.NetworkInfo.simOperator();
        }
    }
}
