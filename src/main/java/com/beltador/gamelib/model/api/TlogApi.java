/*
 * @Url replaces the base URL with the one passed on each call, so every upload goes exactly where
 * the caller says.
 */
package com.beltador.gamelib.model.api;

import io.reactivex.Flowable;

import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Uploads one tlog row, sent as a plain text body to the configured tlog URL.
 */
public interface TlogApi {

    @POST
    Flowable<String> post(@Url String url, @Body String content);
}
