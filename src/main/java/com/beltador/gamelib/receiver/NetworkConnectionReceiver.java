/*
 * Reads the active network on each connectivity broadcast and calls the callback only when the
 * connected state differs from the last one it reported. The callback therefore hears onAvailable
 * and onUnAvailable in turn.
 */
package com.beltador.gamelib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity receiver (register it for {@link ConnectivityManager#CONNECTIVITY_ACTION}): tells
 * its callback when the device gains or loses a network. Repeated broadcasts with no change are not
 * passed on.
 */
@SuppressWarnings("deprecation")
public class NetworkConnectionReceiver extends BroadcastReceiver {

    public interface Callback {
        void onAvailable(NetworkInfo networkInfo);

        void onUnAvailable(NetworkInfo networkInfo);
    }

    private final Callback callback;
    /**
     * The state last told, null before the first broadcast.
     */
    private Boolean connected;

    public NetworkConnectionReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the state counts as disconnected and the callback receives
        // a null info.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean now = info != null && info.isConnected();
        // The first broadcast is always reported, because connected starts as null. Two connected
        // broadcasts in a row report only the first.
        if (connected != null && connected == now) {
            return;
        }
        connected = now;
        if (now) {
            callback.onAvailable(info);
        } else {
            callback.onUnAvailable(info);
        }
    }
}
