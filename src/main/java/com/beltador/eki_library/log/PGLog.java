/*
 * Logs SDK messages through static calls that fan out to two outputs: a chain of LogNode objects
 * and one optional LogListener. All state lives in volatile statics, so setApplication, init and
 * setLogNode may run in any order and from any thread. A call made before init uses the tag
 * "PGLog" and a DeveloperNode with debug off, so only warnings and errors reach logcat until then.
 */
package com.beltador.eki_library.log;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The SDK's log front. Every call goes down the node chain set with {@link #setLogNode} (logcat)
 * and to the listener given to {@link #init} (for example a file writer).
 */
public final class PGLog {

    /**
     * Gets every log call, printed or not. {@code context} is the application given to
     * {@link #setApplication}, or null before it.
     */
    public interface LogListener {
        void onLog(Context context, int priority, String tag, String msg, Throwable tr);
    }

    private static volatile Application application;
    private static volatile boolean debug;
    private static volatile String tag = "PGLog";
    private static volatile LogListener listener;
    /**
     * Defaults to a DeveloperNode with no next node. setLogNode replaces the whole chain, and null
     * turns the chain off while the listener still receives every call.
     */
    private static volatile LogNode logNode = new DeveloperNode();

    private PGLog() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * Sets debug, tag and listener together. A null listener stops the listener output.
     */
    public static void init(boolean debugModel, String logTag, LogListener logListener) {
        debug = debugModel;
        tag = logTag;
        listener = logListener;
    }

    public static void setLogNode(LogNode node) {
        logNode = node;
    }

    /**
     * In debug mode every level prints; otherwise only warnings and errors.
     */
    public static void setDebugModel(boolean debugModel) {
        debug = debugModel;
    }

    public static void d(String msg) {
        println(Log.DEBUG, msg, null);
    }

    public static void e(String msg) {
        println(Log.ERROR, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        println(Log.ERROR, msg, tr);
    }

    /**
     * This call carries no message, so DeveloperNode prints nothing for it. Only the listener and
     * any next node see the throwable.
     */
    public static void w(Throwable tr) {
        println(Log.WARN, null, tr);
    }

    /**
     * Each volatile is read once into a local, so a concurrent setLogNode or init cannot turn it
     * null between the null check and the call.
     */
    private static void println(int priority, String msg, Throwable tr) {
        LogNode node = logNode;
        if (node != null) {
            node.println(priority, tag, msg, tr);
        }
        LogListener l = listener;
        if (l != null) {
            l.onLog(application, priority, tag, msg, tr);
        }
    }

    /**
     * Prints the message (not the throwable) when {@link #shouldPrintLog} allows it, then always
     * hands the call to the next node.
     */
    public static class DeveloperNode implements LogNode {
        private LogNode next;

        public void setNext(LogNode next) {
            this.next = next;
        }

        /**
         * Public and overridable, so a subclass can change the filter. The default ignores tag,
         * msg and t. Example: with debug off, Log.DEBUG (3) is below Log.WARN (5) and is not
         * printed.
         */
        public boolean shouldPrintLog(int priority, String tag, String msg, Throwable t) {
            return debug || priority >= Log.WARN;
        }

        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // A null message skips logcat entirely, even for an error.
            if (msg != null && shouldPrintLog(priority, tag, msg, tr)) {
                Log.println(priority, tag, msg);
            }
            if (next != null) {
                next.println(priority, tag, msg, tr);
            }
        }
    }
}
