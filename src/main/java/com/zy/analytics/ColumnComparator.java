/*
 * Sorts reflected fields in ascending Column number, so columns 3, 1, 2 become 1, 2, 3. Both
 * fields must carry Column, or getAnnotation returns null and compare throws.
 */
package com.zy.analytics;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders {@link Column} fields by their column number.
 */
public class ColumnComparator implements Comparator<Field> {

    @Override
    public int compare(Field a, Field b) {
        return Integer.compare(a.getAnnotation(Column.class).value(), b.getAnnotation(Column.class).value());
    }
}
