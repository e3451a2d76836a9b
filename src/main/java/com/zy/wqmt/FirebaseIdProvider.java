/*
 * A lookup into the ids IdProviders has received; nothing is fetched or cached here.
 */
package com.zy.wqmt;

import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

/**
 * The Firebase id the host reports through {@link TLogIdManager} ("firebase"); this library has no
 * Firebase SDK of its own, so null until reported.
 */
public class FirebaseIdProvider {

    public static String getUid() {
        return IdProviders.received(TLogIdManager.TYPE_FIREBASE);
    }
}
