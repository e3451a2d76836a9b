/*
 * Wraps a call's JSON text behind key lookups; of always builds the fastjson-backed
 * FastJsonParams, so callers depend only on this abstract type.
 */
package com.beltador.gamelib.constant;

import com.beltador.gamelib.constant.impl.FastJsonParams;

/**
 * Read access to the JSON arguments of a call from the game.
 */
public abstract class JsonParams {

    public static JsonParams of(String json) {
        return new FastJsonParams(json);
    }

    /**
     * True when every given key is present.
     */
    public abstract boolean contains(String... keys);

    public abstract String getString(String key);
}
