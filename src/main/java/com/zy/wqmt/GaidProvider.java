/*
 * Reads the stored id from IdProviders on each call; it stays null unless the IdProviders.listen
 * listener has stored one.
 */
package com.zy.wqmt;

import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

/**
 * The Google advertising id, once the background fetch at start-up
 * ({@link IdFetcher#fetchInBackground()}) or another part has reported it; null before that and on
 * devices without Google Play services.
 */
public class GaidProvider {

    public static String getGaid() {
        return IdProviders.received(TLogIdManager.TYPE_GAID);
    }
}
