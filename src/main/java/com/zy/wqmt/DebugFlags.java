/*
 * Singleton that stores nothing: isEnabled asks PCSDK on every call, so a change of debug mode
 * takes effect at once.
 */
package com.zy.wqmt;

import com.beltador.gamelib.PCSDK;

/**
 * Whether the extra debug fields go into the tracking data: on when the SDK runs in debug mode.
 */
public class DebugFlags {

    static final DebugFlags INSTANCE = new DebugFlags();

    public static DebugFlags get() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return PCSDK.getInstance().isDebugMode();
    }
}
