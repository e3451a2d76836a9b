/*
 * Declares the one call that each log output receives from PGLog.
 */
package com.beltador.eki_library.log;

/**
 * One output in PGLog's chain of log nodes.
 */
public interface LogNode {
    void println(int priority, String tag, String msg, Throwable tr);
}
