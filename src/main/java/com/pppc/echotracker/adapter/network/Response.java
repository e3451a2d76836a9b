/*
 * Mutable holder filled through setters once a call has succeeded; headers can be set but have no
 * getter here, so only the raw body is read back.
 */
package com.pppc.echotracker.adapter.network;

import java.util.Map;

/**
 * A successful answer: its body and headers.
 */
public class Response {

    private String rawBody;
    private Map<String, String> headers;

    public String getRawBody() {
        return rawBody;
    }

    public void setRawBody(String rawBody) {
        this.rawBody = rawBody;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
