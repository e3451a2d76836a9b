/*
 * Converts dp to pixels.
 */
package com.beltador.gamelib.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public final class Ui {

    private Ui() {
    }

    /**
     * dp to px with the screen's density.
     */
    public static float dp(float dp) {
        // Uses the system display metrics, so no context is needed. 10 dp at density 2.0 gives 20
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
