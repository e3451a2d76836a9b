/*
 * Defines the transport contract: an implementation sends a Request and reports the outcome
 * through a Callback.
 */
package com.pppc.echotracker.adapter.network;

public interface NetworkAdapter {

    /**
     * Sends the request and answers through the callback (on any thread).
     */
    void startRequest(Request request, Callback callback);
}
