/*
 * Reads SERVER_URL from the asset settings and hands it to RetrofitClient.init.
 */
package com.beltador.gamelib.utils;

import android.app.Application;

import com.beltador.eki_library.model.networkTool.RetrofitClient;

/**
 * Points the SDK's Retrofit at the game server named by the setting SERVER_URL.
 */
public class RetrofitClientManager {

    public static void setupRetrofitClient(Application application) {
        // A missing key passes null.
        RetrofitClient.init(ResUtils.getStringConfig(application, "SERVER_URL"));
    }
}
