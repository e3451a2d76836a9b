/*
 * Callback that receives one routed request's answer as its url and its result string.
 */
package com.beltador.gamelib.router.interceptor;

/**
 * Receives the answer of one routed request.
 */
public interface RouterCallback {
    void onRouterResult(String url, String result);
}
