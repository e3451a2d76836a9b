/*
 * Decorates the inner factory's view by turning on fitsSystemWindows, so the platform applies the
 * system window insets to it.
 */
package com.beltador.gamelib.utils.rationale.style;

import android.content.Context;
import android.view.View;

/**
 * Keeps the wrapped view clear of the status bar and the display cutout, by padding it with the
 * system window insets.
 */
public class FitSystemUi extends RationaleStyle {

    @Override
    public View create(Context context) {
        View view = factory.create(context);
        view.setFitsSystemWindows(true);
        return view;
    }
}
