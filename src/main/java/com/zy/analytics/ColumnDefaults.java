/*
 * Supplies a fallback for a null Column field, chosen from the field's declared type.
 */
package com.zy.analytics;

import java.lang.reflect.Field;

/**
 * What a {@link Column} field that holds null is written as.
 */
public class ColumnDefaults {

    public interface Inquirer {
        Object inquire(Field field);
    }

    /**
     * Zero for a number field (0.0 for Double and Float, so "%.3f" still applies), false for a
     * Boolean one, null (no default) otherwise.
     */
    public static final Inquirer INQUIRER = field -> {
        Class<?> type = field.getType();
        if (type == Double.class || type == Float.class) {
            return 0.0;
        }
        // Runs after the Double and Float case, so other boxed numbers such as Integer and Long
        // get the Integer 0. Primitive field types never match here, but a primitive field cannot
        // hold null anyway.
        if (Number.class.isAssignableFrom(type)) {
            return 0;
        }
        return type == Boolean.class ? Boolean.FALSE : null;
    };
}
