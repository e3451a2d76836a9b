/*
 * Enlarges a child view's touch area by installing a TouchDelegate on an ancestor ViewGroup.
 */
package com.beltador.pcsdktp.compat;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes a small view easier to tap: root passes the touches in target's enlarged area to it.
 */
public class ClickRegion {

    /**
     * dx, dy: as {@link Rect#inset}, so negative values enlarge. Either view may be null.
     */
    public static void extend(final int dx, final int dy, final View root, final View target) {
        if (!(root instanceof ViewGroup) || target == null) {
            return;
        }
        // Deferred with post, so the rect is taken from target's size and position at that later
        // time, not at call time.
        root.post(() -> {
            Rect area = new Rect();
            target.getDrawingRect(area);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(target, area);
            // For example, dx = -20 widens each side by 20 px. A view holds one delegate, so a
            // second call on the same root replaces the first.
            area.inset(dx, dy);
            root.setTouchDelegate(new TouchDelegate(area, target));
        });
    }
}
