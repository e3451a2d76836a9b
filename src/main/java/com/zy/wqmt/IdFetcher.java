/*
 * Starts one daemon thread that reads three ids in turn and dispatches only the usable ones. The
 * listener that IdProviders.listen registers can then store them for the providers.
 */
package com.zy.wqmt;

import android.app.Application;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.DeviceInfoUtils;
import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

/**
 * The background id fetch at start-up: the Google advertising id (which may not be read on the
 * main thread), the OAID and the Android id, dispatched through {@link TLogIdManager}.
 */
public class IdFetcher {

    static final long GAID_WAIT_MILLIS = 10_000;

    public static void fetchInBackground() {
        Application app = PCSDK.getInstance().getApplication();
        Thread fetch = new Thread(() -> {
            // The reads run in sequence, so a slow advertising-id lookup delays the OAID and
            // Android id dispatches.
            dispatch(TLogIdManager.TYPE_GAID, DeviceInfoUtils.getGoogleAdId(app, GAID_WAIT_MILLIS));
            dispatch(TLogIdManager.TYPE_OAID, OaidHelper.getOaid());
            dispatch(TLogIdManager.TYPE_ANDROID, DeviceIdentifiers.Reader.androidId());
        }, "id-fetch");
        // Daemon, so a lookup that is still running does not keep the process alive.
        fetch.setDaemon(true);
        fetch.start();
    }

    static void dispatch(String type, String id) {
        if (IdProviders.IdProvider.isEffectiveId(id)) {
            TLogIdManager.getInstance().dispatch(type, id);
        }
    }
}
