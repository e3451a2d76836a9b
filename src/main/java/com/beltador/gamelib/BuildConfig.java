package com.beltador.gamelib;

/**
 * Build constants of the SDK (the Maven build has no generated BuildConfig).
 */
public final class BuildConfig {
    /**
     * Version of this SDK, as reported in tlog and compared by {@link com.beltador.compat.SdkVersion}.
     */
    public static final String SDK_VERSION = "1.9.4";
}
