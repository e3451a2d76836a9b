/*
 * Holds the server URL that EchoTracker.init uses unless a URL was already set.
 */
package com.pppc.android.echotracker.config;

public class Config {

    private final String serverUrl;

    public Config(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
