/*
 * Runtime-retained field marker read by reflection: value gives the field's position and format
 * its String.format pattern, plain %s by default.
 */
package com.zy.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field's column (value) and format in a '|'-separated log line.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    int value();

    String format() default "%s";
}
