/*
 * Reads the risk-control value from the server config and only logs it. Nothing else is started.
 */
package com.beltador.gamelib.utils.risk.smodel;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;

/**
 * Stand-in for the risk-control SDKs' start-up: not a real risk SDK (none is bundled here). It only
 * logs what the server's risk_control switch asks for.
 */
public class RiskControl {

    public static void initRiskControls(Application app) {
        ServerConfig config = PCSDK.getInstance().getServerConfig();
        // When there is no server config yet, the value is logged as 0 instead of failing.
        int riskControl = config == null ? 0 : config.getRiskControl();
        PGLog.d("risk control stand-in: risk_control=" + riskControl + ", no risk SDK started");
    }
}
