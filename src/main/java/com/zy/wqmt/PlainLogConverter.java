/*
 * Identity converter: a null line stays null, and TLogRecord then drops that record.
 */
package com.zy.wqmt;

import com.beltador.gamelib.function.Converter;

/**
 * Leaves a log line as it is.
 */
public class PlainLogConverter implements Converter<String, String> {

    @Override
    public String apply(String value) {
        return value;
    }
}
