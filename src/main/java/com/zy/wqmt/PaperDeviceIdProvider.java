/*
 * Forwards to DeviceIdProvider.getId on each call, with no caching or fallback of its own.
 */
package com.zy.wqmt;

/**
 * The SDK's own device id (the one {@link DeviceIdProvider} derives and saves), null before
 * {@link DeviceIdProvider#init()}.
 */
public class PaperDeviceIdProvider {

    public static String getId() {
        return DeviceIdProvider.getId();
    }
}
