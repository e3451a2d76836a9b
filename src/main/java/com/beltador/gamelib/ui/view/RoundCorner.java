/*
 * Clips the frame and its children to a rounded rectangle the size of the view. An outline
 * provider reads the radius field each time the outline is built.
 */
package com.beltador.gamelib.ui.view;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

/**
 * A frame that clips its children to rounded corners.
 */
public class RoundCorner extends FrameLayout {

    private float radius;

    public RoundCorner(Context context) {
        super(context);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The radius starts at 0, which gives square corners until setRadius is called.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    /**
     * @param radius corner radius in px
     */
    public void setRadius(float radius) {
        this.radius = radius;
        // Rebuilds the outline now; without this call the old radius would stay until the outline
        // is next rebuilt.
        invalidateOutline();
    }
}
