/*
 * Receives the outcome of a network adapter request: a response, or an error code and message.
 */
package com.pppc.echotracker.adapter.network;

public interface Callback {

    void onSuccess(Response response);

    void onError(int code, String msg);
}
