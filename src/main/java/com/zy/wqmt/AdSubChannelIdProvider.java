/*
 * Reads the setting on each call through ResUtils with the SDK's application, so no value is kept
 * between calls.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.ResUtils;

/**
 * The advertising sub-channel the game is packaged for: setting "AD_SUB_CHANNEL_ID", "" when absent.
 */
public class AdSubChannelIdProvider {

    public static String getId() {
        return ResUtils.getConfig(PCSDK.getInstance().getApplication(), "AD_SUB_CHANNEL_ID", "");
    }
}
