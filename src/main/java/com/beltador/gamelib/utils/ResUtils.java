/*
 * Holds the asset settings in one static Properties object. fetchConfig replaces it whole, and the
 * first read loads it if nothing has loaded it yet.
 */
package com.beltador.gamelib.utils;

import android.content.Context;

import com.beltador.gamelib.PCSDK;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The game's packaged settings: the plain file assets/{@value #FILE}. Loaded by fetchConfig, or
 * on the first read.
 */
public class ResUtils {

    public static final String FILE = "pcsdk.properties";

    private static volatile Properties settings;

    public static void fetchConfig(Context context) {
        Properties loaded = new Properties();
        try (InputStream in = context.getAssets().open(FILE)) {
            // Read as UTF-8, so non-Latin values survive; Properties.load on a plain stream would
            // use ISO-8859-1.
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A missing or unreadable asset fails loudly instead of leaving the settings empty.
            throw new IllegalStateException("cannot read assets/" + FILE, e);
        }
        // The settings are published only after a complete load, so readers never see a
        // half-filled set.
        settings = loaded;
    }

    /**
     * The value of key, or null when the settings lack it.
     */
    public static String getStringConfig(Context context, String key) {
        return getConfig(context, key, null);
    }

    public static String getConfig(Context context, String key, String def) {
        if (settings == null) {
            // A null context falls back to PCSDK's application.
            fetchConfig(context != null ? context : PCSDK.getInstance().getApplication());
        }
        // def is returned when the key is absent.
        return settings.getProperty(key, def);
    }
}
