/*
 * Reads the application's display label from its ApplicationInfo through the PackageManager and
 * returns it as a String.
 */
package com.pppc.android.echotracker.util;

import android.content.Context;

public class AppUtils {

    /**
     * The application's label.
     */
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
