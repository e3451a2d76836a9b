/*
 * A GET relative to the Retrofit base URL, answered as plain text rather than as a bean.
 */
package com.beltador.gamelib.model.api;

import io.reactivex.Flowable;

import retrofit2.http.GET;

/**
 * The game's SDK config. The answer is the raw JSON ({ret, msg, config}); FetchSdkConfig parses it
 * and keeps the text.
 */
public interface ServerConfigApi {

    @GET("v1/sdkconfig")
    Flowable<String> getOriginConfig();
}
