/*
 * Maps a class to its zero value for the eight primitive types and to null for every other type.
 */
package com.beltador.gamelib.utils;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The default value of a type, boxed as a proxy must return it: 0 of the right primitive,
     * false, '\0', or null for reference types and void.
     */
    public static Object defaultValue(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == char.class) return '\0';
        if (type == byte.class) return (byte) 0;
        if (type == short.class) return (short) 0;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0F;
        if (type == double.class) return 0D;
        // Wrapper classes such as Integer.class are not primitives here and also give null, as
        // does void.class.
        return null;
    }
}
