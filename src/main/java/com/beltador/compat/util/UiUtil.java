/*
 * Holds a single text-styling helper that underlines text drawn with a given TextPaint.
 */
package com.beltador.compat.util;

import android.text.TextPaint;

/**
 * Text drawing shared by the channel UIs.
 */
public class UiUtil {

    /** Links are drawn underlined. */
    public static void setDefaultUnderline(TextPaint paint) {
        paint.setUnderlineText(true);
    }
}
