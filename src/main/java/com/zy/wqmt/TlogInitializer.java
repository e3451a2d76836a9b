/*
 * Runs three start-up steps in order: the id listeners, then the device id, then a connectivity
 * receiver; every call to init registers one more receiver.
 */
package com.zy.wqmt;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.beltador.gamelib.receiver.NetworkConnectionReceiver;

/**
 * Start-up of the tlog and data collection, in {@code Sdk.onCreate} once the preferences are
 * ready: keeps the ids reported through TLogIdManager, derives the device id, and has held tlog
 * records sent again when the network comes back.
 */
public class TlogInitializer {

    /**
     * CONNECTIVITY_ACTION is deprecated on newer Android; the annotation only hides that warning.
     */
    @SuppressWarnings("deprecation")
    public static void init(Application app) {
        IdProviders.listen();
        DeviceIdProvider.init();
        app.registerReceiver(new NetworkConnectionReceiver(new NetworkChangeListener()),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
