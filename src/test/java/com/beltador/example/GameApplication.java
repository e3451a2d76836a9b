/*
 * Passes both Application start-up hooks to Sdk, each after the super call, so Sdk gets a context
 * that is already attached and sees attachBaseContext before onCreate.
 */
package com.beltador.example;

import android.app.Application;
import android.content.Context;

import com.beltador.gamelib.sdk.Sdk;

/**
 * The game's Application, as the javadoc of {@link Sdk} shows it.
 */
public class GameApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // 初始化SDK
        Sdk.attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Sdk.onCreate(this);
    }
}
