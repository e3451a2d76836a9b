/*
 * Looks up layout and view ids by name with Resources.getIdentifier in the context's own package,
 * and passes string lookups to gamelib's ResourceHelper of the same name.
 */
package com.beltador.pcsdktp.paperlogin;

import android.content.Context;

/**
 * Resources of the login screens looked up by name; an id is 0 when there is none.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static int getId(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, so callers must check the id before using
        // it.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    /**
     * The string called {@code name}, or "" when there is none.
     */
    public static String getString(Context context, String name) {
        return com.beltador.gamelib.utils.ResourceHelper.getString(context, name);
    }
}
