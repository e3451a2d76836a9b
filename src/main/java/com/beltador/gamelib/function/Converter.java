/*
 * Converts one value to another, with optional no-op hooks around TLogRecord handling.
 */
package com.beltador.gamelib.function;

import com.zy.wqmt.TLogRecord;

public interface Converter<Value, Return> {
    Return apply(Value value);
    default void afterTLog(TLogRecord record) {}
    default void beforeTLog(TLogRecord record) {}
}
