/*
 * Tries the received ids first, then reflection on a system class, so no compile-time dependency
 * is needed; every failure yields null.
 */
package com.zy.wqmt;

import android.content.Context;

import com.beltador.gamelib.PCSDK;
import com.beltador.gamelib.utils.tlog.api.TLogIdManager;

/**
 * The OAID (China's advertising id). No vendor SDK ships with this library: the id is the one a
 * host part reported through {@link TLogIdManager} ("oaid"), else the one the system id service of
 * MIUI gives; null when neither is there.
 */
public class OaidHelper {

    public static String getOaid() {
        String oaid = IdProviders.received(TLogIdManager.TYPE_OAID);
        if (oaid != null) {
            return oaid;
        }
        Context app = PCSDK.getInstance().getApplication();
        if (app == null) {
            return null;
        }
        try {
            // Loaded by name because the class exists only on some system builds; elsewhere
            // forName throws and the catch returns null.
            Class<?> impl = Class.forName("com.android.id.impl.IdProviderImpl");
            Object value = impl.getMethod("getOAID", Context.class).invoke(impl.newInstance(), app);
            return value == null ? null : value.toString();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
