/*
 * Reads the packaged DEBUG setting through PCSDK, resolved against the application that PCSDK
 * holds.
 */
package com.beltador.compat;

import com.beltador.gamelib.PCSDK;

public class PayHelper {

    /**
     * True when the settings' DEBUG flag is on: pay then uses the sandbox charge types.
     */
    public static boolean isDebugPayEnv() {
        return PCSDK.getInstance().isDebugMode();
    }
}
