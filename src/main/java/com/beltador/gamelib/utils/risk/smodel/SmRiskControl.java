/*
 * Holds a single eagerly created instance. Its init reads the server config's risk-control value,
 * uses 0 when there is no config, and only logs it.
 */
package com.beltador.gamelib.utils.risk.smodel;

import android.app.Application;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.ServerConfig;

/**
 * Stand-in for the SM (device-fingerprint) risk SDK wrapper: not the real SDK (none is bundled
 * here). {@link #init} only logs what the server's risk_control switch asks for.
 */
public class SmRiskControl {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final SmRiskControl INSTANCE = new SmRiskControl();

    public static SmRiskControl getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        ServerConfig config = PCSDK.getInstance().getServerConfig();
        int riskControl = config == null ? 0 : config.getRiskControl();
        PGLog.d("SM risk control stand-in: risk_control=" + riskControl + ", no SDK started");
    }
}
