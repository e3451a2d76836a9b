/*
 * Static holder of the NetworkAdapter; the field is volatile, so an adapter set on one thread is
 * seen by track on another.
 */
package com.pppc.echotracker.adapter;

import com.pppc.echotracker.adapter.network.NetworkAdapter;

/**
 * The network adapter the tracker sends through (set by the host).
 */
public class AdapterManager {

    private static volatile NetworkAdapter networkAdapter;

    public static void setNetworkAdapter(NetworkAdapter adapter) {
        networkAdapter = adapter;
    }

    /**
     * Null until set, and EchoTracker drops events while it is null.
     */
    public static NetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }
}
