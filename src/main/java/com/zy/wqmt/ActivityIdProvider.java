/*
 * Reads the packaged setting afresh on every call through ResUtils with the SDK's application;
 * nothing is cached.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.ResUtils;

/**
 * The promotion activity id the game is packaged with: setting "ACTIVITY_ID", "" when absent.
 */
public class ActivityIdProvider {

    public static String getId() {
        return ResUtils.getConfig(PCSDK.getInstance().getApplication(), "ACTIVITY_ID", "");
    }
}
