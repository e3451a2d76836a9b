/*
 * Sets dp margins on the view that the wrapped factory builds, converting each side with Ui.dp.
 */
package com.beltador.gamelib.utils.rationale.style;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.beltador.gamelib.utils.Ui;

/**
 * Margins in dp around the wrapped view; leaves FrameLayout.LayoutParams on it.
 */
public class Margin extends RationaleStyle {

    public final float left, top, right, bottom;

    public Margin(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public View create(Context context) {
        View view = factory.create(context);
        FrameLayout.LayoutParams params = layoutParams(view);
        // The int casts truncate, so 8.9 px becomes 8. The margins are written into the params
        // returned by the inherited layoutParams.
        params.setMargins((int) Ui.dp(left), (int) Ui.dp(top), (int) Ui.dp(right), (int) Ui.dp(bottom));
        return view;
    }
}
