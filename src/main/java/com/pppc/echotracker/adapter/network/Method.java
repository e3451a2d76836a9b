/*
 * HTTP methods a Request can use; EchoTracker sends its events with POST.
 */
package com.pppc.echotracker.adapter.network;

public enum Method {
    GET, POST
}
