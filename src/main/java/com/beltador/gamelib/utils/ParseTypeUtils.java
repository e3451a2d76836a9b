/*
 * Reads ints and strings from fastjson objects without throwing. Null inputs, missing keys and
 * values that cannot be converted fall back to 0, to null or to "".
 */
package com.beltador.gamelib.utils;

import com.alibaba.fastjson.JSONObject;

/**
 * Lenient reads from JSON the game sends.
 */
public final class ParseTypeUtils {

    private ParseTypeUtils() {
    }

    /**
     * The value as an int; 0 when the object, the key or a number is missing.
     */
    public static int getInt(JSONObject json, String key) {
        if (json == null || key == null) {
            return 0;
        }
        try {
            Integer value = json.getInteger(key);
            return value == null ? 0 : value;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The value as a String; when it is missing, "" if {@code emptyIfNull}, else null.
     */
    public static String getString(JSONObject json, String key, boolean emptyIfNull) {
        String value = json == null || key == null ? null : json.getString(key);
        // A present value is returned as it is, so emptyIfNull changes only the missing case: true
        // gives "", false gives null.
        return value == null && emptyIfNull ? "" : value;
    }
}
