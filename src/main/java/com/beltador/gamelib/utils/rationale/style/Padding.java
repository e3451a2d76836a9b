/*
 * Sets all four paddings of the wrapped factory's view to dp values, each converted by Ui.dp and
 * truncated to whole pixels.
 */
package com.beltador.gamelib.utils.rationale.style;

import android.content.Context;
import android.view.View;

import com.beltador.gamelib.utils.Ui;

/**
 * Padding in dp inside the wrapped view.
 */
public class Padding extends RationaleStyle {

    public final float left, top, right, bottom;

    public Padding(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public View create(Context context) {
        View view = factory.create(context);
        // setPadding overwrites any padding the inner view already had; it does not add to it.
        view.setPadding((int) Ui.dp(left), (int) Ui.dp(top), (int) Ui.dp(right), (int) Ui.dp(bottom));
        return view;
    }
}
