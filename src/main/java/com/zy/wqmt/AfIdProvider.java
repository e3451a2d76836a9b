/*
 * A lookup into the ids IdProviders has received; a value appears only after the listener
 * registered by IdProviders.listen has stored one.
 */
package com.zy.wqmt;

import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

/**
 * The AppsFlyer id the host reports through {@link TLogIdManager} ("appsflyer"); this library has
 * no AppsFlyer SDK of its own, so null until reported.
 */
public class AfIdProvider {

    public static String getUid() {
        return IdProviders.received(TLogIdManager.TYPE_APPSFLYER);
    }
}
