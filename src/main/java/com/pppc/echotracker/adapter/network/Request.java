/*
 * Holds one request's URL, method, query parameters, headers and body fields, all set once in the
 * constructor. The maps are stored and returned as the same references the caller passed, so later
 * changes to a passed map show through the getters.
 */
package com.pppc.echotracker.adapter.network;

import java.util.Map;

/**
 * One HTTP request of the tracker; the maps may be null.
 */
public class Request {

    private final String url;
    private final Method method;
    private final Map<String, String> queryParameter;
    private final Map<String, String> headers;
    /**
     * Body fields are kept as flat name and value strings; there is no field for a raw or binary
     * body.
     */
    private final Map<String, String> requestBody;

    public Request(String url, Method method, Map<String, String> queryParameter,
                   Map<String, String> headers, Map<String, String> requestBody) {
        this.url = url;
        this.method = method;
        this.queryParameter = queryParameter;
        this.headers = headers;
        this.requestBody = requestBody;
    }

    public String getUrl() {
        return url;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getQueryParameter() {
        return queryParameter;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getRequestBody() {
        return requestBody;
    }
}
