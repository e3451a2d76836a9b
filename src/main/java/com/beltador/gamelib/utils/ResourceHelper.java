/*
 * Finds string and drawable resources by name in the context's own package through getIdentifier.
 */
package com.beltador.gamelib.utils;

import android.content.Context;

/**
 * Resources of the application looked up by name.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The string called {@code name}, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 for an unknown name, which here becomes "" instead of a lookup
        // error.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The id of the drawable called {@code name}, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
