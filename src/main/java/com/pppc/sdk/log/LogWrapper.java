/*
 * Default log sink that writes to logcat after the XLog level check. The message and the
 * throwable's stack trace become separate entries, and either may be null.
 */
package com.pppc.sdk.log;

import android.util.Log;

/**
 * The output of {@link XLog}; subclasses replace where the lines go.
 */
public class LogWrapper {

    public void println(int priority, String tag, String msg, Throwable tr) {
        if (!XLog.shouldPrintLog(priority)) {
            return;
        }
        if (msg != null) {
            Log.println(priority, tag, msg);
        }
        if (tr != null) {
            Log.println(priority, tag, Log.getStackTraceString(tr));
        }
    }
}
