/*
 * Keeps one process-wide LogWrapper, installed by init or replaced by setLogNode. It also answers
 * whether a priority passes the level check that LogWrapper runs before each write.
 */
package com.pppc.sdk.log;

import android.util.Log;

/**
 * Log set-up of the pppc libraries: one replaceable output and the level check.
 */
public final class XLog {
    public static final String TAG = "XLog";

    /**
     * Volatile so that a node set on one thread is seen by loggers on other threads.
     */
    private static volatile LogWrapper logNode;

    private XLog() {
    }

    /**
     * Installs the default logcat output unless one is set already.
     */
    public static void init() {
        if (logNode == null) {
            logNode = new LogWrapper();
        }
    }

    public static void setLogNode(LogWrapper node) {
        logNode = node;
    }

    /**
     * The system's level for the "XLog" tag (INFO and above unless changed with setprop).
     */
    public static boolean shouldPrintLog(int priority) {
        return Log.isLoggable(TAG, priority);
    }
}
