/*
 * Reads the currency array from the server config that PCSDK holds and only logs how many entries
 * it has.
 */
package com.beltador.gamelib.utils;

import com.beltador.eki_library.log.PGLog;
import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.model.bean.CurrencyDetail;
import com.beltador.gamelib.model.bean.ServerConfig;

/**
 * The currency data of the server config ("currency").
 */
public class CurrencyUtil {

    /**
     * Takes the currency list of the config now in PCSDK, once the config fetch has ended. Nothing
     * in the SDK reads a currency's details yet, so this only reports how many the server sent.
     */
    public static void updateCurrencyData() {
        ServerConfig config = PCSDK.getInstance().getServerConfig();
        // A config not yet fetched and a config without currencies both log "none". Otherwise, for
        // example, three entries log "3 currencies".
        CurrencyDetail[] currencies = config == null ? null : config.getCurrencies();
        PGLog.d("currency data: " + (currencies == null ? "none" : currencies.length + " currencies"));
    }
}
