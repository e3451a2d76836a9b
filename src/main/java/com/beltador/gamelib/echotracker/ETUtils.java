/*
 * Chooses, for each event, between the tracker and the tlog route.
 */
package com.beltador.gamelib.echotracker;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;
import com.pppc.android.echotracker.api.EchoTracker;

public class ETUtils {

    /**
     * True when EchoTracker has been initialized ({@link ETInitializer#init()}) and the server
     * config, if there is one yet, enables tracking ({@code trackEnabled}); otherwise events take
     * the legacy tlog route.
     */
    public static boolean enableEchoTracker() {
        if (!EchoTracker.isInitialized()) {
            return false;
        }
        // Before the server config arrives it is null, so tracking stays on; once the config is
        // loaded, its flag decides.
        ServerConfig config = PCSDK.getInstance().getServerConfig();
        return config == null || config.isEchoTrackerEnabled();
    }
}
