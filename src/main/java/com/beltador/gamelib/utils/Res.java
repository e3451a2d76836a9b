/*
 * Resolves an application string in the locale chosen through LanguageUtils, whatever the device
 * locale is.
 */
package com.beltador.gamelib.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.StringRes;

import com.beltador.gamelib.PCSDK;

public final class Res {

    private Res() {
    }

    /**
     * A string of the application in the language the game chose ({@link LanguageUtils#getLocale()}).
     */
    public static String getString(@StringRes int id) {
        Context app = PCSDK.getInstance().getApplication();
        // Works on a copy, so the application's own configuration keeps its locale.
        Configuration conf = new Configuration(app.getResources().getConfiguration());
        conf.setLocale(LanguageUtils.getLocale());
        // Creates a new configuration context on every call.
        return app.createConfigurationContext(conf).getString(id);
    }
}
