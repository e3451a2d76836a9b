/*
 * Forwards network-available callbacks to TlogDispatcher.onNetworkAvailable and ignores loss of
 * connectivity.
 */
package com.zy.wqmt;

import android.net.NetworkInfo;

import com.beltador.gamelib.receiver.NetworkConnectionReceiver;

public class NetworkChangeListener implements NetworkConnectionReceiver.Callback {

    @Override
    public void onAvailable(NetworkInfo networkInfo) {
        TlogDispatcher.onNetworkAvailable();
    }


    @Override
    public void onUnAvailable(NetworkInfo networkInfo) {

    }

}
