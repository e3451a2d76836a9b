/*
 * Passes a channel's lifecycle listener on to the PCSDK singleton, which keeps it in a
 * copy-on-write list with its other lifecycle listeners.
 */
package com.beltador.compat;

import com.beltador.compat.lifecycle.ActivityLifecycleDelegate;
import com.beltador.gamelib.PCSDK;

/**
 * PCSDK calls for channel code.
 */
public class PCSDKCompat {

    public static void addActivityLifeCycleListener(ActivityLifecycleDelegate listener) {
        PCSDK.getInstance().addActivityLifeCycleListener(listener);
    }
}
